package com.midevo.home.desktop;

import com.midevo.grid.Grid;
import com.midevo.grid.GridRect;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.desktop.DesktopAutoMoveManager.DragDirection;

import java.util.Collections;
import java.util.List;

/**
 * Finds new places on a grid page for the items that a dragged item or a resized widget frame
 * now covers. Items move by whole cells and stay on their page. Of all the places where they fit,
 * the nearest one is taken; of equally near places, the one furthest in the drag direction, so
 * items give way the way the user drags.
 */
class DesktopAutoMover {

    private final Grid mGrid;

    DesktopAutoMover(Grid grid) {
        mGrid = grid;
    }

    /**
     * Returns true if location lies inside the grid and overlaps none of the occupied locations.
     *
     * @param ignoredLocation An entry of occupiedLocations that does not count, or null.
     */
    static boolean isLocationVacant(ItemLocation location, List<ItemLocation> occupiedLocations,
            ItemLocation ignoredLocation, Grid grid) {
        final GridRect rect = location.grid;
        // A location that reaches past any edge of the grid is never vacant.
        if (rect.col < 0 || rect.row < 0 || rect.col + rect.colSpan > grid.getNumCols()
                || rect.row + rect.rowSpan > grid.getNumRows()) {
            return false;
        }
        for (ItemLocation occupiedLocation : occupiedLocations) {
            // The ignored entry is compared by reference, not by value.
            if (occupiedLocation != ignoredLocation && location.overlaps(occupiedLocation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves locationToMove in place to a vacant spot that does not overlap draggedLocation.
     *
     * @return false, leaving locationToMove unchanged, if there is no such spot.
     */
    boolean move(ItemLocation locationToMove, ItemLocation draggedLocation, DragDirection direction,
            List<ItemLocation> occupiedLocations, ItemLocation ignoredLocation) {
        // An entry of occupiedLocations that is locationToMove itself still blocks it unless it is
        // passed as ignoredLocation.
        return move(draggedLocation, direction, occupiedLocations,
                Collections.singletonList(locationToMove), ignoredLocation);
    }

    /**
     * Moves all locationsToMove in place by one common offset, so they keep their arrangement, to
     * where none of them overlaps draggedLocation or an occupied location.
     *
     * @return false, leaving every location unchanged, if the group fits nowhere.
     */
    boolean move(ItemLocation draggedLocation, DragDirection direction,
            List<ItemLocation> occupiedLocations, List<ItemLocation> locationsToMove) {
        // Nothing is ignored here. Members of locationsToMove that also appear in
        // occupiedLocations count against their own new places.
        return move(draggedLocation, direction, occupiedLocations, locationsToMove, null);
    }

    private boolean move(ItemLocation draggedLocation, DragDirection direction,
            List<ItemLocation> occupiedLocations, List<ItemLocation> locationsToMove,
            ItemLocation ignoredLocation) {
        // Any other direction gives no preference, so along is always 0.
        final int dirCol = direction == DragDirection.RIGHT ? 1 : direction == DragDirection.LEFT ? -1 : 0;
        final int dirRow = direction == DragDirection.DOWN ? 1 : direction == DragDirection.UP ? -1 : 0;
        final int cols = mGrid.getNumCols();
        final int rows = mGrid.getNumRows();
        boolean found = false;
        int bestCol = 0;
        int bestRow = 0;
        int bestDistance = 0;
        int bestAlong = 0;
        // These offsets reach every position on the grid, including offset 0, which wins when the
        // current place already fits. A 4 x 5 grid gives 9 x 11 = 99 offsets.
        for (int dRow = -rows; dRow <= rows; dRow++) {
            for (int dCol = -cols; dCol <= cols; dCol++) {
                // Squared distance, so (1, 1) at 2 beats (2, 0) at 4.
                final int distance = dCol * dCol + dRow * dRow;
                // How far the offset goes in the drag direction; it decides between equal
                // distances.
                final int along = dCol * dirCol + dRow * dirRow;
                // Worse candidates are skipped before the costly fits check. On a full tie the
                // earlier offset in row-major scan order is kept.
                if (found && (distance > bestDistance
                        || (distance == bestDistance && along <= bestAlong))) {
                    continue;
                }
                if (fits(locationsToMove, dCol, dRow, draggedLocation, occupiedLocations,
                        ignoredLocation)) {
                    found = true;
                    bestCol = dCol;
                    bestRow = dRow;
                    bestDistance = distance;
                    bestAlong = along;
                }
            }
        }
        if (found) {
            // The offset is applied only after the search, so a failed search changes nothing.
            for (ItemLocation location : locationsToMove) {
                location.grid.col += bestCol;
                location.grid.row += bestRow;
            }
        }
        return found;
    }

    private boolean fits(List<ItemLocation> locations, int dCol, int dRow,
            ItemLocation draggedLocation, List<ItemLocation> occupiedLocations,
            ItemLocation ignoredLocation) {
        for (ItemLocation location : locations) {
            final ItemLocation moved = ItemLocation.copy(location);
            moved.grid.col += dCol;
            moved.grid.row += dRow;
            // Every member of the group, at the same offset, must clear both the dragged location
            // and all occupied ones.
            if (moved.overlaps(draggedLocation)
                    || !isLocationVacant(moved, occupiedLocations, ignoredLocation, mGrid)) {
                return false;
            }
        }
        return true;
    }
}
