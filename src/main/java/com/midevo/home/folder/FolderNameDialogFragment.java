/*
 * Shows a dialog with one text field prefilled with a folder name, and on Save or the keyboard's
 * Done action reports the edited text back under the action id given to newInstance. The three
 * inputs live in the fragment's argument Bundle, and the text being typed is saved in
 * onSaveInstanceState and preferred over the original argument when the dialog is rebuilt. Cancel
 * only dismisses.
 */
package com.midevo.home.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;

public class FolderNameDialogFragment extends HomeDialogFragment implements OnEditorActionListener {

    /**
     * Values go into the arguments Bundle rather than fields, so they are still present if the
     * system recreates the fragment.
     */
    public static FolderNameDialogFragment newInstance(int actionId, int titleId, String text) {
        FolderNameDialogFragment f = new FolderNameDialogFragment();

        Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        args.putInt("titleId", titleId);
        args.putString("message", text);
        f.setArguments(args);

        return f;
    }

    private EditText mEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt("titleId");
        String message;
        // A saved state holds the text typed before recreation, written by onSaveInstanceState, so
        // it takes precedence over the initial argument.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
        } else {
            message = getArguments().getString("message");
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(titleId)
                .setPositiveButton(R.string.folder_name_dialog_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                        notifyNameChange();
                    }
                }).setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                    }
                }).create();
        mEditText = new EditText(getActivity());
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditText.setText(message);
        // Selecting everything means the first keystroke replaces the whole current name.
        mEditText.selectAll();
        int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.folder_name_dialog_padding);
        // Left, top and right get the dimension's padding; the bottom gets none.
        dialog.setView(mEditText, padding, padding, padding, 0);
        mEditText.requestFocus();
        // Asks for the soft keyboard to be shown when the dialog window gets focus.
        dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mEditText.setOnEditorActionListener(this);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mEditText is null if the dialog was never built; then nothing is saved and a restore
        // falls back to the argument text.
        if (mEditText != null) {
            outState.putString("message", mEditText.getText().toString());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done saves; returning false for other actions leaves them to default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            dismiss();
            notifyNameChange();
            return true;
        }
        return false;
    }

    private void notifyNameChange() {
        int actionId = getArguments().getInt("actionId");
        Bundle args = new Bundle();
        // Reads mEditText, so this must run after onCreateDialog, as both callers are listeners
        // set up there.
        args.putString("message", mEditText.getText().toString());
        notifyDialogButtonClicked(actionId, args);
    }

}
