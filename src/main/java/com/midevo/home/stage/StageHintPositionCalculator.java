package com.midevo.home.stage;

import com.midevo.flix.components.Image;
import com.midevo.grid.Grid;
import com.midevo.home.data.ItemLocation;

public interface StageHintPositionCalculator {

    /**
     * Positions a hint for a folder.
     * 
     * @param icon the hint icon.
     * @param grid the stage grid.
     * @param moved the location of the item that is moved.
     * @param overRow the current row on the stage.
     * @param overCol the current column on the stage.
     * @param landscapeLayout if landscape mode is used.
     * @return true if success otherwise false
     */
    public boolean positionFolderHint(Image icon, Grid grid, ItemLocation moved, int overRow,
            int overCol, boolean landscapeLayout);

    /**
     * Returns the x coordinate for a hint placed at cell index indexX, taking the item's location
     * and the layout orientation into account.
     */
    public float getHintLocationX(Grid grid, ItemLocation itemLocation, int indexX, boolean landscapeLayout);

    /**
     * Returns the y coordinate for a hint placed at cell index indexY; the counterpart of
     * getHintLocationX.
     */
    public float getHintLocationY(Grid grid, ItemLocation itemLocation, int indexY, boolean landscapeLayout);
}
