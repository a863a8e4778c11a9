/*
 * Places a stage hint by its cell's offset from the grid centre, rounded to whole pixels; folder
 * hints are never positioned here, since positionFolderHint reports false.
 */
package com.midevo.home.stage.fixed;

import com.midevo.flix.components.Image;
import com.midevo.grid.Grid;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.stage.StageHintPositionCalculator;

public class FixedStageHintPositionCalculator implements StageHintPositionCalculator {

    @Override
    public float getHintLocationX(Grid grid, ItemLocation location, int col, boolean landscape) {
        // With 5 columns 100 wide, column 0 gives -250 and column 4 gives 150, which is the cell's
        // left edge measured from the centre.
        return Math.round(grid.getCellWidth() * (col - grid.getNumCols() * 0.5f));
    }

    @Override
    public float getHintLocationY(Grid grid, ItemLocation location, int row, boolean landscape) {
        return Math.round(grid.getCellHeight() * (row - grid.getNumRows() * 0.5f));
    }

    @Override
    public boolean positionFolderHint(Image folderHintView, Grid grid, ItemLocation location, int col, int row,
            boolean landscape) {
        return false;
    }
}
