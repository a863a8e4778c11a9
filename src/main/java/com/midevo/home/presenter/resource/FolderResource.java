/*
 * Describes a folder for display: label, formatted content description, badge, the items it
 * contains and an icon. The first constructor makes a placeholder with a given bitmap and no
 * items. The second stores per-item bitmaps and starts from a copy of the default folder
 * background. getBitmap composes the real icon lazily on its first call.
 */
package com.midevo.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.util.FolderIconUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This folder resource contains information about a folder.
 */
public class FolderResource implements ResourceItem {

    private final String mLabel;
    private final String mContentDescription;
    private final boolean mIsDefaultResource;
    private Bitmap mBitmap;
    /**
     * Needed only until getBitmap composes the icon; it is then set to null.
     */
    private List<Bitmap> mFolderItemBitmaps;
    private final FolderIconUtils mFolderIconUtils;
    /**
     * Always non-null. Holds this resource's own list instead of the caller's.
     */
    private final List<Item> mFolderItems;
    private String mBadgeLabel = null;
    private boolean mHasGeneratedIcon = false;
    private final UserSettings mUserSettings;

    public FolderResource(Context context, String label, Bitmap defaultBitmap,
            UserSettings userSettings) {
        // The default folder resource contains no items, only placeholder info
        mFolderItems = new ArrayList<Item>();
        mLabel = label;
        mUserSettings = userSettings;
        // The label is inserted into the folder content-description string resource.
        mContentDescription = String.format(context.getString(
                R.string.folder_create_content_description), label);
        mBitmap = defaultBitmap;
        mIsDefaultResource = true;
        mFolderIconUtils = FolderIconUtils.getInstance(context, userSettings);
    }

    public FolderResource(Context context, String label, List<Bitmap> folderItemBitmaps,
            List<Item> folderItems, String badge, UserSettings userSettings) {
        // The caller's items are added to a new list, so a null folderItems just leaves it empty.
        mFolderItems = new ArrayList<Item>();
        mLabel = label;
        mUserSettings = userSettings;
        mContentDescription = String.format(context.getString(
                R.string.folder_create_content_description), label);
        mBadgeLabel = badge;
        mFolderItemBitmaps = folderItemBitmaps;
        mFolderIconUtils = FolderIconUtils.getInstance(context, userSettings);
        if (folderItems != null) {
            mFolderItems.addAll(folderItems);
        }
        // Starting image, kept as the icon if icon generation returns null.
        mBitmap = mFolderIconUtils.getDefaultFolderBackgroundCopy();
        mIsDefaultResource = false;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getContentDescription() {
        return mContentDescription;
    }

    public String getBadge() {
        return mBadgeLabel;
    }

    public void setBadge(String badgeLabel) {
        mBadgeLabel = badgeLabel;
    }

    public Bitmap getBitmap() {
        // Runs the generation once. After the first call the flag is set and the item bitmaps are
        // released, so a null result is not retried and later calls return the cached bitmap.
        if (!mHasGeneratedIcon && mFolderItemBitmaps != null) {
            // Only update if the bitmaps were properly generated.
            Bitmap bitmap = mFolderIconUtils.generateFolderIcon(mUserSettings, mFolderItemBitmaps);
            if (bitmap != null) {
                mBitmap = bitmap;
            }
            // Bitmaps do not have to be generated again.
            mHasGeneratedIcon = true;
            // The necessary data is no longer needed.
            mFolderItemBitmaps = null;
        }
        return mBitmap;
    }

    public List<Item> getFolderItems() {
        // Returns the internal list itself, so callers that modify it change this resource.
        return mFolderItems;
    }

    @Override
    public boolean isDefault() {
        return mIsDefaultResource;
    }
}
