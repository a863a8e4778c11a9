/*
 * Runs on the plain JVM and checks a grid's distances and the overlap and union of grid
 * rectangles.
 */
package com.midevo.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GridTest {

    private static GridRect rect(int col, int row, int colSpan, int rowSpan) {
        GridRect r = new GridRect();
        r.col = col;
        r.row = row;
        r.colSpan = colSpan;
        r.rowSpan = rowSpan;
        return r;
    }

    @Test
    public void distanceIsMeasuredFromTheCenterOfTheSpannedCells() {
        // The centres used below show cells 100 wide and 50 high.
        Grid grid = new Grid(4, 4, 100, 50);
        // col 1, span 1 -> center x 150; row 0, span 2 -> center y 50
        assertEquals(0, grid.calculateDistance(150, 50, 1, 0, 1, 2));
        // A point 100 px left of the centre gives 100², so distances are squared.
        assertEquals(100 * 100, grid.calculateDistance(50, 50, 1, 0, 1, 2));
        // Centres 50, 25 and 150, 75 lie 100 and 50 apart, giving 100² + 50².
        assertEquals(100 * 100 + 50 * 50, grid.calculateDistance(rect(0, 0, 1, 1), rect(1, 1, 1, 1)));
    }

    @Test
    public void overlapAndUnion() {
        assertTrue(rect(0, 0, 2, 2).overlaps(rect(1, 1, 1, 1)));
        // Cells next to each other share an edge but do not overlap.
        assertFalse(rect(0, 0, 1, 1).overlaps(rect(1, 0, 1, 1)));
        GridRect union = rect(0, 0, 1, 1);
        union.union(rect(2, 1, 1, 2));
        // Column 0 to column 2 and row 0 to row 2 give spans of 3 and 3.
        assertEquals(rect(0, 0, 3, 3), union);
    }
}
