/*
 * Checks what LauncherActivity does on its first boot. Each test registers home apps with
 * FirstBoot.addHome and then calls launch, which wraps the window and wallpaper binder services in
 * recording proxies before FirstBoot.boot runs onCreate. The assertions then read settings,
 * volumes, the recorded calls, the time zone, the component state and the next started activity.
 */
package org.lorvetra.andy.presetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IWallpaperManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.ServiceManager;
import android.provider.Settings;
import android.view.IWindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * The host time-zone property is passed as a Java system property, because the AndyProp stub
     * reads host properties from there.
     */
    private static final String TIMEZONE_PROPERTY = "/Andy/Host/TimeZone";
    private static final ComponentName SELF =
            new ComponentName("org.lorvetra.andy.presetting", LauncherActivity.class.getName());
    private static final ComponentName PROVISION =
            new ComponentName("com.android.provision", "com.android.provision.DefaultActivity");
    private static final ComponentName LAUNCHER =
            new ComponentName("org.example.launcher", "org.example.launcher.Home");
    private static final ComponentName OTHER_LAUNCHER =
            new ComponentName("org.example.other", "org.example.other.Home");

    /**
     * Holds the binder calls seen by the proxies, each as the method name followed by
     * Arrays.toString of its arguments, e.g. setAnimationScale[0, 0.0]. JUnit makes a new instance
     * for each test, so the list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();
    private final PackageManager packageManager =
            RuntimeEnvironment.getApplication().getPackageManager();

    @After
    public void clearHostProperty() {
        // System properties outlive a test in the JVM, so clearing this keeps one test's time zone
        // from reaching the next.
        System.clearProperty(TIMEZONE_PROPERTY);
    }

    /** Makes the named system service record each call before handing it on. */
    private void record(String service, Class<? extends IInterface> type) {
        // The cast assumes the service lives in this process as a Binder, whose local interface is
        // the real implementation.
        Binder binder = (Binder) ServiceManager.getService(service);
        IInterface real = binder.queryLocalInterface(type.getName());
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the exception so callers see the service's own exception, not a
                        // reflection wrapper.
                        throw e.getCause();
                    }
                });
        // Replacing the local interface makes later lookups of this binder in the process return
        // the proxy instead of the real object.
        binder.attachInterface((IInterface) proxy, type.getName());
    }

    /** Starts LauncherActivity as the start does, with the window and wallpaper services recorded. */
    private LauncherActivity launch() {
        // Drops WallpaperManager's cached globals so the launch looks the wallpaper service up
        // again and reaches the proxy.
        ReflectionHelpers.setStaticField(WallpaperManager.class, "sGlobals", null);
        record("window", IWindowManager.class);
        record("wallpaper", IWallpaperManager.class);
        return FirstBoot.boot().get();
    }

    @Test
    public void appliesDeviceSettingsAndFinishes() throws Exception {
        FirstBoot.addHome(LAUNCHER, 0);
        LauncherActivity activity = launch();

        ContentResolver resolver = activity.getContentResolver();
        // getInt without a default throws when the key is unset, so each check also proves the
        // activity wrote the key.
        assertEquals(1, Settings.Global.getInt(resolver, "device_provisioned"));
        assertEquals(1, Settings.Global.getInt(resolver, "adb_enabled"));
        assertEquals(1, Settings.Global.getInt(resolver, "development_settings_enabled"));
        assertEquals(0, Settings.Global.getInt(resolver, "verifier_verify_adb_installs"));
        assertEquals(0, Settings.Global.getInt(resolver, "package_verifier_enable"));
        assertEquals(1, Settings.Secure.getInt(resolver, "mock_location"));
        assertEquals(1, Settings.Secure.getInt(resolver, "install_non_market_apps"));
        assertEquals(1, Settings.Secure.getInt(resolver, "user_setup_complete"));
        assertEquals("gps,network", Settings.Secure.getString(resolver, "location_providers_allowed"));
        assertEquals("http://www.google.co.uk http://www.google.com",
                Settings.Secure.getString(resolver, "allowed_geolocation_origins"));
        assertEquals(0, Settings.System.getInt(resolver, "show_password"));
        assertEquals(1, Settings.Global.getInt(resolver, "device_activated"));
        // Shows the activity finished itself during onCreate.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setsVolumesToMaximum() {
        FirstBoot.addHome(LAUNCHER, 0);
        AudioManager audio = launch().getSystemService(AudioManager.class);

        for (int stream : new int[] {AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING,
                AudioManager.STREAM_ALARM}) {
            assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
        }
    }

    @Test
    public void turnsAnimationsOff() {
        FirstBoot.addHome(LAUNCHER, 0);
        launch();

        // Scales 0, 1 and 2 must each be set to 0.0. containsAll ignores order and any other
        // calls, and the list is printed on failure.
        assertTrue(calls.toString(), calls.containsAll(List.of("setAnimationScale[0, 0.0]",
                "setAnimationScale[1, 0.0]", "setAnimationScale[2, 0.0]")));
    }

    @Test
    public void setsSimpleImageWallpaper() {
        FirstBoot.addHome(LAUNCHER, 0);
        launch();

        // ComponentName prints as ComponentInfo{package/class}, which is how the recorded argument
        // reads.
        assertTrue(calls.toString(), calls.contains("setWallpaperComponent[ComponentInfo{"
                + "com.ridgelineapps.simpleimagewallpaper/"
                + "com.ridgelineapps.simpleimagewallpaper.DelegatingWallpaperService}]"));
    }

    @Test
    public void takesTimeZoneFromHost() throws Exception {
        // Set before launch so the value is in place while onCreate runs.
        System.setProperty(TIMEZONE_PROPERTY, "Europe/Berlin");
        FirstBoot.addHome(LAUNCHER, 0);
        LauncherActivity activity = launch();

        assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
        assertEquals(1, Settings.Global.getInt(activity.getContentResolver(), "auto_time"));
    }

    @Test
    public void isHomeUntilItDisablesItself() {
        FirstBoot.addHome(LAUNCHER, 0);
        // Before launch this activity wins home resolution, even though LAUNCHER also handles home
        // at priority 0.
        assertEquals(SELF.getClassName(), packageManager.resolveActivity(FirstBoot.homeIntent(),
                PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        launch();

        // Once disabled, it no longer answers the home intent, so later home starts go to another
        // home app.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                packageManager.getComponentEnabledSetting(SELF));
    }

    @Test
    public void startsHomeAppOtherThanProvisioning() {
        FirstBoot.addHome(PROVISION, 10);
        FirstBoot.addHome(LAUNCHER, 0);
        FirstBoot.addHome(OTHER_LAUNCHER, 0);

        // PROVISION outranks the others by priority, yet an ordinary home app is started. LAUNCHER
        // and OTHER_LAUNCHER tie at 0, and the test expects LAUNCHER, the one added first.
        assertEquals(LAUNCHER, shadowOf(launch()).getNextStartedActivity().getComponent());
    }

    @Test
    public void startsProvisioningWhenItIsTheOnlyOtherHomeApp() {
        FirstBoot.addHome(PROVISION, 10);

        // With no ordinary home app besides this one, provisioning is started instead.
        assertEquals(PROVISION, shadowOf(launch()).getNextStartedActivity().getComponent());
    }
}
