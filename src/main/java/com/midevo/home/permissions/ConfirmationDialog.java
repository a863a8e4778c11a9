/*
 * Shows a two-button alert dialog whose title, message, button labels and request code come from
 * the arguments bundle built by newInstance. Clicks on either button and a cancel all go through
 * finishDialog, which reports the chosen button with the stored request code via
 * notifyDialogButtonClicked. Links in the message become tappable once the dialog has started.
 */
package com.midevo.home.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.midevo.home.HomeDialogFragment;

public class ConfirmationDialog extends HomeDialogFragment {
    /**
     * One listener serves both buttons; which is BUTTON_POSITIVE or BUTTON_NEGATIVE and is passed
     * on unchanged.
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finishDialog(which);
        }
    };

    /**
     * Values go into fragment arguments rather than fields, so they are still there when the
     * framework recreates the fragment.
     */
    public static ConfirmationDialog newInstance(String title,
            CharSequence msg,
            String positive,
            String negative,
            int requestCode) {
        ConfirmationDialog fragment = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putCharSequence("message", msg);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putInt("requestCode", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder
                .setTitle(args.getString("title"))
                .setMessage(args.getCharSequence("message"))
                .setPositiveButton(args.getString("positive"), mOnClickListener)
                .setNegativeButton(args.getString("negative"), mOnClickListener)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel (back key or outside tap) is reported as BUTTON_NEGATIVE, so listeners treat it
        // exactly like the cancel button.
        finishDialog(DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Enable the message to contain links.
        View view = getDialog().findViewById(android.R.id.message);
        // The instanceof test also covers a null result when the dialog has no message view.
        if (view instanceof TextView) {
            ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The request code is echoed back so a listener showing several dialogs can tell them apart,
     * e.g. 2 for location services versus 3 for app settings in LocationConsentActivity.
     */
    private void finishDialog(int result) {
        Bundle data = new Bundle();
        data.putInt("requestCode", getArguments().getInt("requestCode"));
        notifyDialogButtonClicked(result, data);
    }
}
