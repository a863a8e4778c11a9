package com.midevo.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation dialog for deleting a page.
 */
public class DeletePageDialogFragment extends HomeDialogFragment {
    /**
     * Creates a new DeletePageDialogFragment instance. Arguments are used as return values for
     * the dialog button clicked callback. The caller can choose the values, that will help
     * identifying the callback.
     * @param actionId The action identifier.
     * @param pageIndex The index of the page.
     * @return a new instance of DeletePageDialogFragment.
     */
    public static DeletePageDialogFragment newInstance(int actionId, int pageIndex) {
        // Values go in the arguments so they survive the fragment being recreated.
        DeletePageDialogFragment fragmentDialog = new DeletePageDialogFragment();

        Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        args.putInt("pageIndex", pageIndex);
        fragmentDialog.setArguments(args);

        return fragmentDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments, not fields, so they are still there after recreation.
        final int actionId = getArguments().getInt("actionId");
        final int pageIndex = getArguments().getInt("pageIndex");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.desktop_delete_page_dialog_message)
                .setPositiveButton(R.string.dialog_ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dismissed before notifying, so a listener that opens another
                                // dialog does not overlap this one.
                                dialog.dismiss();
                                Bundle bundle = new Bundle();
                                bundle.putInt("pageIndex", pageIndex);
                                // Only the positive button notifies; cancelling just closes the
                                // dialog.
                                notifyDialogButtonClicked(actionId, bundle);
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .create();

        return dialog;
    }
}
