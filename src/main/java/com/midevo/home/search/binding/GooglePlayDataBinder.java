package com.midevo.home.search.binding;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.midevo.home.search.SearchAdapter;
import com.midevo.home.search.entry.GooglePlayEntry;
import com.midevo.home.search.entry.SearchEntry;
import com.midevo.home.search.suggest.OnlineSuggestions;
import com.midevo.home.settings.UserSettings;

/**
 * Packs a data model into {@link android.view.View}s required by the Android widget
 * framework.
 */
public class GooglePlayDataBinder extends SearchViewDataBinder implements View.OnClickListener {

    private final SearchAdapter.SearchSuggestionEventListener mListener;
    private final ForegroundColorSpan mColoredSpan;
    private final UserSettings mUserSettings;
    private final TextView mLabel;
    private String mSearchText;

    /**
     * Create a new ViewHolder with given parent view and a {@link TextView} label.
     *
     * @param itemView        {@link View} to pack.
     * @param listener        {@link com.midevo.home.search.SearchAdapter.SearchSuggestionEventListener}
     *                        that will be notified when user clicks on the view.
     * @param userSettings    Settings passed along when tracking the click.
     */
    public GooglePlayDataBinder(View itemView, SearchAdapter.SearchSuggestionEventListener listener,
                UserSettings userSettings) {
        super(itemView);
        mLabel = (TextView) itemView;
        mUserSettings = userSettings;
        mListener = listener;
        // The search text takes the view's default link color, so it stands out from the rest of
        // the label.
        int color = mLabel.getLinkTextColors().getDefaultColor();
        // One span instance is kept per holder and reused on every bind. A span attached to new
        // text is removed from the previous text.
        mColoredSpan = new ForegroundColorSpan(color);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With no listener, a click does nothing and is not tracked.
        if (mListener != null) {
            OnlineSuggestions.trackOnlineSearchAction("SearchGooglePlayClicked", mUserSettings);
            // mSearchText is null until the first bind, and formatQuery would then produce
            // "q=null".
            mListener.onSuggestionClick(GooglePlayEntry.formatQuery(mSearchText), null);
        }
    }

    @Override
    public void bind(SearchEntry searchEntry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(searchEntry, GooglePlayEntry.class);
        GooglePlayEntry entry = (GooglePlayEntry) searchEntry;
        mSearchText = entry.getSearchText();
        String fullText = entry.getLabel();
        // The placeholder position is found before formatting, so the span starts where the search
        // text is inserted. This assumes "%1$s" is the first format specifier in the label.
        int startIndex = fullText.indexOf("%1$s");
        fullText = String.format(fullText, mSearchText);
        Spannable coloredSpan = new SpannableString(fullText);
        // The span covers exactly the inserted search text. For example, with "Search %1$s on
        // Play" and "maps", it covers indices 7 to 11.
        coloredSpan.setSpan(mColoredSpan, startIndex, mSearchText.length() + startIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mLabel.setText(coloredSpan);
    }
}
