/*
 * Grid cell view for app and shortcut entries in the app selector, stacking the icon above its
 * label and enabling long press on its button.
 */
package com.midevo.home.cui;

import android.graphics.Bitmap;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;
import com.midevo.home.R;

public class AppShortcutGridItemView extends CuiGridItemView {

    public AppShortcutGridItemView(Scene scene, CuiGridItemEventListener cuiGridItemEventListener, CuiGridItem cuiGridItem,
            Bitmap iconBitmap, String label, Bitmap labelBitmap) {
        super(scene, cuiGridItemEventListener, cuiGridItem, iconBitmap, label, labelBitmap);

        final CuiGridItem.CuiGridItemType type = cuiGridItem.getGridItemType();
        // App leaves get the widget-app button id; every other item type gets the shortcut button
        // id.
        setId(type.equals(CuiGridItem.CuiGridItemType.ITEM_APP_LEAF) //
                ? R.id.appselector_widget_app_button //
                : R.id.appselector_shortcut_button);

        mButton.setLongPressEnabled(true);
    }

    @Override
    protected void onLayout(final int width, final int height) {
        final float iconAndLabelTotalY = mIconView.getHeight() + mLabelView.getHeight();
        if (iconAndLabelTotalY > 0) {
            // The y anchor is the middle of the icon-plus-label stack, measured in icon heights:
            // an icon of 40 px and a label of 20 px give 60 / 80 = 0.75. Layout is skipped when
            // both heights are zero.
            Layouter.place(mIconView, 0.5f, iconAndLabelTotalY / (2 * mIconView.getHeight()), this, 0.5f, 0.5f);
            Layouter.place(mLabelView, 0.5f, 0, mIconView, 0.5f, 1f);
        }
    }

    @Override
    public void onRelease() {
        // Override to clean up.
    }
}
