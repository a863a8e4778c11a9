/*
 * Places a folder hint centred on a slot along the stage's one axis, with coordinates relative to
 * the middle of the occupied slots. The offset is the item count, less one when the adapter is
 * full; the depth argument, which positionFolderHint fills from width and height, is not used by
 * either coordinate.
 */
package com.midevo.home.stage.dynamic;

import com.midevo.flix.components.Image;
import com.midevo.grid.Grid;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.stage.StageAdapter;
import com.midevo.home.stage.StageHintPositionCalculator;

public class DynamicStageHintPositionCalculator implements StageHintPositionCalculator {
    private final StageAdapter mStageAdapter;

    public DynamicStageHintPositionCalculator(StageAdapter stageAdapter) {
        mStageAdapter = stageAdapter;
    }

    @Override
    public float getHintLocationX(Grid grid, ItemLocation itemLocation, int itemDepth, boolean landscape) {
        // Example: offset 4, cell width 100, position 1 gives round(100 * (1 - 2)) = -100.
        return landscape ? 0 : Math.round(grid.getCellWidth() * (itemLocation.position - getItemOffset() * 0.5f));
    }

    @Override
    public float getHintLocationY(Grid grid, ItemLocation itemLocation, int itemDepth, boolean landscape) {
        // The slot is mirrored around the offset so the row order runs bottom-up; offset 4, cell
        // height 100, position 1 gives round(100 * (3 - 2)) = 100.
        return landscape
                ? Math.round(grid.getCellHeight() * (Math.abs(itemLocation.position - getItemOffset()) - getItemOffset() * 0.5f))
                : 0;
    }

    @Override
    public boolean positionFolderHint(Image folderHintView, Grid grid, ItemLocation itemLocation, int width, int height,
                                      boolean landscape) {
        float hintLocationX = getHintLocationX(grid, itemLocation, width, landscape);
        float hintLocationY = getHintLocationY(grid, itemLocation, height, landscape);
        folderHintView.setPosition(hintLocationX, hintLocationY, 0.5f, 0.5f);
        // Always reports the hint as positioned.
        return true;
    }

    private int getItemOffset() {
        int value = mStageAdapter.getItemCount();
        return mStageAdapter.isFull() ? value - 1 : value;
    }
}
