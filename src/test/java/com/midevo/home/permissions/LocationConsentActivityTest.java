/*
 * Runs LocationConsentActivity under Robolectric on its two refusal paths. A denied permission
 * result must finish the activity with RESULT_CANCELED. A granted permission with location off
 * must show a confirmation dialog whose positive button opens the location source settings, and a
 * return from there with location still off must cancel too. Both tests start the activity through
 * one helper that flushes its fragment transactions, so the dialog can be looked up right away.
 */
package com.midevo.home.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location consent answers RESULT_OK only when the permission is granted and location is on. */
@RunWith(RobolectricTestRunner.class)
public class LocationConsentActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void deniedPermissionIsCancelled() {
        LocationConsentActivity activity = start();
        // The permission answer is fed in by hand as a denial of fine location; the test grants
        // nothing, so this answer alone decides the outcome.
        activity.onRequestPermissionsResult(1,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void grantedWithLocationOffAsksForTheLocationSettings() {
        // With the permission granted and location turned off on the shadow location manager, the
        // activity must stay open and ask instead of finishing.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mApp.getSystemService(LocationManager.class)).setLocationEnabled(false);
        LocationConsentActivity activity = start();
        assertFalse(activity.isFinishing());
        // The dialog fragment is looked up under its class name, which serves as its tag.
        ConfirmationDialog dialog = (ConfirmationDialog) activity.getFragmentManager()
                .findFragmentByTag(ConfirmationDialog.class.getName());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Back from the settings with location still off.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Location is still off after the return, so the activity answers RESULT_CANCELED and
        // finishes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    private LocationConsentActivity start() {
        Intent intent = new Intent(mApp, LocationConsentActivity.class)
                .putExtra("key_show_permission_denied", false);
        LocationConsentActivity activity =
                Robolectric.buildActivity(LocationConsentActivity.class, intent).setup().get();
        // Commits pending fragment transactions, so a dialog added during startup can be found by
        // its tag at once.
        activity.getFragmentManager().executePendingTransactions();
        return activity;
    }
}
