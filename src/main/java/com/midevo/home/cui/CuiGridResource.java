package com.midevo.home.cui;

import android.graphics.Bitmap;

/**
 * An interface for a CUI grid resource
 */
public interface CuiGridResource {
    /**
     * Every value may be null, for example before the bitmaps have loaded.
     */
    Bitmap getLabelBitmap();

    String getLabel();

    Bitmap getIconBitmap();

    Bitmap getBitmap2();
}
