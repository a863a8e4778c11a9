/*
 * Item configuration record for a folder: a name, an optional category guarded by a flag, and the
 * list of items inside it. It passes a null user handle and intent to ItemConfigData. It replaces
 * the base validity rule, which needs an intent with a component, by its own rule: a location and
 * a name, plus a category when the flag is set.
 */
package com.midevo.home.configuration.parser;

import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import java.util.List;

public class FolderConfigData extends ItemConfigData {

    private final String mName;
    private final String mCategory;
    /**
     * Tells whether mCategory is required. When false, a null category is accepted.
     */
    private final boolean mIsCategorySet;
    private final List<Item> mFolderItems;

    public boolean isCategorySet() {
        return mIsCategorySet;
    }

    public FolderConfigData(final ItemLocation itemLocation, final String layer, final String name,
            final String category, final boolean isCategorySet, final List<Item> folderItems) {
        // Folders have no user handle or intent of their own, which is why isItemConfigDataValid
        // does not reuse the base intent check.
        super(itemLocation, layer, null, null);
        mName = name;
        mCategory = category;
        mIsCategorySet = isCategorySet;
        mFolderItems = folderItems;
    }

    @Override
    public boolean isItemConfigDataValid() {
        return getItemLocation() != null && isFolderDataValid();
    }

    private boolean isFolderDataValid() {
        final boolean isFolderDataValid;

        // With the flag set, both category and name are required. For example, name "Games" with a
        // null category fails when the flag is set and passes when it is clear.
        if (mIsCategorySet) {
            if (mCategory == null || mName == null) {
                isFolderDataValid = false;
            } else {
                isFolderDataValid = true;
            }
        } else {
            if (mName == null) {
                isFolderDataValid = false;
            } else {
                isFolderDataValid = true;
            }
        }
        return isFolderDataValid;
    }

    public String getName() {
        return mName;
    }

    public String getCategory() {
        return mCategory;
    }

    public List<Item> getFolderItems() {
        return mFolderItems;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = true;
        if (this != obj) {
            if (!(obj instanceof FolderConfigData)) {
                isEqual = false;
            } else if (!super.equals(obj)) {
                isEqual = false;
            } else {
                final FolderConfigData that = (FolderConfigData) obj;

                if (mIsCategorySet != that.mIsCategorySet) {
                    isEqual = false;
                } else if (mCategory != null ? !mCategory.equals(that.mCategory)
                        : that.mCategory != null) {
                    isEqual = false;
                } else if (!mFolderItems.equals(that.mFolderItems)) {
                    isEqual = false;
                } else if (!mName.equals(that.mName)) {
                    isEqual = false;
                }
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Has the same precondition as equals: mName and mFolderItems must be non-null. The list
        // hash depends on the elements and their order.
        result = 31 * result + mName.hashCode();
        result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
        result = 31 * result + (mIsCategorySet ? 1 : 0);
        result = 31 * result + mFolderItems.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "FolderConfigData{" +
                "mName='" + mName + '\'' +
                ", mCategory='" + mCategory + '\'' +
                ", mIsCategorySet=" + mIsCategorySet +
                ", mFolderItems=" + mFolderItems +
                "} " + super.toString();
    }
}
