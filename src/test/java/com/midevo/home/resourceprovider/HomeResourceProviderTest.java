/*
 * Exercises the badge content provider through the app's ContentResolver, with the device apps
 * installed and the caller set up as the camera app. A count of 1500 must come back as 999. A
 * caller without the insert or read permission must get a SecurityException, and so must one that
 * inserts for another app's activity without the proxy permission.
 */
package com.midevo.home.resourceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.midevo.home.DeviceApps;
import com.midevo.home.badge.BadgeJobTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The badge provider's rules: the 999 cap and callers without the permissions. */
@RunWith(RobolectricTestRunner.class)
public class HomeResourceProviderTest {

    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        DeviceApps.installAll(mApp);
    }

    /**
     * Builds one insert row from a package, an activity and a count under the provider's column
     * names.
     */
    private static ContentValues badge(String pkg, String activity, int count) {
        ContentValues values = new ContentValues();
        values.put("package_name", pkg);
        values.put("activity_name", activity);
        values.put("badge_count", count);
        return values;
    }

    @Test
    public void countAboveTheCapIsStoredAs999() {
        // Here the camera caller holds both the insert and the read permission, so only the cap is
        // under test.
        BadgeJobTest.callAsCamera(mApp, "com.midevo.home.permission.PROVIDER_INSERT_BADGE",
                "com.midevo.home.permission.PROVIDER_READ_BADGE");
        mResolver.insert(BadgeProviderContract.CONTENT_URI,
                badge(BadgeJobTest.CAMERA, BadgeJobTest.CAMERA_ACTIVITY, 1500));
        try (Cursor cursor = mResolver.query(BadgeProviderContract.CONTENT_URI, null, null, null,
                null)) {
            assertTrue(cursor.moveToFirst());
            // Column 2 of the first row holds the stored count; 1500 is above the cap, so 999
            // comes back.
            assertEquals(999, cursor.getInt(2));
        }
    }

    @Test
    public void callersWithoutPermissionAreRefused() {
        // Called with no permissions, the camera caller may neither insert its own badge nor read.
        BadgeJobTest.callAsCamera(mApp);
        ContentValues own = badge(BadgeJobTest.CAMERA, BadgeJobTest.CAMERA_ACTIVITY, 3);
        assertRefused(own);
        try {
            mResolver.query(BadgeProviderContract.CONTENT_URI, null, null, null, null);
            fail("read without permission");
        } catch (SecurityException expected) {
        }
        // with the insert permission, but for another app's activity and without the proxy one
        BadgeJobTest.callAsCamera(mApp, "com.midevo.home.permission.PROVIDER_INSERT_BADGE");
        // The dialer activity belongs to another app, so the insert permission alone is not
        // enough.
        assertRefused(badge("com.android.dialer", "com.android.dialer.DialtactsActivity", 3));
    }

    /**
     * Fails unless the insert throws SecurityException; any other exception escapes and fails the
     * test as well.
     */
    private void assertRefused(ContentValues values) {
        try {
            mResolver.insert(BadgeProviderContract.CONTENT_URI, values);
            fail("inserted without permission");
        } catch (SecurityException expected) {
        }
    }
}
