/*
 * Installs two apps flagged as system, opens the tray and long-presses free space to enter edit
 * mode. Each tap then leads to the path its app gets. Notes gets an uninstall dialog that goes
 * through the package installer. Calendar, as an active device admin, gets the system uninstall
 * intent. Tools gets a disable dialog, and Services gets an info dialog that opens app details.
 * Clock, whose package is removed, gets a dialog that takes it off the tray. A home intent closes
 * an open dialog and the tray. Uninstall and unloadable-app dialogs restored after a recreate must
 * still act.
 */
package com.midevo.home.apptray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.home.DeviceApps;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In edit mode a tap uninstalls, disables or explains an app; the title icon opens its info. */
@RunWith(RobolectricTestRunner.class)
public class AppTrayUninstallTest {

    private HomeScreen mHome;

    @Test
    public void uninstallDisableAndAppInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installSystemApp(app, "com.example.tools", "Tools");
        installSystemApp(app, "com.android.phone", "Services");
        mHome = HomeScreen.start();
        mHome.tap(mHome.find("AppTrayButton"));
        Component tray = mHome.findById(R.id.apptray_view);
        // A long press on the tray's free space: edit mode.
        mHome.touch(MotionEvent.ACTION_DOWN, 360, 1000);
        mHome.run(1000);
        mHome.touch(MotionEvent.ACTION_UP, 360, 1000);
        mHome.run(500);

        mHome.tap(tray.findByName("Notes"));
        // Confirming sends the uninstall through the package installer. The shadow keeps the
        // status receiver per package, which the next assert looks up.
        dialog("uninstallAppDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHome.run(500);
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("com.example.notes"));

        // A device admin is uninstalled through the system's own dialog.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName("com.android.calendar", "Admin"));
        mHome.tap(tray.findByName("Calendar"));
        Intent uninstall = shadowOf(mHome.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.android.calendar", uninstall.getDataString());

        // Tools is flagged as a system app and gets the disable dialog. Confirming sets the state
        // to disabled by user.
        mHome.tap(tray.findByName("Tools"));
        dialog("disableAppDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHome.run(500);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                app.getPackageManager().getApplicationEnabledSetting("com.example.tools"));

        // Services also carries the system flag, under package com.android.phone, but gets the
        // info dialog. Its app_info view opens the details settings for that package.
        mHome.tap(tray.findByName("Services"));
        dialog("nonUninstallableAppInfoDialog").findViewById(R.id.app_info).performClick();
        mHome.run(500);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.android.phone", info.getDataString());

        // An app whose package is gone is only taken off Home.
        shadowOf(app.getPackageManager()).removePackage("com.android.deskclock");
        mHome.tap(tray.findByName("Clock"));
        dialog("deleteUnloadableAppDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHome.run(1000);
        assertNull(tray.findByName("Clock"));

        // Home closes an open uninstall dialog and shows the home page.
        mHome.tap(tray.findByName("Browser"));
        assertNotNull(dialog("uninstallAppDialog"));
        // Delivers a HOME intent to the running activity, which must close the open dialog and
        // hide the tray.
        mHome.controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        mHome.run(1000);
        assertNull(mHome.activity.getFragmentManager().findFragmentByTag("uninstallAppDialog"));
        assertFalse(tray.isVisible());

        // A dialog restored by a recreate still uninstalls, or removes an app that can't be loaded.
        mHome.tap(mHome.find("AppTrayButton"));
        // Reopens the tray and enters edit mode again before tapping Browser.
        mHome.longPress(360, 1000);
        mHome.tap(tray.findByName("Browser"));
        // The dialog is opened before the recreate and looked up on the new activity afterwards,
        // so it is the restored instance that gets confirmed.
        mHome = mHome.recreate();
        dialog("uninstallAppDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHome.run(500);
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("com.android.browser"));
        // Camera's package is removed before the tap, so Camera gets the unloadable-app dialog.
        // That dialog is then carried through a recreate.
        shadowOf(app.getPackageManager()).removePackage("com.android.camera2");
        tray = mHome.findById(R.id.apptray_view);
        mHome.tap(tray.findByName("Camera"));
        mHome = mHome.recreate();
        dialog("deleteUnloadableAppDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHome.run(1000);
        assertNull(mHome.findById(R.id.apptray_view).findByName("Camera"));
    }

    /**
     * Runs 300 ms, then finds the dialog fragment by tag on the controller's current activity.
     * After a recreate that is the new activity.
     */
    private AlertDialog dialog(String tag) {
        mHome.run(300);
        DialogFragment fragment =
                (DialogFragment) mHome.controller.get().getFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Installs an app whose main activity is named pkg + ".Main". It then sets FLAG_SYSTEM on the
     * ApplicationInfo of the first launcher activity that LauncherApps lists for the package.
     */
    private static void installSystemApp(Application app, String pkg, String label) {
        DeviceApps.install(app, pkg, pkg + ".Main", label, 0xff37474f);
        ApplicationInfo info = app.getSystemService(LauncherApps.class)
                .getActivityList(pkg, Process.myUserHandle()).get(0).getApplicationInfo();
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
    }
}
