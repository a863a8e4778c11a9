package com.midevo.home.search.binding;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.midevo.home.search.LocalSearchItemView;
import com.midevo.home.search.SearchAdapter;
import com.midevo.home.search.entry.LocalSearchEntry;
import com.midevo.home.search.entry.SearchEntry;

/**
 * Packs a data model into {@link android.view.View}s required by the Android widget
 * framework.
 */
public class LocalSearchEntryViewDataBinder extends SearchViewDataBinder
        implements View.OnClickListener {

    private final SearchAdapter.SearchSuggestionEventListener mListener;
    /**
     * Integer.MIN_VALUE marks "not bound yet", so clicks before the first bind are ignored. A real
     * suggestion id must never equal it.
     */
    private int mId = Integer.MIN_VALUE;

    /**
     * Create a new ViewHolder with given parent view and a {@link TextView} label.
     *
     * @param itemView View to pack.
     * @param listener Listener notified when the view is clicked.
     */
    public LocalSearchEntryViewDataBinder(View itemView,
            SearchAdapter.SearchSuggestionEventListener listener) {
        super(itemView);
        mListener = listener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (mListener != null && mId != Integer.MIN_VALUE) {
            ((LocalSearchItemView) view).setStayPressed(true);
            mListener.onSuggestionClick(mId, view);
        }
    }

    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(entry, LocalSearchEntry.class);
        LocalSearchEntry searchEntry = (LocalSearchEntry) entry;
        String label = entry.getLabel();
        // The cast requires the item view itself to be the TextView.
        TextView titleTextView = (TextView) itemView;
        titleTextView.setText(label);
        mId = searchEntry.getSuggestionId();
        Drawable drawable = searchEntry.getIcon();
        // The icon is placed above the label. A null icon clears any icon left over from a
        // previously bound entry.
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
    }
}
