/*
 * Turns a touched grid column or row into an insertion position on the stage's single default
 * page. Portrait uses the column directly, while landscape counts upward from the last slot, and
 * the result is clamped to 0 through the item count.
 */
package com.midevo.home.stage.dynamic;

import com.midevo.flix.components.Scene;
import com.midevo.grid.Grid;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.stage.StageAdapter;
import com.midevo.home.stage.StageModel;
import com.midevo.home.ui.pageview.PageItemViewListener;

public class DynamicStageAdapter extends StageAdapter {

    public DynamicStageAdapter(StageModel model, Scene scene, PageItemViewListener listener, Grid grid) {
        super(model, scene, listener, grid);
    }

    @Override
    public ItemLocation getLocationForColRow(int col, int row) {
        int position = col;
        // Landscape example: 3 items, not full, row 1 gives 3 - 1 = 2; row 0 gives the last slot.
        if (mLandscape) {
            position = isFull() ? getItemCount() - 1 : getItemCount();
            position -= row;
        }

        if (position > getItemCount()) {
            position = getItemCount();
        } else if (position < 0) {
            position = 0;
        }
        return new ItemLocation(getDefaultPage(), position);
    }

    @Override
    protected void doConfigurationUpdate(Grid grid) {
        // Nothing to do.
    }
}
