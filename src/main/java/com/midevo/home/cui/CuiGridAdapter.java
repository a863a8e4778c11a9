/*
 * Adapter that turns positions in a grid model into item views for the grid view base class. It
 * reads the counts, cell sizes, items and resources at each position from the model, picks the
 * grid family from each item's type, and has the view factory build the view. A listener
 * registered on the model at construction turns a full model load into a content refresh, and a
 * change to a single item into a view refresh at that index.
 */
package com.midevo.home.cui;

import com.midevo.flix.components.Scene;

public class CuiGridAdapter extends CuiGridViewBaseAdapter {

    private final Scene mScene;

    private final CuiGridModel mModel;

    private CuiGridItemView.CuiGridItemEventListener mCuiGridItemEventListener;

    public CuiGridAdapter(final Scene scene, final CuiGridModel model,
            final CuiGridItemView.CuiGridItemEventListener listener) {
        mScene = scene;
        mModel = model;
        mCuiGridItemEventListener = listener;
        final CuiGridModel.CuiGridModelListener onModelListener = createOnModelListener();
        mModel.addModelListener(onModelListener);
    }

    private CuiGridModel.CuiGridModelListener createOnModelListener() {

        return new CuiGridModel.CuiGridModelListener() {

            @Override
            public void onModelLoaded() {
                notifyContentChanged();
            }

            @Override
            public void onModelItemChanged(final int adapterIndex) {
                notifyViewChanged(adapterIndex);
            }

        };
    }

    public int getNumberOfRows() {
        return mModel.getNumberOfRows();
    }

    public int getNumberOfColumns() {
        return mModel.getNumberOfColumns();
    }

    public int getCellWidth() {
        return mModel.getCellWidth();
    }

    public int getCellHeight() {
        return mModel.getCellHeight();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCuiGridItemEventListener = null;
    }

    /**
     * Returns null until the model is loaded, for positions outside 0 to getCount() - 1, and for
     * any type the switch does not map.
     */
    public CuiGridItemView getItemView(final int position) {

        CuiGridItemView itemView = null;

        if (mModel.isLoaded() && position >= 0 && position < getCount()) {

            final CuiGridResource resource = mModel.getResource(position);
            final CuiGridItem.CuiGridItemType gridItemType = getGridItemType(position);
            final CuiGridItem gridItem = mModel.getGridItem(position);
            CuiGridHandler.CuiGridType gridType = null;

            // Maps item type to grid family: menu entries go to the main menu grid, app and
            // shortcut leaves both go to the apps grid, wallpaper entries go to wallpapers, and
            // all widget entries go to widgets.
            switch (gridItemType) {
                case ITEM_MAIN_MENU_WIDGETS_AND_APPS:
                case ITEM_MAIN_MENU_WALLPAPERS:
                case ITEM_MAIN_MENU_THEMES:
                case ITEM_MAIN_MENU_SETTINGS:
                    gridType = CuiGridHandler.CuiGridType.GRID_MAIN_MENU;
                    break;
                case ITEM_APP_LEAF:
                case ITEM_SHORTCUT_LEAF:
                    gridType = CuiGridHandler.CuiGridType.GRID_APPS;
                    break;
                case ITEM_WALLPAPER_LEAF:
                case ITEM_WALLPAPERS_MORE_PICKER:
                    gridType = CuiGridHandler.CuiGridType.GRID_WALLPAPERS;
                    break;
                case ITEM_WIDGET_LEAF:
                case ITEM_WIDGETS_MORE_APP_GROUP:
                case ITEM_WIDGETS_MORE_SHORTCUT_GROUP:
                case ITEM_WIDGETS_GROUP:
                    gridType = CuiGridHandler.CuiGridType.GRID_WIDGETS;
                    break;
                default:
                    break;
            }

            if (gridType != null) {
                itemView = CuiGridItemViewFactory.createGridItemView(mScene, gridType, gridItem, mCuiGridItemEventListener,
                        resource);
            }
        }

        return itemView;
    }

    /**
     * Refreshes the icon, label bitmap and label text of an existing view in place. Unlike
     * getItemView, it does not check that the model is loaded; positions out of range, or
     * positions without a resource, leave the view unchanged.
     */
    public void updateItemView(final CuiGridItemView view, final int position) {

        if (position >= 0 && position < getCount()) {

            final CuiGridResource resource = mModel.getResource(position);

            if (resource != null) {
                view.setIcon(resource.getIconBitmap());
                view.setLabel(resource.getLabelBitmap(), resource.getLabel());
            }
        }
    }

    public int getCount() {
        return mModel.getGridItemCount();
    }

    public CuiGridItem.CuiGridItemType getGridItemType(final int position) {
        return mModel.getGridItemType(position);
    }
}
