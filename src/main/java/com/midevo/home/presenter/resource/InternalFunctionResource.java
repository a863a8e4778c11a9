package com.midevo.home.presenter.resource;

import android.graphics.Bitmap;

import com.midevo.home.model.ResourceItem;

/**
 * Internal function specific implementation of {@link ResourceItem}.
 */
public class InternalFunctionResource implements ResourceItem {
    /**
     * All fields are final; an instance never changes after it is built.
     */
    private final String mLabel;
    private final Bitmap mBitmap;
    private final boolean mIsDefault;

    /**
     * Creates a new {@link InternalFunctionResource}.
     *
     * @param label String containing the label.
     * @param bitmap Bitmap containing the icon.
     * @param isDefault flag indicating if this represents the default resource.
     */
    public InternalFunctionResource(String label, Bitmap bitmap, boolean isDefault) {
        mLabel = label;
        mBitmap = bitmap;
        mIsDefault = isDefault;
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

    /**
     * True when the loader fell back to a generic icon or placeholder.
     */
    @Override
    public boolean isDefault() {
        return mIsDefault;
    }

    /**
     * The label also serves as the accessibility description.
     */
    @Override
    public String getContentDescription() {
        return mLabel;
    }
}
