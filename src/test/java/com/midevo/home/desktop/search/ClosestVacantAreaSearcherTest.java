package com.midevo.home.desktop.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midevo.grid.Grid;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The vacant-cell search a drop on the desktop rests on (4x3 grid of 100 px cells). */
public class ClosestVacantAreaSearcherTest {

    /**
     * 3 rows by 4 columns, as occupy(0, 0, 0, 4, 3) filling all of page 0 shows.
     */
    private final Grid mGrid = new Grid(3, 4, 100, 100);
    private final List<Item> mItems = new ArrayList<Item>();

    /**
     * Adds an occupant at page, column, row with the given column and row spans.
     */
    private void occupy(int page, int col, int row, int colSpan, int rowSpan) {
        // Any item serves as an occupant; a folder needs no installed app.
        Item item = new FolderItem("f", null);
        item.setLocation(new ItemLocation(page, col, row, colSpan, rowSpan));
        mItems.add(item);
    }

    private ClosestVacantAreaSearcher searcher(int spanX, int spanY, int... pages) {
        return new ClosestVacantAreaSearcher(mGrid, mItems, spanX, spanY,
                new DistanceBasedPageIterator(0, pages, 1));
    }

    @Test
    public void closestAreaFitsTheSpanAndSkipsFullPages() {
        // Page 0 is full; on page 1 the middle two columns of row 1 are taken.
        occupy(0, 0, 0, 4, 3);
        occupy(1, 1, 1, 2, 1);
        ItemLocation found = new ItemLocation(0, -1);
        // A 2x1 area asked for at the centre of the taken cells (200, 150).
        assertTrue(searcher(2, 1, 0, 1).getClosestVacantLocation(200, 150, found));
        // Row 0 and row 2 are each 100 px from y 150. Of the two, row 0 wins, above the taken pair
        // at columns 1 and 2.
        assertEquals(new ItemLocation(1, 1, 0, 2, 1).toString(), found.toString());

        // A 2x2 area fits nowhere on page 1 (only columns 0 and 3 are free in row 1).
        assertFalse(searcher(2, 2, 1).getClosestVacantLocation(200, 150, found));
    }

    @Test
    public void linearSearchTriesTheLeftCellThenScansForwardThenBack() {
        occupy(0, 1, 0, 1, 1);
        occupy(0, 3, 2, 1, 1);
        ItemLocation found = new ItemLocation(0, -1);
        // Dropped on the taken cell (1,0), overlapping its left side: the cell left of it wins.
        assertTrue(searcher(1, 1, 0).getVacantLocationLinearSearch(
                new ItemLocation(0, 1, 0, 1, 1), found, 2));
        assertEquals(new ItemLocation(0, 0, 0, 1, 1).toString(), found.toString());
        // Overlapping its right side: the scan goes forward to (2,0).
        assertTrue(searcher(1, 1, 0).getVacantLocationLinearSearch(
                new ItemLocation(0, 1, 0, 1, 1), found, 8));
        assertEquals(new ItemLocation(0, 2, 0, 1, 1).toString(), found.toString());
        // Nothing free after the last cell (3,2): the scan turns back to (2,2).
        assertTrue(searcher(1, 1, 0).getVacantLocationLinearSearch(
                new ItemLocation(0, 3, 2, 1, 1), found, 8));
        // (2,2) is the first free cell reached backwards from the last cell, which is taken.
        assertEquals(new ItemLocation(0, 2, 2, 1, 1).toString(), found.toString());
    }
}
