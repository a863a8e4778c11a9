/*
 * Another app's install-shortcut broadcast is sent with a call intent, a name and a 48-pixel icon.
 * The service the broadcast starts is run, which shows a toast with the name and puts the shortcut
 * on the home screen. Tapping the shortcut first asks for CALL_PHONE. Once that is granted, the
 * call intent is started with the same action and number.
 */
package com.midevo.home.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.midevo.home.HomeScreen;
import com.midevo.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Another app installs a call shortcut on the desktop by broadcast; a tap calls. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutJobTest {

    @Test
    public void installShortcutByBroadcastAndTapIt() throws Exception {
        HomeScreen home = HomeScreen.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100"));
        // A broadcast carrying the shortcut's intent, name and bitmap icon, the three extras the
        // shortcut is built from.
        app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON,
                        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        // The broadcast's work happens in ShortcutService, so the test runs that service before
        // checking anything.
        home.runStartedService(ShortcutService.class);
        // The success toast is built from R.string.item_add_success with the shortcut's name.
        assertEquals(app.getString(R.string.item_add_success, "Call Bob"),
                ShadowToast.getTextOfLatestToast());
        assertNotNull(home.find("Call Bob"));

        // A call shortcut asks for CALL_PHONE before starting anything.
        home.tap(home.find("Call Bob"));
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(home.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant and the callback are done by hand, using the request code the activity used.
        home.activity.onRequestPermissionsResult(
                shadowOf(home.activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // With the permission granted, the stored ACTION_CALL intent is started with its tel URI.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals(Uri.parse("tel:5550100"), started.getData());
    }
}
