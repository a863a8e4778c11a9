package com.midevo.grid;

/**
 * Maps cell coordinates to pixel positions for a grid of mRows by mCols cells of a fixed pixel
 * size.
 */
public class Grid {

    private final int mCellWidth;
    private final int mCellHeight;
    private final int mRows;
    private final int mCols;

    public Grid(int rows, int cols, int cellWidth, int cellHeight) {
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mRows = rows;
        mCols = cols;
    }

    public int getNumRows() {
        return mRows;
    }

    public int getNumCols() {
        return mCols;
    }

    public int getCellWidth() {
        return mCellWidth;
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    /**
     * Calculates the squared distance (in pixels) between the center of a coordinate in the grid
     * (including colSpan and rowSpan) and a point. The units are scalable.
     * @param x The x coordinate of the point in pixels
     * @param y The y coordinate of the point in pixels
     * @param col The position in the column in the grid
     * @param row The position in the row in the grid
     * @param colSpan The column span in the grid
     * @param rowSpan The row span in the grid
     */
    public int calculateDistance(int x, int y, int col, int row, int colSpan, int rowSpan) {
        // Doubling first keeps the half cell of an odd span exact: col 1, span 1, width 100 gives
        // (2 + 1) * 100 / 2 = 150.
        int centerX = (2 * col + colSpan) * mCellWidth / 2;
        int centerY = (2 * row + rowSpan) * mCellHeight / 2;

        int dx = centerX - x;
        int dy = centerY - y;

        // Squared so callers can compare distances without a square root; large pixel offsets can
        // overflow int.
        return dx * dx + dy * dy;
    }

    /**
     * Calculates the squared distance (in pixels) between two {@link GridRect}s based on their
     * center points. The units are scalable.
     */
    public int calculateDistance(GridRect gridRect1, GridRect gridRect2) {
        // The first rectangle's center becomes the point, so this matches the point overload
        // measured against the second rectangle.
        int centerX = (2 * gridRect1.col + gridRect1.colSpan) * mCellWidth / 2;
        int centerY = (2 * gridRect1.row + gridRect1.rowSpan) * mCellHeight / 2;

        return calculateDistance(centerX, centerY, gridRect2.col, gridRect2.row, gridRect2.colSpan,
                gridRect2.rowSpan);
    }

}
