/*
 * Checks DesktopAutoMover with a Grid(4, 4, 100, 100), all on page 0. at builds a one-row location
 * from column, row and column span, and occupied returns a mutable list of taken locations. The
 * cases are: a covered item moving one cell in the drag direction, an item at the grid edge taking
 * a free neighbour, a covered pair moving together, and an item that stays put with false when no
 * cell is free.
 */
package com.midevo.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midevo.grid.Grid;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.desktop.DesktopAutoMoveManager.DragDirection;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DesktopAutoMoverTest {

    private final DesktopAutoMover mMover = new DesktopAutoMover(new Grid(4, 4, 100, 100));

    private static ItemLocation at(int col, int row, int colSpan) {
        return new ItemLocation(0, col, row, colSpan, 1);
    }

    private static List<ItemLocation> occupied(ItemLocation... locations) {
        return new ArrayList<ItemLocation>(Arrays.asList(locations));
    }

    @Test
    public void coveredItemGivesWayInTheDragDirection() {
        ItemLocation dragged = at(1, 1, 1);
        ItemLocation item = at(1, 1, 1);
        assertTrue(mMover.move(item, dragged, DragDirection.LEFT, occupied(dragged), null));
        // Moving LEFT from column 1 lands in column 0 of the same row. The item is changed in
        // place and move returns true.
        assertEquals(at(0, 1, 1), item);
    }

    @Test
    public void itemAtTheGridEdgeTakesTheNearestFreeCellInstead() {
        // Right of column 3 is outside the grid; below is as near as left and not against the drag.
        ItemLocation dragged = at(3, 0, 1);
        ItemLocation item = at(3, 0, 1);
        assertTrue(mMover.move(item, dragged, DragDirection.RIGHT, occupied(dragged), null));
        assertEquals(at(3, 1, 1), item);
    }

    @Test
    public void coveredGroupMovesTogether() {
        ItemLocation dragged = at(1, 1, 2);
        ItemLocation left = at(1, 1, 1);
        ItemLocation right = at(2, 1, 1);
        assertTrue(mMover.move(dragged, DragDirection.DOWN, occupied(dragged),
                Arrays.asList(left, right)));
        // Both items under the two-wide dragged location move one row down and keep their columns
        // 1 and 2.
        assertEquals(at(1, 2, 1), left);
        assertEquals(at(2, 2, 1), right);
    }

    @Test
    public void itemStaysWhenNoCellIsFree() {
        DesktopAutoMover mover = new DesktopAutoMover(new Grid(1, 2, 100, 100));
        ItemLocation dragged = at(0, 0, 1);
        ItemLocation item = at(0, 0, 1);
        assertFalse(mover.move(item, dragged, DragDirection.UP, occupied(dragged, at(1, 0, 1)),
                null));
        assertEquals(at(0, 0, 1), item);
    }
}
