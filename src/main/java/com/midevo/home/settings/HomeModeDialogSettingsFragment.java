/*
 * Dialog fragment that shows the home-mode settings layout with accept and cancel buttons. On
 * accept it reads the automatic or manual choice from the toggle view in the dialog. It passes
 * that choice to notifyDialogButtonClicked with the set-home-style action code and a boolean under
 * "selectedValue". Either button then dismisses the dialog. Each resume makes the information text
 * scrollable.
 */
package com.midevo.home.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.midevo.home.DialogFactory;
import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;

public class HomeModeDialogSettingsFragment extends HomeDialogFragment {
    private final DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Cancel only dismisses. The choice is forwarded only on accept, and only when the
            // toggle view is found in the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                HomeModeSettingsToggleView toggleView = getToggleView(getDialog());
                if (toggleView != null) {
                    forwardUserChoice(toggleView.isModeEnabled());
                }
            }
            dialogInterface.dismiss();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        TextView infoText = (TextView) getDialog().findViewById(R.id.home_mode_information_text);
        // The check keeps later resumes from replacing the movement method that was already set.
        if (infoText.getMovementMethod() == null) {
            infoText.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                    .setPositiveButton(R.string.settings_dialog_button_accept, mOnClickListener)
                    .setNegativeButton(R.string.settings_dialog_button_cancel, mOnClickListener)
                    .setView(R.layout.home_mode_settings).create();
    }

    /**
     * Returns null when there is no dialog yet or it has no toggle view.
     */
    private HomeModeSettingsToggleView getToggleView(Dialog dialog) {
        HomeModeSettingsToggleView toggleView = null;
        if (dialog != null) {
            toggleView = (HomeModeSettingsToggleView) dialog.findViewById(R.id.home_mode_toggle_view);
        }
        return toggleView;
    }

    private void forwardUserChoice(boolean choice) {
        int actionId = DialogFactory.Action.SET_HOME_STYLE.getActionCode();
        Bundle bundle = new Bundle();
        bundle.putBoolean("selectedValue", choice);

        notifyDialogButtonClicked(actionId, bundle);
    }
}
