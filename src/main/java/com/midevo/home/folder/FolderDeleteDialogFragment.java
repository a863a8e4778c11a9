package com.midevo.home.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.midevo.home.DialogActionResultHandler;
import com.midevo.home.DialogFactory;
import com.midevo.home.DialogHandler;
import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;

/**
 * A {@link HomeDialogFragment} that displays a warning dialog regarding folder deletion.
 */
public class FolderDeleteDialogFragment extends HomeDialogFragment implements
        DialogActionResultHandler.DialogActionListener {

    /**
     * Listener to notify folder delete dialog listener when a button is clicked.
     */
    public static interface DialogListener {
        /**
         * Dismiss the dialog and do not proceed saving changes.
         */
        void onCancel();

        /**
         * Proceed with the dropping / saving.
         */
        void onOk();
    }

    /**
     * Set only through newInstance; a fragment created by other means keeps it null, which
     * onDialogActionPerformed tolerates.
     */
    private DialogListener mFolderDeleteDialogListener;
    /**
     * Guards against a second notification: a button click sets it, so a later onDestroy does not
     * report a cancel as well.
     */
    private boolean mIsListenerNotified = false;

    /**
     * Create a new instance of the {@link FolderDeleteDialogFragment}.
     *
     * @param folderDeleteDialogListener The listener for FolderDeleteDialogFragment.
     * @param dialogHandler The dialog handler used to hold the dialog.
     * @return The fragment.
     */
    public static FolderDeleteDialogFragment newInstance(
            DialogListener folderDeleteDialogListener, DialogHandler dialogHandler) {
        FolderDeleteDialogFragment folderDeleteDialogFragment = new FolderDeleteDialogFragment();
        folderDeleteDialogFragment.mFolderDeleteDialogListener = folderDeleteDialogListener;
        // The fragment registers itself as the action listener here, so button results reach the
        // listener by way of the dialog handler, not by a direct call.
        dialogHandler.addDialogActionListener(DialogFactory.Action.DELETE_FOLDER.getActionCode(),
                folderDeleteDialogFragment);
        return folderDeleteDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.folder_delete_folder_dialog_text)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Set before dismiss so the destroy path, if it runs next, already sees
                        // the click as reported.
                        mIsListenerNotified = true;
                        dialog.dismiss();
                        // false means not cancelled, so the listener gets onOk.
                        notifyDialogButtonClicked(false);
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mIsListenerNotified = true;
                        dialog.dismiss();
                        // true means cancelled, so the listener gets onCancel.
                        notifyDialogButtonClicked(true);
                    }
                }).create();
    }

    @Override
    public void onDestroy() {
        if (!mIsListenerNotified) {
            // Destroyed without a button click; treat as cancelled.
            notifyDialogButtonClicked(true);
            mIsListenerNotified = true;
        }
        super.onDestroy();
    }

    @Override
    public void onDialogActionPerformed(int actionCode, Bundle data) {
        // Other action codes sent through the same handler are ignored.
        if (actionCode == DialogFactory.Action.DELETE_FOLDER.getActionCode()) {
            // A missing bundle or missing "cancel" key counts as cancelled, so a malformed result
            // never triggers onOk.
            boolean cancelled = true;
            if (data != null) {
                cancelled = data.getBoolean("cancel", true);
            }
            if (mFolderDeleteDialogListener != null) {
                if (cancelled) {
                    mFolderDeleteDialogListener.onCancel();
                } else {
                    mFolderDeleteDialogListener.onOk();
                }
            }
        }
    }

    private void notifyDialogButtonClicked(boolean cancelled) {
        Bundle data = new Bundle();
        data.putBoolean("cancel", cancelled);
        notifyDialogButtonClicked(DialogFactory.Action.DELETE_FOLDER.getActionCode(), data);
    }
}
