package com.midevo.home.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Search field that reports every change of its text selection to a listener.
 */
public class SearchEditText extends EditText {

    public interface SearchEditTextSelectionChangedListener {
        void onTextSelectionChanged(int start, int end);
    }

    /**
     * Null until setTextSelectionChangedListener is called, and null again after it is given null.
     */
    private SearchEditTextSelectionChangedListener mSelectionChangedListener;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param listener The listener to report selection changes to, or null to stop reporting.
     */
    public void setTextSelectionChangedListener(SearchEditTextSelectionChangedListener listener) {
        mSelectionChangedListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Super runs first, so the platform's own handling is done before the listener hears of
        // the change.
        super.onSelectionChanged(selStart, selEnd);
        // The super constructor already sets a selection, before any listener can be attached.
        if (mSelectionChangedListener != null) {
            // Start and end are equal when only the cursor moved.
            mSelectionChangedListener.onTextSelectionChanged(selStart, selEnd);
        }
    }
}
