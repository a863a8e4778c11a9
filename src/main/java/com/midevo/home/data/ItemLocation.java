package com.midevo.home.data;

import com.midevo.grid.GridRect;

/**
 * Stores the location, i.e. the page and position within the page, of an {@link Item}. The
 * 'position' indicates that the {@link Item} is neither a widget, nor a tip. On the other hand, a
 * widget or a tip has a location that is given by a start position and a span both in table
 * coordinates. The GridRect associated with an ItemLocation always represent the full
 * size/location of an item (shortcut, folder, tip or widget)
 */
public class ItemLocation {
    /**
     * Use -1 for a position that is not set. overlaps() then falls back to grid comparison on the
     * same page.
     */
    public int page;
    public int position;
    /**
     * The reference is final, but set() overwrites its fields in place. Anyone holding this
     * GridRect sees every later change.
     */
    public final GridRect grid;

    /**
     * Constructor.
     *
     * @param page The page index.
     * @param col The column in the grid.
     * @param row The row in the grid.
     * @param colSpan The horizontal span of the item.
     * @param rowSpan The vertical span of the item.
     */
    public ItemLocation(int page, int col, int row, int colSpan, int rowSpan) {
        // A position of -1 marks a grid-placed location, such as a widget or a tip.
        this(page, -1, col, row, colSpan, rowSpan);
    }

    /**
     * Constructor.
     *
     * @param page The page index.
     * @param position The index on the page.
     */
    public ItemLocation(int page, int position) {
        // The grid fields are all -1 because an index-placed item has no grid rectangle of its
        // own.
        this(page, position, -1, -1, -1, -1);
    }

    /**
     * Constructor.
     *
     * @param page The page index.
     * @param position The index on the page.
     * @param col The column in the grid.
     * @param row The row in the grid.
     * @param colSpan The horizontal span of the item.
     * @param rowSpan The vertical size of the item.
     */
    public ItemLocation(int page, int position, int col, int row, int colSpan, int rowSpan) {
        this.page = page;
        this.position = position;
        grid = new GridRect();
        grid.col = col;
        grid.row = row;
        grid.colSpan = colSpan;
        grid.rowSpan = rowSpan;
    }

    /**
     * Set the location from a given source ItemLocation
     *
     * @param source ItemLocation sets the location to the one of source.
     */
    public void set(ItemLocation source) {
        this.page = source.page;
        this.position = source.position;
        this.grid.col = source.grid.col;
        this.grid.row = source.grid.row;
        this.grid.colSpan = source.grid.colSpan;
        this.grid.rowSpan = source.grid.rowSpan;
    }

    public void set(int page, int position, int col, int row, int colSpan, int rowSpan) {
        this.page = page;
        this.position = position;
        this.grid.col = col;
        this.grid.row = row;
        this.grid.colSpan = colSpan;
        this.grid.rowSpan = rowSpan;
    }

    /**
     * Tests for overlap with a second {@link ItemLocation}.
     * This means: if both ItemLocations have a defined position, this equality is tested. If one of
     * the locations has an undefined position (i.e. -1) this item's page has to be equal and the
     * other location's grid.overlaps().
     *
     * @param otherLocation The second location.
     * @return Returns true if the two locations overlap, false otherwise.
     * @see GridRect#overlaps(GridRect)
     */
    public boolean overlaps(ItemLocation otherLocation) {
        boolean result = false;
        // When both positions are set, only the index and page decide overlap. The grids are
        // ignored, so two items at index 3 on page 0 overlap whatever their spans. If either
        // position is -1, the grid rectangles on the same page decide.
        if (this.position != -1 && otherLocation.position != -1) {
            result = this.position == otherLocation.position && this.page == otherLocation.page;
        } else {
            result = this.page == otherLocation.page && otherLocation.grid.overlaps(this.grid);
        }
        return result;
    }

    /**
     * Creates a copy of the item location.
     *
     * @param original ItemLocation to copy from.
     * @return a copy of the original item location.
     */
    static public ItemLocation copy(ItemLocation original) {
        // A null original gives null rather than an exception.
        ItemLocation copy = null;
        if (original != null) {
            copy = new ItemLocation(original.page, original.position, original.grid.col,
                    original.grid.row, original.grid.colSpan,
                    original.grid.rowSpan);
        }
        return copy;
    }

    /**
     * Enlarges the corresponding grid rectangle to fit another rectangle, if they are on the same
     * page.
     */
    public void union(ItemLocation otherLocation) {
        // A location on another page leaves this grid unchanged.
        if (this.page == otherLocation.page) {
            grid.union(otherLocation.grid);
        }
    }

    /**
     * This hashes the same six fields that equals() compares, so change both together. All the
     * fields are mutable, so changing a location after using it as a hash key breaks lookup.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + grid.col;
        result = prime * result + grid.colSpan;
        result = prime * result + page;
        result = prime * result + grid.row;
        result = prime * result + grid.rowSpan;
        result = prime * result + position;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ItemLocation other = (ItemLocation) obj;
        if (this.page != other.page) {
            return false;
        }
        if (this.position != other.position) {
            return false;
        }
        if (this.grid.col != other.grid.col) {
            return false;
        }
        if (this.grid.colSpan != other.grid.colSpan) {
            return false;
        }
        if (this.grid.row != other.grid.row) {
            return false;
        }
        if (this.grid.rowSpan != other.grid.rowSpan) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ItemLocation [page=" + page + ", pos=" + position + ", col=" + grid.col
                + ", row=" + grid.row + ", colSpan=" + grid.colSpan + ", rowSpan=" + grid.rowSpan + "]";
    }

}
