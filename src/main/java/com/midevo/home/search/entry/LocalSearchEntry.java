/*
 * Carries one local search hit: the model item, the folder that contains it, a suggestion id, a
 * replaceable icon and a search priority. LocalSearchEntryViewDataBinder passes the id to the
 * click listener.
 */
package com.midevo.home.search.entry;

import android.graphics.drawable.Drawable;

import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;

/**
 * Wraps search items coming from the local model.
 */
public class LocalSearchEntry extends SearchEntry {

    private final FolderItem mFolderInWhichItemIsLocated;
    private final Item mItem;
    private Drawable mIconDrawable;
    private final int mId;
    /**
     * Holds Integer.MAX_VALUE until setSearchPriority is called.
     */
    private int mSearchPriority = Integer.MAX_VALUE;

    public LocalSearchEntry(int id, Item item, String label, Drawable iconDrawable,
            FolderItem folderInWhichItemIsLocated) {
        super(Type.LOCAL_SEARCH_RESULT, label);
        mId = id;
        mFolderInWhichItemIsLocated = folderInWhichItemIsLocated;
        mItem = item;
        mIconDrawable = iconDrawable;
    }

    public LocalSearchEntry(int id, Item item, FolderItem folderInWhichItemIsLocated) {
        // Leaves both label and icon null. They can be supplied later through setLabel and
        // setIcon.
        this(id, item, null, null, folderInWhichItemIsLocated);
    }

    public Item getModelItem() {
        return mItem;
    }

    public FolderItem getAssociatedFolderItem() {
        return mFolderInWhichItemIsLocated;
    }

    public int getSearchPriority() {
        return mSearchPriority;
    }

    public void setSearchPriority(int searchPriority) {
        mSearchPriority = searchPriority;
    }

    public int getSuggestionId() {
        return mId;
    }

    public void setIcon(Drawable iconDrawable) {
        mIconDrawable = iconDrawable;
    }

    public Drawable getIcon() {
        return mIconDrawable;
    }
}
