/*
 * Plain holder that returns the label bitmap, label text, icon bitmap and second bitmap exactly as
 * they were passed to the constructor.
 */
package com.midevo.home.cui;

import android.graphics.Bitmap;

/**
 * A label and icon resource implementation for the CUI grid
 */
public class CuiGridLabelAndIconResource implements CuiGridResource {
    private final Bitmap mLabelBitmap;
    private final String mLabel;
    private final Bitmap mIconBitmap;
    private Bitmap mBitmap2;

    /**
     * Any argument may be null; the shortcut model first creates one with only the label text, and
     * the bitmaps arrive later in a new instance.
     */
    public CuiGridLabelAndIconResource(Bitmap labelBitmap, String label, Bitmap iconBitmap, Bitmap bitmap2) {
        mLabelBitmap = labelBitmap;
        mLabel = label;
        mIconBitmap = iconBitmap;
        mBitmap2 = bitmap2;
    }

    @Override
    public Bitmap getLabelBitmap() {
        return mLabelBitmap;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public Bitmap getIconBitmap() {
        return mIconBitmap;
    }

    @Override
    public Bitmap getBitmap2() {
        return mBitmap2;
    }
}
