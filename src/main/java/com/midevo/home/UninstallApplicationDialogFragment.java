/*
 * Builds a confirmation dialog for uninstalling an app; newInstance stores the arguments and
 * onCreateDialog reads them back. The title row shows the app's label and icon, and tapping it
 * opens the system app info screen. Confirming dismisses the dialog and reports the package and
 * class name to the listener under the given action id, while cancelling only dismisses.
 */
package com.midevo.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

/**
 * A dialog to confirm application uninstallation.
 */
public class UninstallApplicationDialogFragment extends AppInfoDialogFragment {

    /**
     * Creates a new dialog fragment instance with the given arguments.
     * @param actionId the identifier of the requested action
     * @param appLabel the app label
     * @param applicationPackageName the package name of the app
     * @param applicationClassName the app name
     * @return a new UninstallApplicationDialogFragment instance
     */
    public static UninstallApplicationDialogFragment newInstance(int actionId,
            String appLabel,
            String applicationPackageName,
            String applicationClassName) {
        UninstallApplicationDialogFragment fragmentDialog = new UninstallApplicationDialogFragment();
        // Because the values live in the arguments bundle, onCreateDialog can rebuild the dialog
        // after the fragment is recreated, which a plain field would not allow.
        fragmentDialog.setArguments(getDialogArgumentsBundle(actionId, appLabel, applicationPackageName, applicationClassName));
        return fragmentDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        String appLabel = getArguments().getString("appLabel");
        String packageName = getArguments().getString("applicationPackageName");
        // The class name given to newInstance travels in the "appName" argument slot, so it is
        // read back from that key.
        String className = getArguments().getString("appName");

        Drawable icon = getIconDrawable(getActivity(), packageName);
        View appInfoTitle = createAppInfoTitle(getActivity(), appLabel, icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                getActivity().startActivity(getAppInfoIntent(packageName));
            }
        });

        // The custom title set at the end replaces a plain title, so none is set on the builder.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.confirm_application_uninstall,
                        appLabel))
                .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Only this button notifies; the response carries the package and class
                        // name so the receiver knows which app the user confirmed.
                        notifyDialogButtonClicked(actionId, AppInfoDialogFragment.getResponseBundle(packageName, className));
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling sends no notification, so the listener hears nothing for this
                        // action id.
                        dialog.dismiss();
                    }
                }).setCustomTitle(appInfoTitle).create();
        return dialog;
    }
}
