/*
 * Finds the first vacant spot of a given span inside a search rectangle, trying pages in the order
 * a PageIterator yields them. The constructor clamps the rectangle to the grid. getVacantLocation
 * then scans each page row by row from the rectangle's top-left. It returns the first position
 * that DesktopModel.isVacant accepts, or null.
 */
package com.midevo.home.desktop.search;

import com.midevo.grid.Grid;
import com.midevo.grid.GridRect;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.desktop.DesktopModel;

import java.util.List;

/**
 * Searches for a vacant location within a constrained search area.
 */
public class ConstrainedFirstVacantLocationSearcher {
    protected final List<Item> mItems;
    protected final int mSpanX;
    protected final int mSpanY;
    protected final PageIterator mPageIterator;
    protected final GridRect mSearchArea;

    /**
     * @param inSearchArea is changed by constructor to fit grid
     */
    public ConstrainedFirstVacantLocationSearcher(List<Item> inItems, int inSpanX, int inSpanY,
            PageIterator inPageIterator, GridRect inSearchArea, Grid grid) {
        mItems = inItems;
        mSpanX = inSpanX;
        mSpanY = inSpanY;
        mPageIterator = inPageIterator;
        // The caller's rectangle is stored and then clamped in place, so the caller sees the
        // adjusted values too.
        mSearchArea = inSearchArea;

        final int numCols = grid.getNumCols();
        mSearchArea.col = Math.max(mSearchArea.col, 0);
        // With 4 columns, col -1 colSpan 3 becomes col 0 colSpan 3, and col 5 colSpan 2 becomes
        // col 3 colSpan 1.
        mSearchArea.col = Math.min(mSearchArea.col, numCols - 1);
        mSearchArea.colSpan = Math.min(mSearchArea.colSpan, numCols - mSearchArea.col);

        final int numRows = grid.getNumRows();
        mSearchArea.row = Math.max(mSearchArea.row, 0);
        mSearchArea.row = Math.min(mSearchArea.row, numRows - 1);
        mSearchArea.rowSpan = Math.min(mSearchArea.rowSpan, numRows - mSearchArea.row);

    }

    /*
     * Finds first cell vacant on all pages
     */
    public ItemLocation getVacantLocation() {
        // The iterator is not reset here, so a second call continues from where the previous walk
        // stopped, and ends at once if that walk was exhausted.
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
        boolean pageFound = getFirstVacantLocation(mSpanX, mSpanY, page, mItems, locationCurrent);
        return pageFound ? locationCurrent : null;
    }

    private boolean getFirstVacantLocation(int spanX, int spanY, int page, List<Item> items,
            ItemLocation outItemLocation) {
        final int MIN_CELL_X = mSearchArea.col;
        final int MIN_CELL_Y = mSearchArea.row;
        final int MAX_CELL_X = mSearchArea.col + mSearchArea.colSpan - spanX;
        // If the span is larger than the search area, these maxima fall below the minima and no
        // position is tried.
        final int MAX_CELL_Y = mSearchArea.row + mSearchArea.rowSpan - spanY;

        for (int y = MIN_CELL_Y; y <= MAX_CELL_Y; y++) {
            for (int x = MIN_CELL_X; x <= MAX_CELL_X; x++) {

                outItemLocation.grid.col = x;
                outItemLocation.grid.row = y;
                outItemLocation.grid.colSpan = spanX;
                outItemLocation.grid.rowSpan = spanY;
                outItemLocation.page = page;
                // Every field is rewritten on each pass, so the location handed to isVacant
                // describes exactly the current candidate.
                outItemLocation.position = -1;

                if (DesktopModel.isVacant(outItemLocation, items)) {
                    return true;
                }
            }
        }
        return false;
    }
}
