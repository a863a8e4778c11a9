package com.midevo.home.presenter.resource;

import android.graphics.Bitmap;

import com.midevo.home.model.ResourceItem;

/**
 * Shortcut specific implementation of {@link ResourceItem}.
 */
public class ShortcutResource implements ResourceItem {
    private final String mLabel;
    private final Bitmap mBitmap;
    private final boolean mIsDefault;
    /**
     * Not final: the badge is refreshed in place by updateResource.
     */
    private String mBadgeLabel;

    /**
     * Creates a new {@link ShortcutResource}.
     *
     * @param label String containing the label.
     * @param bitmap Bitmap containing the icon.
     * @param isDefault flag indicating if this represents the default resource.
     */
    public ShortcutResource(String label, Bitmap bitmap, boolean isDefault, String badgeLabel) {
        mLabel = label;
        mBitmap = bitmap;
        mIsDefault = isDefault;
        mBadgeLabel = badgeLabel;
    }

    /**
     * Gets the icon for this resource.
     *
     * @return Bitmap containing the icon.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Gets the label for this resource.
     *
     * @return String containing the label.
     */
    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }

    @Override
    public String getContentDescription() {
        return mLabel;
    }

    public void setBadgeLabel(String badgeLabel) {
        mBadgeLabel = badgeLabel;
    }

    public String getBadgeLabel() {
        return mBadgeLabel;
    }
}
