/*
 * Dialog that shows the open-source license text. It inflates its layout, makes the OK button
 * dismiss the dialog, and renders an HTML string resource into a text view with tappable links.
 */
package com.midevo.home.settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midevo.home.R;

public class LicenseDialog extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View dialogView = inflater.inflate(R.layout.dialog_open_source_license, container);
        setupButton(dialogView);
        setupLicenseText(dialogView);
        return dialogView;
    }

    private void setupButton(View rootView) {
        View okButton = rootView.findViewById(R.id.dialog_open_source_license_button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setupLicenseText(View rootView) {
        TextView licenseTextView = (TextView) rootView.findViewById(R.id.dialog_open_source_license_text);
        // Links inside the rendered HTML only respond to taps once this movement method is set.
        licenseTextView.setMovementMethod(LinkMovementMethod.getInstance());
        String licenseText = rootView.getContext().getString(R.string.open_source_licenses_html);
        licenseTextView.setText(Html.fromHtml(licenseText));
    }
}
