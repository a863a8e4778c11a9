/*
 * Walks the user through enabling location and returns RESULT_OK or RESULT_CANCELED to its caller
 * before finishing. It first checks the runtime permission, then whether a positioning service is
 * on. A refused permission may lead to a dialog that opens this app's settings, and disabled
 * services lead to a dialog that opens the location settings. ConfirmationDialog clicks arrive in
 * onDialogButtonClicked keyed by request code. Returns from the settings screens arrive in
 * onActivityResult, and the permission answer in onRequestPermissionsResult. Each path ends in
 * doFinish.
 */
package com.midevo.home.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;

import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;
import com.midevo.home.search.suggest.LocationUtil;
import com.midevo.home.statistics.TrackingUtil;

/**
 * This is the activity responsible for the user experience when requesting the location permission.
 * Such includes the permission to use the device's location-services as well as location switch
 */

public class LocationConsentActivity
        extends Activity
        implements HomeDialogFragment.HomeDialogFragmentEventListener {

    /**
     * Code 1 is only used for the runtime permission request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /**
     * Codes 2 and 3 serve as both the ConfirmationDialog request code and the
     * startActivityForResult code, so one constant marks the same step in both callbacks.
     */
    private static final int REQUEST_LOCATION_SERVICES = 2;
    private static final int REQUEST_APP_SETTINGS = 3;
    private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION };
    /**
     * Starts from the intent extra (default true). Before the permission request it is replaced by
     * whether the rationale flag was already off, so a denial that follows an earlier "don't ask
     * again" can be told apart from a first refusal.
     */
    private boolean mShowPermissionDeniedForever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionDeniedFlag();
        initOrientation();
        checkLocationStatus();
    }

    private void initPermissionDeniedFlag() {
        mShowPermissionDeniedForever = getIntent()
                .getBooleanExtra("key_show_permission_denied", true);
    }

    private void initOrientation() {
        int requestedOrientation =
                getIntent().getIntExtra("key_requested_orientation",
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // A missing extra yields SCREEN_ORIENTATION_UNSPECIFIED; the orientation is only set when
        // it differs from the current one.
        if (getRequestedOrientation() != requestedOrientation) {
            setRequestedOrientation(requestedOrientation);
        }
    }

    private void checkLocationStatus() {
        // Checks run in order: permission, then positioning service. Success is only reported when
        // both pass.
        if (!LocationUtil.hasLocationPermission(this)) {
            if (mShowPermissionDeniedForever) {
                // Rationale is false both before the first request and after "don't ask again". A
                // first-time refusal then flips it to true, so the later check in
                // onRequestPermissionsResult fails and no settings dialog appears.
                mShowPermissionDeniedForever = permissionDeniedForeverAndEver();
            }
            doPermissionRequest();
        } else if (!LocationUtil.isPositioningServiceEnabled(this)) {
            showLocationSettingsDialog();
        } else {
            doFinish(true);
        }
    }

    /**
     * Used after the permission is confirmed, so only the service switch is left to check.
     */
    private void checkLocationServices() {
        if (LocationUtil.isPositioningServiceEnabled(this)) {
            doFinish(true);
        } else {
            showLocationSettingsDialog();
        }
    }

    private void showLocationSettingsDialog() {
        String title = getString(R.string.search_suggest_location_dialog_title);
        String msg = getString(R.string.search_suggest_location_dialog_message);
        String positive = getString(R.string.permission_denied_dialog_open_settings);
        String negative = getString(R.string.dialog_cancel);
        // The positive button leads to the system location settings. Negative or cancel finish
        // with a false result.
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(title, msg, positive,
                negative, REQUEST_LOCATION_SERVICES);
        dialog.show(getFragmentManager(), dialog.getClass().getName());
    }

    private void showPermissionDeniedDialog() {
        String appName = getString(R.string.app_name);
        String title = getString(R.string.search_suggest_location_permission_dialog_title, appName);
        String rationale = getString(R.string.search_suggest_permission_dialog_rationale);
        Spannable msg = PermissionManager.generatePermissionDeniedMessage(this, appName,
                Manifest.permission_group.LOCATION, rationale);
        String positive = getString(R.string.permission_denied_dialog_open_settings);
        String negative = getString(R.string.dialog_cancel);
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(title, msg, positive,
                negative, REQUEST_APP_SETTINGS);
        dialog.show(getFragmentManager(), dialog.getClass().getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not read here; the permission and services are checked again to decide the
        // outcome.
        if (requestCode == REQUEST_APP_SETTINGS) {
            if (LocationUtil.hasLocationPermission(this)) {
                checkLocationServices();
            } else {
                doFinish(false);
            }
        } else if (REQUEST_LOCATION_SERVICES == requestCode) {
            // This is just a best guess. We don't really know if the user
            // enabled any location source or not. isPositioningServiceEnabled()
            // is only a check if it is likely that there are some location
            // sources.
            boolean enabled = LocationUtil.isPositioningServiceEnabled(this);
            doFinish(enabled);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Success needs exactly one result, matching the single entry in PERMISSIONS. An empty
            // array, as from an interrupted request, counts as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                trackEnableLocationAction("EnableLocationPermissionAllow");
                checkLocationServices();
            } else {
                // The settings dialog is only shown when rationale was off both before and after
                // the request. For example, false then false means the system refused without
                // asking.
                if (mShowPermissionDeniedForever && permissionDeniedForeverAndEver()) {
                    showPermissionDeniedDialog();
                    trackPermissionDenied();
                } else {
                    trackPermissionDenied();
                    doFinish(false);
                }
            }
        }
    }

    private void trackPermissionDenied() {
        trackEnableLocationAction("EnableLocationPermissionDenied");
    }

    /**
     * True when the system would not show a rationale for fine location.
     */
    private boolean permissionDeniedForeverAndEver() {
        return !ActivityCompat
                .shouldShowRequestPermissionRationale(LocationConsentActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
    }


    private void doPermissionRequest() {
        ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_LOCATION_PERMISSION);
    }

    private static void trackEnableLocationAction(String eventAction) {
        TrackingUtil.sendEvent("OnlineSearchEnableLocation",
                eventAction, "", 0L);
    }


    /**
     * Cancels arrive here as the negative button, so they take the onDialogDenied path.
     */
    @Override
    public void onDialogButtonClicked(int whichButton, Bundle data) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            onDialogConfirmed(data.getInt("requestCode"));
        } else {
            onDialogDenied(data.getInt("requestCode"));
        }
    }

    @Override
    public void onDialogFragmentCreated(HomeDialogFragment dialogFragment) {
        // Nothing to do
    }

    @Override
    public void onDialogFragmentDestroyed(HomeDialogFragment dialogFragment) {
        // Nothing to do
    }

    private void onDialogConfirmed(int requestCode) {
        switch (requestCode) {
            case REQUEST_LOCATION_SERVICES:
                trackEnableLocationAction("EnableLocationSettingsEntered");
                // The return from this screen lands in onActivityResult under the same code.
                startActivityForResult(
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        REQUEST_LOCATION_SERVICES);
                break;
            case REQUEST_APP_SETTINGS:
                trackEnableLocationAction("EnableLocationPermissionSettingsEntered");
                // The package URI opens the details page of this app, where the permission can be
                // switched on.
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                startActivityForResult(intent, REQUEST_APP_SETTINGS);
                break;
        }
    }

    private void onDialogDenied(int requestCode) {
        switch (requestCode) {
            case REQUEST_LOCATION_SERVICES:
                trackEnableLocationAction("EnableLocationSettingsDenied");
                doFinish(false);
                break;
            case REQUEST_APP_SETTINGS:
                trackEnableLocationAction("EnableLocationPermissionSettingsDenied");
                doFinish(false);
                break;
        }
    }

    /**
     * Every exit passes through here, so the caller always gets RESULT_OK or RESULT_CANCELED.
     */
    private void doFinish(boolean result) {
        setResult(result ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
