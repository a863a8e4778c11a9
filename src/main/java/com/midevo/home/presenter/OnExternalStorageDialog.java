/*
 * Shows an information dialog titled with an app label and a fixed message about external storage.
 * newInstance stores the label in the fragment arguments, and onCreateDialog reads it back under
 * the same key.
 */
package com.midevo.home.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;

public class OnExternalStorageDialog extends HomeDialogFragment {

    public static OnExternalStorageDialog newInstance(String appLabel) {
        OnExternalStorageDialog dialog = new OnExternalStorageDialog();
        Bundle args = new Bundle();
        args.putString("appLabel", appLabel);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The key must match the one newInstance writes; a mismatch gives a null title.
        final String appLabel = getArguments().getString("appLabel");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(appLabel);
        dialogBuilder.setMessage(R.string.on_external_storage_info);
        // OK only dismisses the dialog; no result is reported back to whoever opened it.
        final DialogInterface.OnClickListener dismissDialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        dialogBuilder.setPositiveButton(R.string.ok, dismissDialogClickListener);
        return dialogBuilder.create();
    }
}
