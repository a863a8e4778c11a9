/*
 * Immutable pair of an icon bitmap and a label bitmap that a bitmap loader hands to its listener;
 * the constructor accepts null for either.
 */
package com.midevo.home.cui;

import android.graphics.Bitmap;

public class BitmapLoaderItem {

    private final Bitmap mIconBitmap;

    private final Bitmap mLabelBitmap;

    public BitmapLoaderItem(final Bitmap iconBitmap, final Bitmap labelBitmap) {
        mIconBitmap = iconBitmap;
        mLabelBitmap = labelBitmap;
    }

    public Bitmap getIconBitmap() {
        return mIconBitmap;
    }

    public Bitmap getLabelBitmap() {
        return mLabelBitmap;
    }

}
