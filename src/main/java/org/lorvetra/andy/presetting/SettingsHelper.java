package org.lorvetra.andy.presetting;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.IWindowManager;

import java.util.List;

import org.lorvetra.andy.AndyProp;

/**
 * Applies fixed device settings and hands control to the real home app. All calls run on the
 * context passed in.
 */
public class SettingsHelper {

    private static final String TIMEZONE_PROPERTY = "/Andy/Host/TimeZone";
    private static final String TAG = "presetting";

    private final Activity mContext;

    public SettingsHelper(Activity context) {
        mContext = context;
    }

    public void applyAndySettings() {
        ContentResolver resolver = mContext.getContentResolver();
        // Together with USER_SETUP_COMPLETE below, this marks setup as done, so the system treats
        // the device as provisioned.
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        Settings.Global.putInt(resolver,
                Settings.Global.PACKAGE_VERIFIER_INCLUDE_ADB, 0);
        Settings.Global.putInt(resolver,
                "package_verifier_enable", 0);
        Settings.Global.putInt(resolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Secure.putInt(resolver, Settings.Secure.ALLOW_MOCK_LOCATION,
                1);
        Settings.Secure.putInt(resolver,
                Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        Settings.Secure.putString(resolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        Settings.Secure.putString(resolver,
                Settings.Secure.ALLOWED_GEOLOCATION_ORIGINS,
                "http://www.google.co.uk http://www.google.com");
        Settings.Secure.putInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 1);

        Settings.System.putInt(resolver, Settings.System.TEXT_SHOW_PASSWORD, 0);

        AudioManager am = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);

        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        am.setStreamVolume(AudioManager.STREAM_RING,
                am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        am.setStreamVolume(AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        IWindowManager windowManager = IWindowManager.Stub
                .asInterface(ServiceManager.getService("window"));
        try {
            // Each of the three animation scales is set to 0, which turns that kind of animation
            // off.
            windowManager.setAnimationScale(0, 0);
            windowManager.setAnimationScale(1, 0);
            windowManager.setAnimationScale(2, 0);
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The time zone comes from the host property rather than from the device's own settings.
        String timeZone = AndyProp.get(TIMEZONE_PROPERTY);
        alarmManager.setTimeZone(timeZone);

        // Writing 0 and then 1 makes sure the value actually changes, so anything watching
        // AUTO_TIME is told even if it was already 1.
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 0);
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1);

        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
            // android simple image wallpaper
            ComponentName component = new ComponentName("com.ridgelineapps.simpleimagewallpaper", "com.ridgelineapps.simpleimagewallpaper.DelegatingWallpaperService");
            wallpaperManager.getIWallpaperManager().setWallpaperComponent(component);

        } catch (RemoteException e) {
            Log.e(TAG, "Error while setting SimpleImageWallpaper", e);
        }
    }

    /**
     * Finds the current home app, skipping the provisioning package, and starts its home activity
     * by explicit class.
     */
    public void startDefaultLauncher(PackageManager packageManager) {
        Intent intentMain = new Intent(Intent.ACTION_MAIN);
        intentMain.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo resolveInfo = packageManager.resolveActivity(intentMain, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = resolveInfo.activityInfo.packageName;
        if (currentHomePackage.equals("com.android.provision")) {
            // Takes the first other home app in query order. If there is none, the provisioning
            // package stays selected.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intentMain, 0);
            for (ResolveInfo launcher : activities) {
                if (!"com.android.provision".equals(launcher.activityInfo.packageName)) {
                    currentHomePackage = launcher.activityInfo.packageName;
                    break;
                }
            }
        }

        Log.d(TAG, "Current launcher " + currentHomePackage);

        // Starting home activity
        Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
        intentToResolve.addCategory(Intent.CATEGORY_HOME);
        intentToResolve.setPackage(currentHomePackage);
        ResolveInfo ri = packageManager.resolveActivity(intentToResolve, 0);

        Intent startIntent = new Intent(intentToResolve);
        // An explicit class name starts this activity directly, without a chooser.
        startIntent.setClassName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
        startIntent.setAction(Intent.ACTION_MAIN);
        startIntent.addCategory(Intent.CATEGORY_HOME);
        mContext.startActivity(startIntent);
    }

    public void disablePresetting(PackageManager packageManager) {
        // DONT_KILL_APP keeps the process running to start the launcher and finish.
        packageManager.setComponentEnabledSetting(mContext.getComponentName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
