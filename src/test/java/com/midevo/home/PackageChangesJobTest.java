/*
 * Walks one home screen through package and user changes in order. An external-storage app is
 * added, boot completes after it has moved, a preinstalled app is removed, and a work profile is
 * added and then removed. Each package change is first made in Robolectric's package manager and
 * LauncherApps shadows, then sent to the app's receiver or as a broadcast, and the service that
 * starts is run until it stops itself. Results are read from the app tray, the desktop and the
 * shared preferences that list apps on external storage.
 */
package com.midevo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.UserHandle;
import android.os.UserManager;

import com.midevo.flix.components.Component;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Boot completed and package added or removed reach the external-storage app list and the
 * home screen's apps; a work profile added or removed brings its apps or takes them away.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageChangesJobTest {

    @Test
    public void packageChangesBootAndWorkProfile() throws Exception {
        HomeScreen home = HomeScreen.start();
        Application app = RuntimeEnvironment.getApplication();
        Component tray = home.findById(R.id.apptray_view);
        Component desktop = home.findById(R.id.view_id_desktop_view);
        // Mode 0 is private access; the service writes each external app's label here, keyed by
        // package name.
        SharedPreferences external = app.getSharedPreferences("home_external_storage_apps_pref",
                0);

        DeviceApps.install(app, "com.example.maps", "com.example.maps.MapsActivity", "Maps",
                0xff33691e);
        ApplicationInfo maps = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo("com.example.maps").applicationInfo;
        // Marks Maps as installed on external storage, which is what makes the service record it
        // in external below.
        maps.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        // The LauncherApps callback and the package broadcast are both raised, since the system
        // raises both.
        shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageAdded("com.example.maps");
        // Robolectric's manifest receivers match no data scheme: handed on as the system would
        new PackageChangedService.PackageChangedReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        home.runStartedService(PackageChangedService.class);
        assertNotNull(tray.findByName("Maps"));
        // The stored value is the app's label, keyed by its package name.
        assertEquals("Maps", external.getString("com.example.maps", null));

        // With the flag cleared, the boot-time scan no longer finds Maps on external storage and
        // drops its entry.
        maps.flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        home.runStartedService(BootCompletedService.class);
        assertFalse(external.contains("com.example.maps"));

        // Camera is one of the apps installAll placed, and the default layout puts it on the
        // desktop, so its removal must clear both the desktop and the tray.
        shadowOf(app.getPackageManager()).deletePackage("com.android.camera2");
        shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageRemoved(
                "com.android.camera2");
        new PackageChangedService.PackageChangedReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.camera2")));
        home.runStartedService(PackageChangedService.class);
        assertNull(desktop.findByName("Camera"));
        assertNull(tray.findByName("Camera"));

        // Profile 10 is added as a managed profile of user 0 before its app is installed under it.
        UserHandle work = UserHandle.of(10);
        shadowOf(app.getSystemService(UserManager.class)).addProfile(0, 10, "Work",
                UserInfo.FLAG_MANAGED_PROFILE);
        DeviceApps.install(app, "com.example.mail", "com.example.mail.MailActivity", "Mail",
                0xff0277bd, work);
        app.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_ADDED)
                .putExtra(Intent.EXTRA_USER, work));
        // No service is awaited here; two seconds are let pass so the profile's apps can load into
        // the tray.
        home.run(2000);
        assertNotNull(tray.findByName("Mail"));
        app.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED)
                .putExtra(Intent.EXTRA_USER, work));
        home.run(2000);
        assertNull(tray.findByName("Mail"));
    }
}
