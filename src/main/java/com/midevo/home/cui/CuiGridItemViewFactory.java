/*
 * Chooses and builds the concrete CuiGridItemView subclass for one grid item, keyed first on the
 * grid type and, for wallpaper and widget grids, on the item's own type. The icon bitmap, label
 * bitmap and label text are pulled from the resource and handed unchanged to the chosen view's
 * constructor.
 */
package com.midevo.home.cui;

import android.graphics.Bitmap;

import com.midevo.flix.components.Scene;

public class CuiGridItemViewFactory {
    public static CuiGridItemView createGridItemView(Scene scene, CuiGridHandler.CuiGridType gridType, CuiGridItem item,
            CuiGridItemView.CuiGridItemEventListener gridItemEventListener, CuiGridResource resource) {
        // Stays null, and is returned as null, when the item is null, the grid type has no case,
        // or a wallpaper item is neither a leaf nor the more picker.
        CuiGridItemView newItem = null;

        // Only continue if there is an item to display
        if (item != null) {
            // Extract the data for this item
            Bitmap iconBitmap = null;
            Bitmap iconLabel = null;
            String label = null;
            // A null resource is allowed: the view is then built with a null icon, a null label
            // bitmap and null label text.
            if (resource != null) {
                iconBitmap = resource.getIconBitmap();
                iconLabel = resource.getLabelBitmap();
                label = resource.getLabel();
            }

            // Create the grid item
            switch (gridType) {
                case GRID_MAIN_MENU:
                    newItem = new MainMenuGridItemView(scene, gridItemEventListener, item, iconBitmap, label, iconLabel);
                    break;

                case GRID_WALLPAPERS:
                    CuiGridItem.CuiGridItemType itemTypeWallpapers = item.getGridItemType();

                    if (itemTypeWallpapers.equals(CuiGridItem.CuiGridItemType.ITEM_WALLPAPER_LEAF)) {
                        newItem = new WallpaperGridItemView(scene, gridItemEventListener, item, iconBitmap, label, iconLabel);
                    } else if (itemTypeWallpapers.equals(CuiGridItem.CuiGridItemType.ITEM_WALLPAPERS_MORE_PICKER)) {
                        newItem = new MoreGridItemView(scene, gridItemEventListener, item, iconBitmap, label, iconLabel);
                    }
                    break;

                case GRID_APPS:
                // Apps and shortcuts fall through to the same view class.
                case GRID_SHORTCUTS:
                    newItem = new AppShortcutGridItemView(scene, gridItemEventListener, item, iconBitmap, label, iconLabel);
                    break;

                case GRID_WIDGETS:
                    CuiGridItem.CuiGridItemType itemTypeWidgets = item.getGridItemType();

                    // Both group types get the more view; every other widget item type gets a
                    // widget view.
                    if (itemTypeWidgets.equals(CuiGridItem.CuiGridItemType.ITEM_WIDGETS_MORE_SHORTCUT_GROUP)
                            || itemTypeWidgets.equals(CuiGridItem.CuiGridItemType.ITEM_WIDGETS_MORE_APP_GROUP)) {
                        newItem = new MoreGridItemView(scene, gridItemEventListener, item, iconBitmap, label, iconLabel);
                    } else {
                        newItem = new WidgetGridItemView(scene, gridItemEventListener, item, iconBitmap, label, iconLabel);
                    }
                    break;

                default:
                    break;
            }

        }
        return newItem;
    }
}
