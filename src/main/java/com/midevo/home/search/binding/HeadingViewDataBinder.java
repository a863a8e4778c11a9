package com.midevo.home.search.binding;

import android.view.View;
import android.widget.TextView;

import com.midevo.home.R;
import com.midevo.home.search.entry.HeadingEntry;
import com.midevo.home.search.entry.SearchEntry;

/**
 * Packs a data model into {@link android.view.View}s required by the Android widget
 * framework.
 */
public class HeadingViewDataBinder extends SearchViewDataBinder {

    private final TextView mTitle;
    private final TextView mSubtitle;

    /**
     * Creates a new ViewHolder object for the given {@link View}.
     *
     * @param view {@link View}.
     */
    public HeadingViewDataBinder(View view) {
        super(view);
        mTitle = (TextView) view.findViewById(R.id.online_title);
        mSubtitle = (TextView) view.findViewById(R.id.online_subtitle);
    }

    @Override
    public void bind(SearchEntry searchEntry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(searchEntry, HeadingEntry.class);
        HeadingEntry heading = (HeadingEntry) searchEntry;
        mTitle.setText(heading.getLabel());
        String subtitle = heading.getSubtitle();
        // The subtitle text is only applied when it will be shown. A hidden subtitle keeps
        // whatever text it had from an earlier bind.
        if (heading.shouldShowSubtitle()) {
            mSubtitle.setText(subtitle);
            mSubtitle.setVisibility(View.VISIBLE);
        } else {
            // GONE is used instead of INVISIBLE so a heading without a subtitle takes up no space
            // for it.
            mSubtitle.setVisibility(View.GONE);
        }
    }
}
