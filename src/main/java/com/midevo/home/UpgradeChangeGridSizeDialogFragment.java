/*
 * Shows a notice without arguments about keeping the grid size after an upgrade, with a single OK
 * button. It is configured not to cancel on a back press or an outside touch.
 */
package com.midevo.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class UpgradeChangeGridSizeDialogFragment extends HomeDialogFragment {

    /**
     * Creates a new dialog fragment instance.
     * @return a new UpgradeChangeGridSizeDialogFragment instance
     */
    public static UpgradeChangeGridSizeDialogFragment newInstance() {
        UpgradeChangeGridSizeDialogFragment fragmentDialog = new UpgradeChangeGridSizeDialogFragment();
        return fragmentDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // This dialog reports no result; OK only dismisses it.
        AlertDialog info = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_grid_size_upgrade_keep_title)
                .setMessage(R.string.change_grid_size_upgrade_keep_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
        // This is set on the created dialog because the builder offers no option for touches
        // outside the window.
        info.setCanceledOnTouchOutside(false);
        return info;
    }
}
