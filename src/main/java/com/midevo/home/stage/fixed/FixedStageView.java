package com.midevo.home.stage.fixed;

import com.midevo.flix.components.Scene;
import com.midevo.grid.Grid;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.stage.StageView;

public class FixedStageView extends StageView {

    public FixedStageView(Scene scene, Grid grid, UserSettings userSettings) {
        super(scene, grid, userSettings);
    }

    @Override
    protected void onPendingItemAdded() {
        // No indicators in this implementation
    }

    @Override
    protected void pageViewResized(float pageWidth, float pageHeight) {
        // No need to do any scaling here
        mPageView.setSize(pageWidth, pageHeight);
    }

    @Override
    protected void updateSize() {
        // The stage thickness is the top bar maximum height. It becomes the width in landscape and
        // the height in portrait, and the other axis spans the whole scene.
        float stageAxisSize = HomeApplication.getResourceManager(mScene.getContext()).getDimensionPixelSize(
                R.dimen.top_bar_max_height);
        if (mLandscape) {
            float stageHeight = mScene.getHeight();
            setSize(stageAxisSize, stageHeight);
        } else {
            float stageWidth = mScene.getWidth();
            setSize(stageWidth, stageAxisSize);
        }
    }

    @Override
    protected float getHintPivotX() {
        // Hints pivot around the origin, not around a centre, which fits the centred offsets given
        // by the hint calculator.
        return 0f;
    }

    @Override
    protected float getHintPivotY() {
        return 0f;
    }

    @Override
    public void updateContentSize() {
        // No need to do anything here, this method is needed for scaling the
        // page view content, which doesn't occur in this class.
    }
}
