package com.midevo.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

/**
 * A dialog that shows information about why the application cant be uninstalled.
 * User can tap the title to open the system app info settings for the application.
 */
public class NonUninstallableAppInfoDialogFragment extends AppInfoDialogFragment {

    /**
     * Creates a new dialog fragment instance with the given arguments.
     *
     * @param actionId the identifier of the requested action
     * @param appLabel the app label
     * @param packageName the package name of the app
     * @param appName the app name
     * @return a new {@link NonUninstallableAppInfoDialogFragment} instance
     */
    public static NonUninstallableAppInfoDialogFragment newInstance(int actionId, String appLabel,
            String packageName, String appName) {
        // Arguments are kept in the fragment's bundle rather than in fields, so they survive when
        // the system recreates the fragment.
        NonUninstallableAppInfoDialogFragment fragmentDialog = new NonUninstallableAppInfoDialogFragment();
        fragmentDialog.setArguments(getDialogArgumentsBundle(actionId, appLabel, packageName, appName));
        return fragmentDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The package name is read from the "applicationPackageName" key, not "packageName", so
        // this key has to match the one the bundle was built with.
        final int actionId = getArguments().getInt("actionId");
        String appLabel = getArguments().getString("appLabel");
        String packageName = getArguments().getString("applicationPackageName");
        String appName = getArguments().getString("appName");

        Drawable icon = getIconDrawable(getActivity(), packageName);
        View appInfoTitle = createAppInfoTitle(getActivity(), appLabel, icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the app info screen opens, so it is not still
                // showing when the user comes back.
                dismiss();
                getActivity().startActivity(getAppInfoIntent(packageName));
            }
        });

        // The custom app info title set below is the one the dialog shows, not the plain title.
        Dialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(appLabel)
        .setMessage(getResources().getString(R.string.disable_to_uninstall_confirm, appLabel))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The response carries the package and app name so the handler for actionId knows
                // which app the user confirmed.
                notifyDialogButtonClicked(actionId, AppInfoDialogFragment.getResponseBundle(packageName, appName));
            }
        }).setCustomTitle(appInfoTitle).create();
        return dialog;
    }
}
