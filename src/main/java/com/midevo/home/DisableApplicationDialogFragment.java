/*
 * Builds a confirmation alert for disabling an app. Its title view shows the app's label and icon
 * and opens the app-info screen when tapped. The OK button reports the package and app name under
 * the caller's action id, and Cancel only closes the dialog. newInstance packs the arguments with
 * the base-class helper, and onCreateDialog reads them back by key.
 */
package com.midevo.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

public class DisableApplicationDialogFragment extends AppInfoDialogFragment {
    /**
     * Arguments travel in the fragment's Bundle rather than in fields, so they are still present
     * when the framework recreates the fragment.
     */
    public static DisableApplicationDialogFragment newInstance(int actionId, String appLabel,
            String packageName, String appName) {

        DisableApplicationDialogFragment fragmentDialog = new DisableApplicationDialogFragment();
        fragmentDialog.setArguments(getDialogArgumentsBundle(actionId, appLabel, packageName, appName));
        return fragmentDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These keys must match the ones getDialogArgumentsBundle writes. A mismatched key reads
        // back as 0 for the int and null for the strings.
        final int actionId = getArguments().getInt("actionId");
        final String appLabel = getArguments().getString("appLabel");
        final String packageName = getArguments().getString("applicationPackageName");
        final String appName = getArguments().getString("appName");

        Drawable icon = getIconDrawable(getActivity(), packageName);

        View appInfoTitle = createAppInfoTitle(getActivity(), appLabel, icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already gone when the user comes back from
                // the app-info screen.
                dismiss();
                getActivity().startActivity(AppInfoDialogFragment.getAppInfoIntent(packageName));
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.disable_app_dialog_message, appLabel))
                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Only OK notifies. Cancel sends nothing, so a listener hears about a
                        // confirmed choice only.
                        notifyDialogButtonClicked(actionId, AppInfoDialogFragment.getResponseBundle(packageName, appName));
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setCustomTitle(appInfoTitle)
                .create();
    }
}
