/*
 * Value holder that ActivityResourceLoader fills with an activity's label, content description,
 * icon bitmap, badge text and default flag. After construction only the badge can change, through
 * setBadge.
 */
package com.midevo.home.presenter.resource;

import android.graphics.Bitmap;

import com.midevo.home.model.ResourceItem;

/**
 * This activity resource contains all sorts of information about the application represented by
 * this particular activity such as a icon.
 */
public class ActivityResource implements ResourceItem {
    private final String mLabel;
    private final String mContentDescription;
    private final Bitmap mBitmap;
    /**
     * Not final because ActivityResourceLoader.updateResource replaces the badge on an existing
     * resource instead of building a new one.
     */
    private String mBadgeLabel;
    /**
     * True when the bitmap came from the loader, either the default app icon or the loading
     * indicator, rather than an icon loaded for this activity.
     */
    private final boolean mIsDefault;

    public ActivityResource(String label, String contentDescription, Bitmap bitmap, String badge,
            boolean isDefault) {
        mLabel = label;
        mContentDescription = contentDescription;
        mBitmap = bitmap;
        mBadgeLabel = badge;
        mIsDefault = isDefault;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getContentDescription() {
        return mContentDescription;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getBadgeLabel() {
        return mBadgeLabel;
    }

    public void setBadge(String badgeLabel) {
        mBadgeLabel = badgeLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }

}
