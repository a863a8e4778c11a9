package com.midevo.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog that shows information about why the application cant be uninstalled.
 */
public class NonUninstallableDialogFragment extends AppInfoDialogFragment {

    /**
     * Creates a new dialog fragment instance.
     *
     * @param actionId the identifier of the requested action
     * @param appLabel the app label
     * @return a new {@link NonUninstallableDialogFragment} instance
     */
    public static NonUninstallableDialogFragment newInstance(int actionId, String appLabel) {
        NonUninstallableDialogFragment fragmentDialog = new NonUninstallableDialogFragment();
        // No package or app name is known here, so the bundle holds only the action id and the
        // label.
        fragmentDialog.setArguments(getDialogArgumentsBundle(actionId, appLabel, null, null));
        return fragmentDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        String appLabel = getArguments().getString("appLabel");

        // The title is plain text with no icon or app info shortcut, because there is no package
        // to look up.
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(appLabel)
        .setMessage(getResources().getString(R.string.disable_to_uninstall_confirm, appLabel))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The response holds nulls, so the handler has only the action id to act on.
                notifyDialogButtonClicked(actionId, AppInfoDialogFragment.getResponseBundle(null, null));
            }
        }).create();
        return dialog;
    }
}
