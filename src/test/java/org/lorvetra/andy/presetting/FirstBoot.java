/*
 * Drives a first boot of LauncherActivity under Robolectric, for the start test here and for
 * LauncherActivityTest. addHome registers extra home activities with the shadow package manager,
 * and boot launches the activity with homeIntent. Home apps must therefore be added before boot so
 * the activity can see them during the launch.
 */
package org.lorvetra.andy.presetting;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: does the host's part of a first boot under Robolectric. It puts one ordinary home app
 * on the device beside this one, shows the log on standard output and starts LauncherActivity with
 * the HOME intent. The plain test command leaves it out; README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstBoot {

    /** Puts a home app on the device, ranked by priority. */
    static void addHome(ComponentName component, int priority) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        // DEFAULT is needed because home resolution with MATCH_DEFAULT_ONLY only matches filters
        // that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setPriority(priority);
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is registered first so the filter has an activity to attach to.
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** The intent the device starts its home screen with. */
    static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /** Starts LauncherActivity as the device does at first boot. */
    static ActivityController<LauncherActivity> boot() {
        // Only create() runs, so the controller stops after onCreate.
        return Robolectric.buildActivity(LauncherActivity.class, homeIntent()).create();
    }

    @Test
    public void start() {
        // Set before boot so log lines written during onCreate reach standard output.
        ShadowLog.stream = System.out;
        addHome(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"), 0);
        boot();
    }
}
