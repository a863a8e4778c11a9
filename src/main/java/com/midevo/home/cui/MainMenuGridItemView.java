/*
 * A grid cell for the four main-menu entries. It centres the icon with the label positioned
 * against it, and gives the view a fixed resource id chosen by item type. Any other type throws
 * IllegalArgumentException during construction.
 */
package com.midevo.home.cui;

import android.graphics.Bitmap;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;
import com.midevo.home.R;

public class MainMenuGridItemView extends CuiGridItemView {

    public MainMenuGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem cuiGridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, cuiGridItem, icon, label, labelBitmap);
        // Calls the private overload, which maps the item type to an id; it throws if the type is
        // not a main-menu type.
        setId(cuiGridItem.getGridItemType());
    }

    @Override
    public void onLayout(int width, int height) {
        // The icon is placed first, because the label is positioned relative to it.
        Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mLabelView, 0.5f, 0.0f, mIconView, 0.5f, 1, 0);
        // Positions the icon and label together within this view after their positions relative to
        // each other are set.
        Layouter.placeDescendants(0.5f, 0.5f, this, 0.5f, 0.5f);
    }

    @Override
    public void onRelease() {
    }

    /**
     * Overloads the inherited int setId, so each supported type ends with exactly one id assigned.
     */
    private void setId(CuiGridItem.CuiGridItemType itemType) {
        switch (itemType) {
            case ITEM_MAIN_MENU_WIDGETS_AND_APPS:
                setId(R.id.cui_main_menu_widgets_and_apps);
                break;
            case ITEM_MAIN_MENU_WALLPAPERS:
                setId(R.id.cui_main_menu_wallpapers);
                break;
            case ITEM_MAIN_MENU_THEMES:
                setId(R.id.cui_main_menu_themes);
                break;
            case ITEM_MAIN_MENU_SETTINGS:
                setId(R.id.cui_main_menu_settings);
                break;
            default:
                throw new IllegalArgumentException("Only main menu types are supported");
        }
    }
}
