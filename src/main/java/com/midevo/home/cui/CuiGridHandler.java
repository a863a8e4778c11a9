/*
 * Stateless helper that builds the Grid geometry for each grid family from resources: row and
 * column counts plus cell width and height in pixels.
 */
package com.midevo.home.cui;

import android.content.Context;

import com.midevo.grid.Grid;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;

public final class CuiGridHandler {

    public static enum CuiGridType {
        GRID_MAIN_MENU, GRID_WIDGETS, GRID_APPS, GRID_SHORTCUTS, GRID_WALLPAPERS
    };

    /**
     * Reads the resources on every call and returns a new Grid each time; nothing is cached.
     */
    public static Grid getGrid(final CuiGridType gridType, final Context context) {
        final ResourceManager rm = HomeApplication.getResourceManager(context);

        final int rows;
        final int cols;
        final int cellWidth;
        final int cellHeight;

        // Apps and shortcuts share the app selector grid resources. The main menu values also
        // serve as the fallback for any type not listed.
        switch (gridType) {
            case GRID_APPS:
            case GRID_SHORTCUTS:
                // Counts come from integer resources and cell sizes from pixel-size dimension
                // resources, so each family's geometry can vary with the resource configuration.
                rows = rm.getInteger(R.integer.appselector_grid_rows);
                cols = rm.getInteger(R.integer.appselector_grid_columns);
                cellWidth = rm.getDimensionPixelSize(R.dimen.appselector_grid_width);
                cellHeight = rm.getDimensionPixelSize(R.dimen.appselector_grid_height);
                break;
            case GRID_WIDGETS:
                rows = rm.getInteger(R.integer.appselector_widget_grid_rows);
                cols = rm.getInteger(R.integer.appselector_widget_grid_columns);
                cellWidth = rm.getDimensionPixelSize(R.dimen.appselector_widget_grid_width);
                cellHeight = rm.getDimensionPixelSize(R.dimen.appselector_widget_grid_height);
                break;
            case GRID_WALLPAPERS:
                rows = rm.getInteger(R.integer.appselector_wallpaper_grid_rows);
                cols = rm.getInteger(R.integer.appselector_wallpaper_grid_columns);
                cellWidth = rm.getDimensionPixelSize(R.dimen.appselector_wallpaper_grid_width);
                cellHeight = rm.getDimensionPixelSize(R.dimen.appselector_wallpaper_grid_height);
                break;
            case GRID_MAIN_MENU:
            default:
                rows = rm.getInteger(R.integer.appselector_menu_grid_rows);
                cols = rm.getInteger(R.integer.appselector_menu_grid_columns);
                cellWidth = rm.getDimensionPixelSize(R.dimen.appselector_menu_grid_width);
                cellHeight = rm.getDimensionPixelSize(R.dimen.appselector_menu_grid_height);
                break;
        }

        return new Grid(rows, cols, cellWidth, cellHeight);
    }
}
