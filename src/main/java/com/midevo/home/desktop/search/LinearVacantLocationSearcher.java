/*
 * Finds a vacant spot of a given span by trying pages in PageIterator order and scanning positions
 * row by row within each page. Forward mode returns the first vacant position from the top-left.
 * Backward mode walks from the bottom-right and returns the earliest position of the vacant run
 * that ends there. Vacancy is decided by DesktopModel.isVacant against the whole item list, and
 * null means no page gave a result.
 */
package com.midevo.home.desktop.search;

import com.midevo.grid.Grid;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.desktop.DesktopModel;

import java.util.List;

/**
 * Searches for a vacant location sequentially.
 */
public class LinearVacantLocationSearcher {
    protected final Grid mGrid;
    protected final List<Item> mItems;
    protected final int mSpanX;
    protected final int mSpanY;
    protected final PageIterator mPageIterator;
    protected final boolean mSearchForward;

    public LinearVacantLocationSearcher(Grid inGrid, List<Item> inItems, int inSpanX, int inSpanY,
            PageIterator inPageIterator, boolean searchForward) {
        mGrid = inGrid;
        mItems = inItems;
        mSpanX = inSpanX;
        mSpanY = inSpanY;
        mPageIterator = inPageIterator;
        mSearchForward = searchForward;
    }

    /*
     * Finds cell vacant on all pages sequentially either from top-left to bottom-right corner if
     * searchForward==true or from bottom-right to top-left corner otherwise.
     */
    public ItemLocation getVacantLocation() {
        // No reset happens here, so repeated calls continue the same page walk.
        while (mPageIterator.hasNext()) {
            int pageCurrent = mPageIterator.next();
            ItemLocation result = getVacantLocation(pageCurrent);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private ItemLocation getVacantLocation(int page) {
        ItemLocation locationCurrent = new ItemLocation(page, -1);
        boolean pageFound;
        if (mSearchForward) {
            pageFound = getFirstVacantLocation(mSpanX, mSpanY, page, mGrid, mItems,
                    locationCurrent);
        } else {
            pageFound = getLastVacantLocation(mSpanX, mSpanY, page, mGrid, mItems,
                    locationCurrent);
        }
        return pageFound ? locationCurrent : null;
    }

    private boolean getFirstVacantLocation(int spanX, int spanY, int page, Grid grid,
            List<Item> items, ItemLocation outItemLocation) {
        final int MAX_CELL_X = grid.getNumCols() - spanX;
        // If the span exceeds the grid, these limits are negative and the loops never run.
        final int MAX_CELL_Y = grid.getNumRows() - spanY;

        for (int y = 0; y <= MAX_CELL_Y; y++) {
            for (int x = 0; x <= MAX_CELL_X; x++) {

                outItemLocation.grid.col = x;
                outItemLocation.grid.row = y;
                outItemLocation.grid.colSpan = spanX;
                outItemLocation.grid.rowSpan = spanY;
                outItemLocation.page = page;
                outItemLocation.position = -1;

                if (DesktopModel.isVacant(outItemLocation, items)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean getLastVacantLocation(int spanX, int spanY, int page, Grid grid,
            List<Item> items, ItemLocation outItemLocation) {
        final int MAX_CELL_X = grid.getNumCols() - spanX;
        final int MAX_CELL_Y = grid.getNumRows() - spanY;
        // A separate probe is used so that outItemLocation keeps the last vacant position while
        // the scan moves on to an occupied one.
        ItemLocation tempLocation = new ItemLocation(page, MAX_CELL_X, MAX_CELL_Y, spanX, spanY);

        for (int y = MAX_CELL_Y; y >= 0; y--) {
            for (int x = MAX_CELL_X; x >= 0; x--) {

                tempLocation.grid.col = x;
                tempLocation.grid.row = y;

                if (!DesktopModel.isVacant(tempLocation, items)) {
                    // The first occupied position ends the scan, and the result is true only if at
                    // least one vacant position was recorded before it. Example on a 4x4 grid with
                    // a 1x1 span and one item at col 1 row 3: (3,3) and (2,3) are vacant and (1,3)
                    // is occupied, so the answer is col 2 row 3.
                    return x != MAX_CELL_X || y != MAX_CELL_Y;
                }

                // Overwritten at every vacant step, so it ends holding the vacant position reached
                // last in the backward walk.
                outItemLocation.set(page, -1, x, y, spanX, spanY);
            }
        }

        return false;
    }
}
