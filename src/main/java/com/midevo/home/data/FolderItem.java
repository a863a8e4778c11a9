package com.midevo.home.data;

import android.content.Intent;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * An item for folders.
 */
public class FolderItem extends Item {
    private String mName;
    private String mCustomId;
    private ArrayList<Item> mTemporaryItems;

    /**
     * Retrieves an Intent which points to the folder content (if known)
     * @return null, a folder intent should be constructed in the view if
     * that is supported.
     */
    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getPackageName() {
        // Folder items do not reference any particular package
        return "";
    }

    /**
     * Folder items are not associated with user handles
     */
    @Override
    public UserHandle getUser() {
        return null;
    }

    /**
     * Creates a FolderItem wrapper.
     * @param name the name of the folder (this may not be localized)
     * @param custId the optional customization id of this folder
     */
    public FolderItem(String name, String custId) {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        mName = name;
        mCustomId = custId;
    }

    /**
     * The copy keeps name, customization id, location and page view, so it still matches that
     * folder's content by id.
     */
    public FolderItem(FolderItem otherItem) {
        super(otherItem);
        mName = otherItem.mName;
        // A copied folder keeps the customization id of its source
        mCustomId = otherItem.mCustomId;
    }

    /**
     * Gets the name of the folder
     * @return the name of the folder.
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Gets the customization id of the folder
     * @return the customization id of the folder. May be null.
     */
    public String getCustId() {
        return mCustomId;
    }

    /**
     * Contains items that should be moved from the homescreen into this folder
     */
    public void addTemporaryItems(List<Item> items) {
        if (mTemporaryItems == null) {
            mTemporaryItems = new ArrayList<Item>();
        }
        // Items accumulate across calls; the list is created lazily, so getTemporaryItems returns
        // null until the first add.
        mTemporaryItems.addAll(items);
    }

    /**
     * Gets the items to move into this folder
     */
    public List<Item> getTemporaryItems() {
        return mTemporaryItems;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCustomId == null) ? 0 : mCustomId.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        // The page view name takes part in equality, so the same folder compares unequal after
        // setPageViewName changes it.
        result = prime * result + ((mPageViewName != null) ? mPageViewName.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FolderItem other = (FolderItem) obj;
        if (mCustomId == null) {
            if (other.mCustomId != null)
                return false;
        } else if (!mCustomId.equals(other.mCustomId))
            return false;
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        if (mPageViewName == null) {
            if (other.mPageViewName != null)
                return false;
        } else if (!mPageViewName.equals(other.mPageViewName))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        return sb.append(" [").append(mName)
                .append(':').append(mCustomId)
                .append(' ').append(getPageViewLocationString())
                .append(']').toString();
    }
}
