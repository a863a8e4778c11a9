/*
 * Layout wrapping a radio group of ValuedRadioButtons, each holding a boolean where true means
 * automatic desktop mode and false means manual. After inflation it checks the button matching the
 * stored automatic-mode preference and shows the matching summary text. Later selections update
 * that text through the group's listener. isModeEnabled returns the checked button's value, which
 * the settings dialog forwards on accept.
 */
package com.midevo.home.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midevo.home.R;

public class HomeModeSettingsToggleView extends LinearLayout {

    public HomeModeSettingsToggleView(Context context) {
        this(context, null);
    }

    public HomeModeSettingsToggleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeModeSettingsToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Context context = getContext().getApplicationContext();
        boolean automaticMode = HomeSettingsPreferenceManager.isAutomaticDesktopMode(context);

        final RadioGroup radioGroup = getRadioGroup();
        // The first selection is made before the listener is attached, so updateModeEnabled sets
        // the summary text itself.
        updateModeEnabled(radioGroup, automaticMode);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateInformationText(radioGroup, checkedId);
            }
        });

    }

    /**
     * The checked button is looked up inside the group. Its true value picks the automatic summary
     * and false the manual one.
     */
    private void updateInformationText(RadioGroup radioGroup, int checkedId) {
        ValuedRadioButton primaryButton = (ValuedRadioButton) radioGroup.findViewById(checkedId);
        TextView infoTextView = (TextView) findViewById(R.id.home_mode_information_text);
        if (primaryButton.getValue()) {
            infoTextView.setText(R.string.settings_option_auto_summary);
        } else {
            infoTextView.setText(R.string.settings_option_manual_summary);
        }
    }

    public boolean isModeEnabled() {
        RadioGroup radioGroup = getRadioGroup();
        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        // The checked button's boolean is the result, true for automatic mode.
        ValuedRadioButton checkedRadioButton = (ValuedRadioButton) findViewById(checkedRadioButtonId);
        return checkedRadioButton.getValue();
    }

    /**
     * Checks the first ValuedRadioButton child whose value equals automatic, then stops. Children
     * of other types are passed over, and if no value matches, nothing is checked.
     */
    private void updateModeEnabled(RadioGroup radioGroup, boolean automatic) {
        final int childCount = radioGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = radioGroup.getChildAt(i);
            boolean handled = false;
            if (child instanceof ValuedRadioButton) {
                ValuedRadioButton valuedRadioButton = (ValuedRadioButton) child;
                if (valuedRadioButton.getValue() == automatic) {
                    int checkedId = child.getId();
                    radioGroup.check(checkedId);
                    updateInformationText(radioGroup, checkedId);
                    handled = true;
                }
            }

            if (handled) {
                break;
            }
        }
    }

    private RadioGroup getRadioGroup() {
        return (RadioGroup) findViewById(R.id.home_mode_toggle_group);
    }
}
