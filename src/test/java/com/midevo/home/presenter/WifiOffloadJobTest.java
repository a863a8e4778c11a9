/*
 * Checks that launching an app from the app tray sends exactly one broadcast to the offload
 * package. The broadcast is addressed to that package and names the launched app, provided the
 * offload package holds its permission and the launched app requests INTERNET. installHolding is
 * shared with WifiOffloadRulesTest; it puts a package with one granted permission on the shadow
 * package manager.
 */
package com.midevo.home.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.midevo.home.DeviceApps;
import com.midevo.home.HomeScreen;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A launch tells the operator's Wi-Fi offload app, for apps that use the internet. */
@RunWith(RobolectricTestRunner.class)
public class WifiOffloadJobTest {

    /** Puts a package on the device that holds the given permission. */
    public static void installHolding(Application app, String pkg, String permission) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The two arrays match by index, so the single requested permission is marked as granted.
        info.requestedPermissions = new String[] {permission};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void launchSendsOffloadBroadcastForInternetApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installHolding(app, "com.midevo.vzwwifioffload", "com.midevo.home.permission.WIFIOFFLOAD");
        DeviceApps.install(app, "com.example.news", "com.example.news.NewsActivity", "News",
                0xffd84315);
        // The package info is edited in place after install, so the news app requests INTERNET as
        // granted before the home screen starts.
        PackageInfo news = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo("com.example.news");
        news.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        news.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        HomeScreen home = HomeScreen.start();

        home.tap(home.find("AppTrayButton"));
        // Notes is launched before News. With a count of exactly one expected, only one of the two
        // launches may send the offload broadcast.
        home.tap(home.find("Notes"));
        home.tap(home.find("News"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Other broadcasts are ignored; only those with the offload action are counted and
        // checked.
        int offload = 0;
        for (Intent intent : sent) {
            if ("com.midevo.vzwwifioffload.action.APP_LAUNCHED".equals(intent.getAction())) {
                offload++;
                assertEquals("com.midevo.vzwwifioffload", intent.getPackage());
                assertEquals("com.example.news", intent.getStringExtra("name"));
            }
        }
        assertEquals(1, offload);
    }
}
