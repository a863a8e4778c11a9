/*
 * Finds vacant grid areas of one fixed span among a list of items, in two ways.
 * getClosestVacantLocation walks pages in the order the PageIterator gives. On the first page with
 * any vacant area, it picks the top-left cell that the grid's distance measure puts nearest the
 * requested cell. getVacantLocationLinearSearch works on one page only: it marks the cells covered
 * by that page's items in a column-by-row occupancy map, then scans cell indices forward and
 * backward from the old drop location. Both write their answer into a caller-supplied ItemLocation
 * and return whether one was found.
 */
package com.midevo.home.desktop.search;

import com.midevo.grid.Grid;
import com.midevo.grid.GridRect;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.itemorganizer.ItemOverlap;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Searches for the closest neighbouring vacant area that satisfies the given parameters
 * (span and location).
 */
public class ClosestVacantAreaSearcher {
    private final Grid mGrid;
    private final List<Item> mItems;
    private final int mSpanX;
    private final int mSpanY;
    private final PageIterator mPageIterator;

    public ClosestVacantAreaSearcher(Grid inGrid, List<Item> inItems, int inSpanX, int inSpanY,
            PageIterator inPageIterator) {
        mGrid = inGrid;
        mItems = inItems;
        mSpanX = inSpanX;
        mSpanY = inSpanY;
        mPageIterator = inPageIterator;
    }

    public int getItemCount() {
        return mItems.size();
    }

    public boolean searchPage(int page) {
        // Only reports whether the page is in the iterator's page list; nothing is searched here.
        return mPageIterator.searchPage(page);
    }

    /*
     * Finds closest cell vacant on all pages
     */
    public boolean getClosestVacantLocation(int cellX, int cellY, ItemLocation outItemLocation) {
        mPageIterator.reset();
        // Cleared first, because pages without a vacancy never write to it, so a failed search
        // leaves these zeros rather than stale values.
        outItemLocation.set(0, 0, 0, 0, 0, 0);
        boolean pageIsFound = false;
        // Stops at the first page that has any vacant area, so a nearer spot on a later page is
        // never considered.
        while (mPageIterator.hasNext() && pageIsFound == false) {
            int pageCurrent = mPageIterator.next();
            pageIsFound = calculateNearestLocation(cellX, cellY, mGrid, pageCurrent, mSpanX,
                    mSpanY, outItemLocation);
        }
        return pageIsFound;
    }

    /*
     * Can be used when we need to find at least some vacant space near the initial position.
     * Not necessarily the closest.
     */
    public boolean getVacantLocationLinearSearch(ItemLocation oldDropLocation,
            ItemLocation inoutLocation, int overlap) {

        // Base: initialise the initial parametres + objects
        final int numberOfCells = mGrid.getNumCols() * mGrid.getNumRows();
        // The map is indexed [col][row], matching the gridMap[x][y] reads in isLocationFree.
        final int[] dimensions = {mGrid.getNumCols(), mGrid.getNumRows()};
        boolean[][] gridMap = (boolean[][]) Array.newInstance(boolean.class, dimensions);
        int pageCurrent = oldDropLocation.page;
        for (Item item : mItems) {
            // Only items on the old drop page are marked; items on every other page are ignored.
            if (item.getLocation().page == pageCurrent) {
                setLocationAsOccupied(gridMap, item.getLocation().grid);
            }
        }
        GridRect tempGridRect = new GridRect();
        // Keeps the old drop span. isLocationFree overwrites only col and row, so after the scans
        // this rectangle holds the last tested position.
        tempGridRect.set(oldDropLocation.grid);

        // Try direct access on the old drop location and old drop location - 1
        int initialIndex = locationToIndex(tempGridRect);
        boolean isLocationFound = isLocationFree(gridMap, tempGridRect, initialIndex);
        // With a left overlap, the cell just before the drop index is tried next, before any wider
        // scan.
        if (!isLocationFound && initialIndex > 0 && ItemOverlap.isLeft(overlap)) {
            isLocationFound = isLocationFree(gridMap, tempGridRect, initialIndex - 1);
        }

        // Search right
        int index;
        // The forward scan restarts at the initial index and runs to the last cell. The index
        // increment after a hit does not matter, because the found position is already stored in
        // tempGridRect.
        for (index = initialIndex; !isLocationFound && index < numberOfCells; index++) {
            isLocationFound = isLocationFree(gridMap, tempGridRect, index);
        }

        // Search left
        for (index = initialIndex; !isLocationFound && index >= 0; index--) {
            // Runs only when nothing was found forward, moving back from the initial index toward
            // cell 0.
            isLocationFound = isLocationFree(gridMap, tempGridRect, index);
        }

        // If search area is found, update pass-by location
        if (isLocationFound) {
            // Starts from the old drop location, then replaces its grid rectangle with the found
            // position.
            inoutLocation.set(oldDropLocation);
            inoutLocation.grid.set(tempGridRect);
        }

        return isLocationFound;
    }

