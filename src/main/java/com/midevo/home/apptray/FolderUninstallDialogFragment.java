/*
 * Asks the user to confirm uninstalling a folder. The uninstall button dismisses the dialog and
 * reports the UNINSTALL_FOLDER action code through notifyDialogButtonClicked, with a bundle whose
 * "cancel" entry is false. The cancel button only dismisses, so no action is reported for it.
 */
package com.midevo.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.midevo.home.DialogFactory;
import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;

public class FolderUninstallDialogFragment extends HomeDialogFragment {



    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public FolderUninstallDialogFragment() {
    }

    public static FolderUninstallDialogFragment newInstance() {
        FolderUninstallDialogFragment fragment = new FolderUninstallDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.apptray_folder_uninstall_dialog_msg)
                .setPositiveButton(R.string.apptray_folder_uninstall_dialog_btn_uninstall,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                Bundle bundle = new Bundle();
                                // The "cancel" flag is false only on this path, because the
                                // negative button sends no bundle at all.
                                bundle.putBoolean("cancel", false);
                                notifyDialogButtonClicked(DialogFactory.Action.UNINSTALL_FOLDER.getActionCode(), bundle);
                            }
                        }
                )
                .setNegativeButton(R.string.toast_cancel_button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling only closes the dialog, and no
                                // notifyDialogButtonClicked call is made.
                                dialog.dismiss();
                            }
                        }
                )
                .create();

        return alertDialog;

    }
}
