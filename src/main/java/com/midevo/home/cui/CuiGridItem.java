/*
 * Value object for one cell of a grid: its item type, its display resource, the underlying data
 * item, an optional ResolveInfo, and its row and column spans. Only the resource can be replaced
 * after construction; all other fields are final.
 */
package com.midevo.home.cui;

import android.content.pm.ResolveInfo;

import com.midevo.home.data.Item;

public class CuiGridItem {

    /**
     * The type decides which grid family and which view an item gets; CuiGridAdapter maps the
     * menu, widget, app, shortcut and wallpaper types to their grids.
     */
    public static enum CuiGridItemType {
        // Main menu
        ITEM_MAIN_MENU_WIDGETS_AND_APPS,
        ITEM_MAIN_MENU_WALLPAPERS,
        ITEM_MAIN_MENU_THEMES,
        ITEM_MAIN_MENU_SETTINGS,
        // Widget
        ITEM_WIDGETS_GROUP,
        ITEM_WIDGET_LEAF,
        ITEM_WIDGETS_MORE_SHORTCUT_GROUP,
        ITEM_WIDGETS_MORE_APP_GROUP,
        // App
        ITEM_APP_LEAF,
        // Shortcut
        ITEM_SHORTCUT_LEAF,
        // Wallpaper
        ITEM_WALLPAPERS_MORE_PICKER,
        ITEM_WALLPAPER_LEAF
    }

    private final CuiGridItemType mGridItemType;

    private CuiGridResource mResource;

    private final Item mItem;

    private final ResolveInfo mResolveInfo;

    private final int mRowSpan;

    private final int mColSpan;

    public CuiGridItem(final CuiGridItemType gridItemType, final CuiGridResource resource,
            final Item item, final int rowSpan, final int colSpan) {
        // Items built without a ResolveInfo store null, so callers of getResolveInfo must handle
        // null.
        this(gridItemType, resource, item, null, rowSpan, colSpan);
    }

    public CuiGridItem(final CuiGridItemType gridItemType, final CuiGridResource resource,
            final Item item, final ResolveInfo resolveInfo, final int rowSpan, final int colSpan) {
        mGridItemType = gridItemType;
        mResource = resource;
        mItem = item;
        mResolveInfo = resolveInfo;
        mRowSpan = rowSpan;
        mColSpan = colSpan;
    }

    public CuiGridItemType getGridItemType() {
        return mGridItemType;
    }

    public CuiGridResource getResource() {
        return mResource;
    }

    /**
     * Replaces the display resource without creating a new item, so anything holding this item
     * sees the new resource.
     */
    public void setResource(final CuiGridResource resource) {
        mResource = resource;
    }

    public Item getItem() {
        return mItem;
    }

    public ResolveInfo getResolveInfo() {
        return mResolveInfo;
    }

    public int getRowSpan() {
        return mRowSpan;
    }

    public int getColSpan() {
        return mColSpan;
    }
}