    private int locationToIndex(GridRect location) {
        // Row-major index: with 4 columns, row 1 col 2 gives 1 * 4 + 2 = 6, and indexToCol and
        // indexToRow turn 6 back into col 2, row 1.
        return location.row * mGrid.getNumCols() + location.col;
    }

    private int indexToCol(int index) {
        return index % mGrid.getNumCols();
    }

    private int indexToRow(int index) {
        return index / mGrid.getNumCols();
    }

    private boolean isLocationFree(boolean[][] gridMap, GridRect pPosition, int index) {
        // Moves the caller's rectangle to the tested cell, a side effect the linear search relies
        // on to report its result.
        pPosition.col = indexToCol(index);
        pPosition.row = indexToRow(index);
        // Rejects positions where the span would cross the right or bottom edge. With 4 columns,
        // colSpan 2 at index 3 gives col 3, and 3 + 2 > 4.
        boolean spaceIsFree = pPosition.col + pPosition.colSpan <= mGrid.getNumCols()
                && pPosition.row + pPosition.rowSpan <= mGrid.getNumRows();
        //@formatter:off
        for (int x = pPosition.col;
                spaceIsFree
                && x < pPosition.col + pPosition.colSpan
                && pPosition.col + pPosition.colSpan <= mGrid.getNumCols();
                x++) {
            for (int y = pPosition.row;
                    spaceIsFree
                    && y < pPosition.row + pPosition.rowSpan
                    && pPosition.row + pPosition.rowSpan <= mGrid.getNumRows();
                    y++){
                // A single occupied cell under the span makes the position unusable.
                if (gridMap[x][y] == true) {
                    spaceIsFree = false;
                }
            }
        }
        //@formatter:on
        return spaceIsFree;
    }

    private void setLocationAsOccupied(boolean[][] gridMap, GridRect loc) {
        // Stops at the grid edge, so items reaching past it do not index outside the map.
        for (int cellX = loc.col; cellX < loc.col + loc.colSpan && cellX < mGrid.getNumCols(); cellX++) {
            for (int cellY = loc.row; cellY < loc.row + loc.rowSpan && cellY < mGrid.getNumRows(); cellY++) {
                gridMap[cellX][cellY] = true;
            }
        }
    }

    private boolean calculateNearestLocation(int cellX, int cellY, Grid grid, int page,
            int spanX, int spanY, ItemLocation outItemLocation) {

        // Base: set up initial parameters + objects
        final int MAX_CELL_X = grid.getNumCols() - spanX;
        // Last top-left row that still fits the span. If the span exceeds the grid, these limits
        // go negative, no position is tested and the method returns false.
        final int MAX_CELL_Y = grid.getNumRows() - spanY;
        ItemLocation emptyLocation = null;
        boolean vacantLocationFound = false;
        int bestTotalValue = Integer.MAX_VALUE;

        // Search
        for (int y = 0; y <= MAX_CELL_Y; y++) {
            for (int x = 0; x <= MAX_CELL_X; x++) {
                boolean vacant = true;
                if (emptyLocation == null) {
                    // first time through just create the objects and populate the values
                    emptyLocation = new ItemLocation(page, x, y, spanX, spanY);
                } else {
                    // we're not creating here so update, as much the same as creating but this is
                    // for speed consistent with the next bits (subsequent times through)
                    emptyLocation.grid.col = x;
                    emptyLocation.grid.row = y;
                    emptyLocation.grid.colSpan = spanX;
                    emptyLocation.grid.rowSpan = spanY;
                    emptyLocation.page = page;
                }
                for (Item item : mItems) {
                    // An overlap with any item in the list rules the position out.
                    if (item.getLocation().overlaps(emptyLocation)) {
                        vacant = false;
                        break;
                    }
                }
                if (vacant) {
                    int tempTotalValue = grid.calculateDistance(cellX, cellY, emptyLocation.grid.col, emptyLocation.grid.row, emptyLocation.grid.colSpan, emptyLocation.grid.rowSpan);
                    // The strict comparison keeps the earliest position in row-major order when
                    // distances tie.
                    if (bestTotalValue > tempTotalValue) {
                        bestTotalValue = tempTotalValue;
                        outItemLocation.set(emptyLocation);
                        vacantLocationFound = true;
                    }
                }
            }
        }

        return vacantLocationFound;
    }
}
