/*
 * Dialog fragment that shows only the apptray_disable_edit_mode message, with no buttons;
 * newInstance just calls the empty constructor and passes no arguments.
 */
package com.midevo.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;

public class CannotCustomizeDialogFragment extends HomeDialogFragment {

    public CannotCustomizeDialogFragment() {
    }

    public static CannotCustomizeDialogFragment newInstance() {
        return new CannotCustomizeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.apptray_disable_edit_mode)
                .create();
    }

}
