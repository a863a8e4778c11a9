package com.midevo.home.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.Toast;

import com.midevo.home.DialogFactory;
import com.midevo.home.HomeDialogFragment;
import com.midevo.home.HomeFragment;
import com.midevo.home.R;

public class PermissionManager implements HomeDialogFragment.HomeDialogFragmentEventListener {

    private static final String TAG = PermissionManager.class.getSimpleName();

    /**
     * Also used as the confirmation dialog's request code.
     */
    private static final int REQUEST_CODE_CALL_PHONE = 51729;

    // Values indicating the status of a permission.
    private static final int PERMISSION_STATUS_GRANTED = 0;
    /**
     * Negative, zero and positive mark denied, granted and undetermined; UNKNOWN is also the
     * default when a result cannot be parsed.
     */
    private static final int PERMISSION_STATUS_NOT_GRANTED = -1;
    private static final int PERMISSION_STATUS_UNKNOWN = 1;

    private final Context mContext;
    private Intent mRequestIntent;
    private Bundle mRequestOptions;

    /**
     * The singleton keeps the first context it was given for every later call.
     */
    private static PermissionManager sInstance;

    /**
     * Synchronized so concurrent first calls create one instance only.
     */
    public static synchronized PermissionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PermissionManager(context);
        }
        return sInstance;
    }

    private PermissionManager(Context context) {
        mContext = context;
    }

    /**
     * Checks whether the CALL_PHONE permission has been granted yet, and starts the request intent
     * if it has. If not, it will ask the user for the missing permission.
     *
     * @param intent  to start once the permission has been granted
     * @param options Additional options for how the Activity should be started
     */
    public void checkCallPhonePermissionAndStartActivityIfAble(Intent intent,
            Bundle options) {
        // Only one pending intent is held; a second call while a request is outstanding is dropped
        // rather than replacing it.
        if (mRequestIntent != null) {
            // There is an outstanding permission request. We should not interfere but simply
            // ignore this request.
            return;
        }
        mRequestIntent = intent;
        mRequestOptions = options;
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Activity activity = HomeFragment.getActiveActivity();
            if (activity != null) {
                String[] permsToRequest = new String[] { Manifest.permission.CALL_PHONE };
                ActivityCompat.requestPermissions(activity, permsToRequest,
                        REQUEST_CODE_CALL_PHONE);
            } else {
                // Without an active activity no system prompt can be shown, so the pending request
                // is dropped without starting anything.
                handlePhoneCallPermissionStatus(PERMISSION_STATUS_UNKNOWN);
            }
        } else {
            handlePhoneCallPermissionStatus(PERMISSION_STATUS_GRANTED);
        }
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CALL_PHONE:
                handlePhoneCallPermissionStatus(getPermissionStatusFromResult(permissions,
                        grantResults, Manifest.permission.CALL_PHONE));
                break;
        }
    }

    /**
     * Takes action required by the CALL_PHONE permission
     *
     * @param status of the permission
     */
    private void handlePhoneCallPermissionStatus(int status) {
        switch (status) {
            case PERMISSION_STATUS_GRANTED:
                if (mRequestIntent != null) {
                    startActivityForPermissionRequest();
                }
                break;
            case PERMISSION_STATUS_NOT_GRANTED:
                final HomeFragment homeFragment = HomeFragment.getActiveInstance();
                if (homeFragment != null && homeFragment.isAdded()) {
                    Activity activity = homeFragment.getActivity();
                    // Only show the message saying we need the permission for calling if the
                    // system won't anyway.
                    if (activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(
                            activity, Manifest.permission.CALL_PHONE)) {
                        showCallDeniedDialog(homeFragment);
                    }
                }
                break;
            default:
                // Nothing to do.
                break;
        }
        // Cleared on every outcome, including unknown, so the next request is never blocked.
        mRequestIntent = null;
        mRequestOptions = null;
    }

    /**
     * Starts the Activity given to
     * {@link #checkCallPhonePermissionAndStartActivityIfAble(Intent, Bundle)}.
     */
    private void startActivityForPermissionRequest() {
        // Any failure to start the activity only produces a toast; the intent is not retried.
        try {
            mContext.startActivity(mRequestIntent, mRequestOptions);
        } catch (Exception e) {
            // Something went wrong, show a message to the user.
            Toast.makeText(mContext, R.string.failed_loading_text, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Shows a confirmation dialog explaining why the permission is needed, and sends your user to
     * Settings to grant the permission they had previously denied.
     *
     * @param activeInstance the active home fragment
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showCallDeniedDialog(HomeFragment activeInstance) {
        FragmentManager fragmentManager = activeInstance.getFragmentManager();
        String dialogTag = DialogFactory.Action.CONFIRMATION_DIALOG.getTag();
        // Skips creating a second dialog if one with the same tag is already shown.
        Fragment dialog = fragmentManager.findFragmentByTag(dialogTag);
        if (dialog == null) {
            String appName = mContext.getString(R.string.app_name);
            String settingsTitle = mContext.getString(
                    R.string.phone_call_permission_dialog_title, appName);
            String rationale = mContext.getString(R.string.phone_call_permission_dialog_rationale);
            CharSequence settingsMessage =
                    generatePermissionDeniedMessage(
                            mContext,
                            appName,
                            Manifest.permission_group.PHONE,
                            rationale);
            String settingsOkString =
                    mContext.getString(R.string.permission_denied_dialog_open_settings);
            String settingsCancelString = mContext.getString(R.string.alert_dialog_cancel);
            ConfirmationDialog callDialog =
                    ConfirmationDialog.newInstance(settingsTitle,
                            settingsMessage,
                            settingsOkString,
                            settingsCancelString,
                            REQUEST_CODE_CALL_PHONE);
            // Needed so the positive button reaches onDialogButtonClicked on this manager.
            callDialog.setEventListener(this);
            callDialog.show(fragmentManager, dialogTag);
        }
    }

    /**
     * Generates the message to be displayed in the dialog explaining how permissions are needed and
     * how the user can provide them.
     *
     * @param context the context to be used to generate the message
     * @param appName the name to be used for the app being requesting the permission
     * @param permissionName the name of the group of permissions e.g. Location, Phone
     * @param rationale is the reason that explains what your application needs a particular
     *                  permission for to be granted
     *
     * @return the generated message
     */
    public static Spannable generatePermissionDeniedMessage(Context context,
            String appName,
            String permissionName,
            String rationale) {

        PackageManager packageManager = context.getPackageManager();
        String permissionLabel = getPermissionGroupLabel(packageManager, permissionName);

        final String text = context.getString(
                R.string.permission_denied_dialog_description,
                appName,
                permissionLabel,
                rationale);

        final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        final Spannable spannableText = new SpannableStringBuilder(text);

        // An empty label from getPermissionGroupLabel matches at 0 and gives a zero-length span.
        // If the label is absent from the text, indexOf returns -1 and setSpan throws.
        int indexStart = text.indexOf(permissionLabel);
        final int indexEnd = indexStart + permissionLabel.length();
        spannableText.setSpan(boldSpan, indexStart, indexEnd, 0);
        return spannableText;
    }

    private int getPermissionStatusFromResult(String[] permissions,
            int[] grantResults,
            String permission) {
        int status = PERMISSION_STATUS_UNKNOWN;
        if (permissions.length > 0) {
            int index = getPermissionIndex(permissions, permission);
            // Guards against a grantResults array shorter than permissions.
            if (index != -1 && grantResults.length > index) {
                switch (grantResults[index]) {
                    case PackageManager.PERMISSION_GRANTED:
                        status = PERMISSION_STATUS_GRANTED;
                        break;
                    default:
                        status = PERMISSION_STATUS_NOT_GRANTED;
                        break;
                }
            }
        }
        return status;
    }

    private static int getPermissionIndex(String[] permissions, String permission) {
        for (int i = 0; i < permissions.length; ++i) {
            if (permission.equals(permissions[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the label for a permission group from the Package manager to accurately reflect what the
     * user sees generally.
     *
     * @param packageManager to get the label from.
     * @param name of the permission group to get the label for.
     *
     * @return the label of the permission group
     */
    public static String getPermissionGroupLabel(PackageManager packageManager, String name) {
        // Falls back to an empty string when the group name is unknown.
        String result = "";
        try {
            PermissionGroupInfo groupInfo =
                    packageManager.getPermissionGroupInfo(name, 0);
            if (groupInfo != null) {
                CharSequence grouplabelcs = groupInfo.loadLabel(packageManager);
                result = grouplabelcs.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Invalid permission group: " + name);
        }

        return result;
    }

    @Override
    public void onDialogButtonClicked(int whichButton, Bundle data) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE && mContext != null) {
            Uri packageURI = Uri.parse("package:" + mContext.getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            // The manager may hold a non-activity context, so the settings screen is started as a
            // new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onDialogFragmentCreated(HomeDialogFragment dialogFragment) {
        // We don't need to do anything
    }

    @Override
    public void onDialogFragmentDestroyed(HomeDialogFragment dialogFragment) {
        // We don't need to do anything
    }
}
