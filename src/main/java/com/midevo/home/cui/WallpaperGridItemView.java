/*
 * A grid cell for a wallpaper that stretches the icon over the whole cell and hides the label; no
 * view id is assigned.
 */
package com.midevo.home.cui;

import android.graphics.Bitmap;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;

public class WallpaperGridItemView extends CuiGridItemView {

    public WallpaperGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem cuiGridItem, Bitmap icon, String label, Bitmap labelBitmap) {

        super(scene, gridItemEventListener, cuiGridItem, icon, label, labelBitmap);
    }

    @Override
    protected void onLayout(int width, int height) {
        // The icon is resized to the full cell on each layout, so the wallpaper bitmap fills the
        // cell regardless of its own size.
        mIconView.setSize(width, height);
        Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        mLabelView.setVisible(false);
    }

    @Override
    public void onRelease() {
    }
}
