/*
 * RadioButton that carries a fixed boolean, read from the first attribute of
 * R.styleable.ValuedRadioButton (false when that attribute is not set) and returned by getValue.
 * After inflation, a click toggles the button.
 */
package com.midevo.home.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.sonyericssonm.home.R;

public class ValuedRadioButton extends RadioButton {

    private boolean mValue;

    public ValuedRadioButton(Context context) {
        this(context, null);
    }

    public ValuedRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ValuedRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedAttributes = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.ValuedRadioButton, 0, 0);
        try {
            initStyledAttributes(typedAttributes);
        } finally {
            // Recycling inside finally returns the TypedArray to its pool even if reading the
            // attribute throws.
            typedAttributes.recycle();
        }
    }

    public boolean getValue() {
        return mValue;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // RadioButton's toggle only checks a button that is unchecked, so a click never
                // unchecks it.
                toggle();
            }
        });
    }

    private void initStyledAttributes(TypedArray typedAttributes) {
        // Index 0 is the first entry of the styleable array; false is used when the attribute is
        // absent.
        mValue = typedAttributes.getBoolean(0, false);
    }

}
