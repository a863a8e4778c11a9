package com.midevo.home.search.binding;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.midevo.home.search.entry.SearchEntry;

/**
 * Base holder for every search list row. Each subclass binds exactly one SearchEntry subtype.
 */
public abstract class SearchViewDataBinder extends RecyclerView.ViewHolder {

    /**
     * Create a new ViewHolder associated with a parent {@link android.view.View}.
     *
     * @param itemView View to pack
     */
    public SearchViewDataBinder(View itemView) {
        super(itemView);
    }

    /**
     * Packs the given {@link SearchEntry} into the associated parent view.
     *
     * @param searchEntry Data model to bind
     * @throws IllegalArgumentException Thrown if the data doesn't match the parent view.
     */
    public abstract void bind(SearchEntry searchEntry)
            throws IllegalArgumentException;

    /**
     * Subclasses call this before casting in bind, so a mismatched entry fails with a readable
     * message instead of a ClassCastException.
     */
    protected void checkSearchEntryTypeAndThrow(SearchEntry searchEntry,
            Class<? extends SearchEntry> typeAllowed) throws IllegalArgumentException {
        if (!typeAllowed.isInstance(searchEntry)) {
            throw new IllegalArgumentException("Tried to bind search entry of type "
                    + searchEntry.getClass().getSimpleName() + " to a "
                    + typeAllowed.getSimpleName());
        }
    }
}
