/*
 * A grid cell for the "more" entries under widgets and wallpapers. It puts the icon near the
 * bottom-right corner with the label centred over the cell, and gives the view a fixed resource id
 * by item type. Any other type throws IllegalArgumentException during construction.
 */
package com.midevo.home.cui;

import android.graphics.Bitmap;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;
import com.midevo.home.R;

public class MoreGridItemView extends CuiGridItemView {

    public MoreGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem cuiGridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, cuiGridItem, icon, label, labelBitmap);
        setId(cuiGridItem.getGridItemType());
    }

    @Override
    protected void onLayout(int width, int height) {
        // The icon's bottom-right corner is placed at 95% of the cell's width and height, which
        // leaves a 5% inset.
        Layouter.place(mIconView, 1.0f, 1.0f, this, 0.95f, 0.95f);
        Layouter.place(mLabelView, 0.5f, 0.5f, this, 0.5f, 0.5f);
    }

    @Override
    public void onRelease() {
    }

    /**
     * Overloads the inherited int setId and accepts only the three "more" types; anything else
     * throws.
     */
    private void setId(CuiGridItem.CuiGridItemType itemType) {
        switch (itemType) {
            case ITEM_WIDGETS_MORE_APP_GROUP:
                setId(R.id.cui_widgets_more_app_group);
                break;
            case ITEM_WIDGETS_MORE_SHORTCUT_GROUP:
                setId(R.id.cui_widgets_more_shortcut_group);
                break;
            case ITEM_WALLPAPERS_MORE_PICKER:
                setId(R.id.cui_wallpapers_more_picker);
                break;
            default:
                throw new IllegalArgumentException("Only more menu types are supported");
        }
    }
}
