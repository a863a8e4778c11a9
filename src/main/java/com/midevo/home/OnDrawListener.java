package com.midevo.home;

import android.graphics.Canvas;

/**
 * Implementations get the canvas before the owner's own drawing starts.
 */
public interface OnDrawListener {
    /**
     * Called when draw starts.
     *
     * @param canvas The canvas to draw on.
     */
    public void onDrawStart(Canvas canvas);
}
