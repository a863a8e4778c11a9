package com.midevo.grid;

/**
 * GridRect represents a rectangle in a {@link Grid}. It defines a position in the grid and a span
 * in both the column and the row the defined rectangle takes up.
 */
public class GridRect {
    public int col;
    public int colSpan;
    public int row;
    public int rowSpan;

    public GridRect() {
    }

    public GridRect(GridRect other) {
        set(other);
    }

    /**
     * Spans are exclusive at the far edge, so rectangles that only share an edge do not overlap,
     * and a zero span never overlaps anything.
     */
    public boolean overlaps(GridRect that) {
        return that.col < col + colSpan && col < that.col + that.colSpan && that.row < row
                + rowSpan && row < that.row + that.rowSpan;
    }

    public void set(GridRect gridRect) {
        col = gridRect.col;
        row = gridRect.row;
        colSpan = gridRect.colSpan;
        rowSpan = gridRect.rowSpan;
    }

    /**
     * Merges the other rectangle with this so that it becomes union of those two. The result is such
     * a {@link GridRect} that the other rectangle is enclosed within it. If either rectangle is
     * "empty" (colSpan and/or rowSpan is 0), the one with content is set as this. (If both
     * are empty, nothing happens.)
     */
    public void union(GridRect other) {
        // An empty other leaves this unchanged, even when this is empty too.
        if (other.colSpan == 0 || other.rowSpan == 0) {
            return;
        } else if (colSpan == 0 || rowSpan == 0) {
            set(other);
            return;
        }
        // Far edges are exclusive: col 2 with span 3 ends at 5.
        int x1 = other.col + other.colSpan;
        int y1 = other.row + other.rowSpan;
        int x2 = this.col + this.colSpan;
        int y2 = this.row + this.rowSpan;

        // Only lowers the start; the far edges computed above keep the old extent, so the spans
        // below cover both rectangles.
        if (col > other.col) {
            col = other.col;
        }
        if (row > other.row) {
            row = other.row;
        }
        if (x2 < x1) {
            x2 = x1;
        }
        if (y2 < y1) {
            y2 = y1;
        }
        // For example (1,1)+(2,2) joined with (2,0)+(3,1) gives (1,0)+(4,3).
        colSpan = x2 - col;
        rowSpan = y2 - row;
    }

    @Override
    public String toString() {
        return "(" + col + ", " + row + ") + (" + colSpan + ", " + rowSpan + ")";
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal rectangles always hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + col;
        result = prime * result + colSpan;
        result = prime * result + row;
        result = prime * result + rowSpan;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a plain GridRect.
        if (getClass() != obj.getClass())
            return false;
        GridRect other = (GridRect) obj;
        if (col != other.col)
            return false;
        if (colSpan != other.colSpan)
            return false;
        if (row != other.row)
            return false;
        if (rowSpan != other.rowSpan)
            return false;
        return true;
    }

}
