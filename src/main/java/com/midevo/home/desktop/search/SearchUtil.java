package com.midevo.home.desktop.search;

import com.midevo.grid.Grid;
import com.midevo.grid.GridRect;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import java.util.List;

/**
 * Provides helper functionality for searching.
 */
public final class SearchUtil {
    /**
     * Gets the last vacant location on specified page.
     *
     * @param requiredCellCountX The number of cells along the x axis that are required for the item.
     * @param requiredCellCountY The number of cells along the y axis that are required for the item.
     * @param items The items that make up the State.
     * @param pageId The id of the page that will be searched for vacant location.
     * @param grid The grid definition to be used.
     * @return An {@link ItemLocation} defining the item's location.
     */
    public static ItemLocation getLastVacantLocationOnPage(int requiredCellCountX,
            int requiredCellCountY, List<Item> items, int pageId, Grid grid) {
        // Searches only the given page, scanning backwards so the result is the last vacant
        // location rather than the first.
        return getVacantLocation(requiredCellCountX, requiredCellCountY, items, pageId,
                new int[] {pageId}, grid, false);
    }

    /**
     * Gets the first vacant location starting at <tt>startPageId</tt> given <tt>pageArray</tt>
     * containing the page Ids to search.
     *
     * @param requiredCellCountX The number of cells along the x axis that are required
     *            for the item.
     * @param requiredCellCountY The number of cells along the y axis that are required
     *            for the item.
     * @param items The items that make up the State.
     * @param startPageId The starting page id.
     * @param pageArray The array containing page ids to search.
     * @param grid The grid definition to be used.
     * @return An {@link ItemLocation} defining the item's location.
     */
    public static ItemLocation getFirstVacantLocation(int requiredCellCountX,
            int requiredCellCountY, List<Item> items, int startPageId, int[] pageArray, Grid grid) {
        // Passes searchForward as true, so each page is scanned from its start.
        return getVacantLocation(requiredCellCountX, requiredCellCountY, items, startPageId,
                pageArray, grid, true);
    }

    /**
     * Returns null when pageArray is empty or when the searcher finds no location.
     */
    private static ItemLocation getVacantLocation(int requiredCellCountX, int requiredCellCountY,
            List<Item> items, int startPageId, int[] pageArray, Grid grid, boolean searchForward) {
        ItemLocation location = null;
        if (pageArray.length != 0) {
            int startPageIndex = getPageStartIndex(startPageId, pageArray);
            // Pages are visited by distance from the start page rather than in array order; the
            // third argument is passed as -1.
            PageIterator pageIterator = new DistanceBasedPageIterator(startPageIndex,
                    pageArray, -1);
            LinearVacantLocationSearcher searcher = new LinearVacantLocationSearcher(grid,
                    items, requiredCellCountX, requiredCellCountY, pageIterator, searchForward);
            location = searcher.getVacantLocation();
        }
        return location;
    }

    /**
     * Gets the first vacant location starting at <tt>startPageId</tt> given <tt>pageArray</tt>
     * containing the page Ids to search within <tt>searchArea</tt>.
     *
     * @param requiredCellCountX The number of cells along the x axis that are required for the
     *            item.
     * @param requiredCellCountY The number of cells along the y axis that are required for the
     *            item.
     * @param items The items that make up the State.
     * @param startPageId The starting page Id.
     * @param pageArray The array containing IDs of pages to search.
     * @param searchArea The dedicated search area.
     * @param grid The grid definition to be used.
     * @return An {@link ItemLocation} defining the item's location.
     */
    public static ItemLocation getFirstVacantLocation(int requiredCellCountX,
            int requiredCellCountY, List<Item> items, int startPageId, int[] pageArray,
            GridRect searchArea, Grid grid) {
        ItemLocation location = null;
        if (pageArray.length != 0) {
            // If startPageId is not in pageArray, the search starts at index 0.
            int startPageIndex = getPageStartIndex(startPageId, pageArray);
            PageIterator pageIterator = new DistanceBasedPageIterator(startPageIndex,
                    pageArray, -1);
            // Unlike the linear search, only cells inside searchArea are considered.
            ConstrainedFirstVacantLocationSearcher searcher = new ConstrainedFirstVacantLocationSearcher(
                    items, requiredCellCountX, requiredCellCountY, pageIterator, searchArea, grid);
            location = searcher.getVacantLocation();
        }
        return location;
    }

    /**
     * Returns the index of the first match, so with a duplicate id the earlier position wins; an
     * absent id gives 0 rather than an error.
     */
    private static int getPageStartIndex(int startPageId, int[] pageArray) {
        int startPageIndex = 0;
        for (int i = 0; i < pageArray.length; i++) {
            if (pageArray[i] == startPageId) {
                startPageIndex = i;
                break;
            }
        }
        return startPageIndex;
    }
}
