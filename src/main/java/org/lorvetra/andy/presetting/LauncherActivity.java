package org.lorvetra.andy.presetting;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Runs once: it applies the settings, disables itself, starts the home app and finishes without
 * showing anything.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsHelper sh = new SettingsHelper(this);
        PackageManager packageManager = getPackageManager();

        sh.applyAndySettings();

        sh.disablePresetting(packageManager);

        sh.startDefaultLauncher(packageManager);

        Settings.Global.putInt(getContentResolver(), "device_activated", 1);

        finish();
    }
}
