/*
 * Starts home and makes the badge provider's caller look like the camera app, holding the insert
 * and read badge permissions. A badge of 5 is inserted through the provider. The Camera icon must
 * then show "5", and a query must return package, activity and count in columns 0 to 2. The
 * UPDATE_BADGE broadcast is then run through BadgeService. Message "1500" must show "999+".
 * Message "0" must clear the icon's text and leave the provider empty. badgeOf reads the icon's
 * mBadgeText field.
 */
package com.midevo.home.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.midevo.home.HomeScreen;
import com.midevo.home.resourceprovider.BadgeProviderContract;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

/** Badges from another app through the provider and by broadcast, shown on its icon. */
@RunWith(RobolectricTestRunner.class)
public class BadgeJobTest {

    public static final String CAMERA = "com.android.camera2";
    public static final String CAMERA_ACTIVITY = "com.android.camera.CameraLauncher";

    /** Makes the camera app the provider's caller, holding the given permissions. */
    public static void callAsCamera(Application app, String... permissions) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(CAMERA);
        info.requestedPermissions = permissions;
        // The flags array is index-paired with requestedPermissions, so its length must match.
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).setPackagesForUid(10042, CAMERA);
        ShadowBinder.setCallingUid(10042);
    }

    @Test
    public void badgeByProviderAndBroadcast() throws Exception {
        HomeScreen home = HomeScreen.start();
        Application app = RuntimeEnvironment.getApplication();
        callAsCamera(app, "com.midevo.home.permission.PROVIDER_INSERT_BADGE",
                "com.midevo.home.permission.PROVIDER_READ_BADGE");

        ContentValues values = new ContentValues();
        values.put("package_name", CAMERA);
        values.put("activity_name", CAMERA_ACTIVITY);
        values.put("badge_count", 5);
        app.getContentResolver().insert(BadgeProviderContract.CONTENT_URI, values);
        // Runs 1000 ms so the app can pick up the insert and update the icon before the check.
        home.run(1000);
        assertEquals("5", badgeOf(home, "Camera"));
        try (Cursor cursor = app.getContentResolver().query(BadgeProviderContract.CONTENT_URI,
                null, null, null, null)) {
            // Columns are read by position: 0 is the package, 1 the activity, 2 the count.
            assertTrue(cursor.moveToFirst());
            assertEquals(CAMERA, cursor.getString(0));
            assertEquals(CAMERA_ACTIVITY, cursor.getString(1));
            assertEquals(5, cursor.getInt(2));
        }

        Intent badge = new Intent("com.sonyericssonm.home.action.UPDATE_BADGE")
                .putExtra("com.sonyericssonm.home.intent.extra.badge.PACKAGE_NAME", CAMERA)
                .putExtra("com.sonyericssonm.home.intent.extra.badge.ACTIVITY_NAME", CAMERA_ACTIVITY)
                .putExtra("com.sonyericssonm.home.intent.extra.badge.MESSAGE", "1500");
        app.sendBroadcast(badge);
        // Runs the service that the broadcast started, since Robolectric does not run started
        // services on its own.
        home.runStartedService(BadgeService.class);
        assertEquals("999+", badgeOf(home, "Camera"));

        // putExtra replaces MESSAGE on the same intent. "0" must remove the badge from both the
        // icon and the provider.
        app.sendBroadcast(badge.putExtra("com.sonyericssonm.home.intent.extra.badge.MESSAGE", "0"));
        home.runStartedService(BadgeService.class);
        assertNull(badgeOf(home, "Camera"));
        try (Cursor cursor = app.getContentResolver().query(BadgeProviderContract.CONTENT_URI,
                null, null, null, null)) {
            assertFalse(cursor.moveToFirst());
        }
    }

    /**
     * Reads the icon's badge text by reflection. It is null when no badge is shown, as after a
     * count of 0.
     */
    static String badgeOf(HomeScreen home, String label) {
        return ReflectionHelpers.getField(home.find(label), "mBadgeText");
    }
}
