/*
 * Builds a confirmation dialog titled with an app label for deleting an app that cannot be loaded.
 * newInstance packs the action id, label, package name and user into the fragment arguments, and
 * onCreateDialog reads them back under the same keys. Only the positive button reports back: it
 * hands the action id plus a bundle with the package name and user to notifyDialogButtonClicked.
 */
package com.midevo.home.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.UserHandle;

import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;

public class DeleteUnloadableAppDialogFragment extends HomeDialogFragment {

    /**
     * Values go into the fragment's argument Bundle rather than fields, so they are still there
     * when the framework recreates the fragment.
     */
    public static DeleteUnloadableAppDialogFragment newInstance(int dialogButtonId, String appLabel,
            String packageName, UserHandle user) {
        DeleteUnloadableAppDialogFragment dialog = new DeleteUnloadableAppDialogFragment();
        Bundle args = new Bundle();
        args.putInt("actionId", dialogButtonId);
        args.putString("appLabel", appLabel);
        args.putString("applicationPackageName", packageName);
        args.putParcelable("user", user);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These keys must match newInstance exactly; a key renamed in only one place reads back as
        // 0 or null.
        final int actionId = getArguments().getInt("actionId");
        final String appLabel = getArguments().getString("appLabel");
        final String packageName = getArguments().getString("applicationPackageName");
        final UserHandle user = (UserHandle) getArguments().getParcelable("user");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(appLabel);
        dialogBuilder.setMessage(R.string.delete_item_label_dialog_msg);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A fresh bundle carries only the package name and user to the click handler; the
                // label is used just for the title.
                Bundle args = new Bundle();
                args.putString("applicationPackageName", packageName);
                args.putParcelable("user", user);
                notifyDialogButtonClicked(actionId, args);
            }
        });
        // Cancel only dismisses, so no button notification is sent for it.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return dialogBuilder.create();
    }
}
