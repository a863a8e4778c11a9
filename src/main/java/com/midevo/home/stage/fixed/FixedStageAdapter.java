/*
 * Maps a stage grid cell to an item position on the default page, using the column in portrait or
 * the reversed row in landscape; the middle cell is an empty hole and later cells shift down one.
 */
package com.midevo.home.stage.fixed;

import com.midevo.flix.components.Scene;
import com.midevo.grid.Grid;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.stage.StageAdapter;
import com.midevo.home.stage.StageModel;
import com.midevo.home.ui.pageview.PageItemViewListener;

public class FixedStageAdapter extends StageAdapter {

    public FixedStageAdapter(StageModel model, Scene scene, PageItemViewListener pageItemViewListener, Grid grid) {
        super(model, scene, pageItemViewListener, grid);
    }

    @Override
    public ItemLocation getLocationForColRow(int col, int row) {
        int position = mLandscape ? Math.abs(row - (mRows - 1)) : col;
        ItemLocation itemLocation;
        if (position == mHolePosition) {
            itemLocation = null;
        } else {
            if (position > mHolePosition) {
                position--;
            }
            itemLocation = new ItemLocation(getDefaultPage(), position);
        }
        return itemLocation;
    }

    @Override
    protected void doConfigurationUpdate(Grid grid) {
        // With 5 columns the hole is 2: column 2 gives null and column 3 gives position 2.
        mHolePosition = (mLandscape ? mRows : mCols) / 2;
    }
}
