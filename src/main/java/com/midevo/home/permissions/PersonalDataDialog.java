/*
 * Shows an informational dialog with a titled personal-data layout and a single OK button that
 * only dismisses it. WelcomeScreenFragment opens it from a link.
 */
package com.midevo.home.permissions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;

public class PersonalDataDialog extends HomeDialogFragment {

    public static PersonalDataDialog  newInstance() {
        return new PersonalDataDialog();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getString(R.string.permission_screen_personal_data_title);
        String positiveText = getString(R.string.alert_dialog_ok);
        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent is given because AlertDialog supplies the container; the InflateParams lint
        // warning is suppressed for this.
        View view = inflater.inflate(R.layout.dialog_layout_personal_data, null);
        // The wrapper applies the app theme to the dialog instead of the activity's theme.
        return new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.HomeAppTheme))
                .setTitle(title)
                .setView(view)
                .setPositiveButton(positiveText, null)
                .create();
    }
}
