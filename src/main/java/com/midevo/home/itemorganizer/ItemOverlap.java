package com.midevo.home.itemorganizer;

import com.midevo.grid.GridRect;
import com.midevo.home.data.Item;

/**
 * This class is responsible for calculating the overlap of items based on {@link GridRect} data.
 * Overlap values: 0 none, 1-3 left column (top, middle, bottom), 4-6 center column
 * (top, middle, bottom), 7-9 right column (top, middle, bottom).
 */
public class ItemOverlap {

    /**
     * Get left area of which items can overlap.
     *
     * @param itemOverlap int corresponding to the item overlap
     * @return true if the overlap is on the left side
     */
    public static boolean isLeft(int itemOverlap) {
        // Only the left column of the 3x3 grid: values 1, 2 and 3.
        return itemOverlap == 1 || itemOverlap == 2
                || itemOverlap == 3;
    }

    /**
     * Based on the overlap value valid for folder creation this helper method returns if a drop
     * operation will result in a folder creation or not.
     *
     * @param overlap the overlap area
     * @param valid the value to be returned if the overlap is at the top or bottom of the center
     *            column
     * @return true if the overlap area is in the center, the given valid value for the top or
     *         bottom of the center column, otherwise false
     */
    public static boolean isItemOverlapValidForFolderCreation(int overlap, boolean valid) {
        // Center, 5, always allows a folder; center top or bottom, 4 or 6, keeps the caller's
        // value; every other value, including 0, refuses one.
        switch (overlap) {
            case 5:
                valid = true;
                break;
            case 4:
            case 6:
                break;
            default:
                valid = false;
                break;
        }

        return valid;
    }

    /**
     * Calculates the overlap of the two items based on the x-y position of the current
     * item.
     *
     * @param overlappedItem item to be overlapped
     * @param x the x position of the current item being moved
     * @param y the y position of the current item being moved
     * @return the corresponding overlap value.
     */
    public static int intersectWithItemOverlap(Item overlappedItem, float x, float y) {
        int overlap;
        if (overlappedItem == null) {
            overlap = 0;
        } else {
            // The item must have a location, or this throws.
            final GridRect locationForOverlap = overlappedItem.getLocation().grid;
            // Normalizes the point into the overlapped item's span, so 0 to just under 1 lies
            // inside it.
            x = (x - locationForOverlap.col) / locationForOverlap.colSpan;
            y = (y - locationForOverlap.row) / locationForOverlap.rowSpan;
            // Scale to a 3x3 division of the overlapped item's area
            x *= 3.0F;
            y *= 3.0F;
            // extract the positions (by removing the fraction by transforming the float to int)
            final int posX = (int) x;
            final int posY = (int) y;

            // based on this position we can figure out in which of the 9 squares we are in to get
            // the overlap
            final int octant = posX * 16 + posY;
            switch (octant) {
                case 0:
                    overlap = 1;
                    break;
                case 1:
                    overlap = 2;
                    break;
                case 2:
                    overlap = 3;
                    break;
                case 16:
                    overlap = 4;
                    break;
                case 17:
                    overlap = 5;
                    break;
                case 18:
                    overlap = 6;
                    break;
                case 32:
                    overlap = 7;
                    break;
                case 33:
                    overlap = 8;
                    break;
                case 34:
                    overlap = 9;
                    break;
                // Points outside the 3x3 area, including ones exactly on the far edge, give no
                // overlap.
                default:
                    overlap = 0;
                    break;
            }
        }
        return overlap;
    }
}
