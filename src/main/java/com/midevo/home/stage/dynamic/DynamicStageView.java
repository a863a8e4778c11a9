/*
 * Stage whose page keeps a fixed breadth across and grows along one axis by one cell per item:
 * vertical in the landscape layout, horizontal otherwise. updateSize reads cell and breadth sizes
 * from resources and sizes the stage to span the scene, and updateContentSize sizes and snaps the
 * page, then lines its descendants up from the bottom or left edge. The item count adds pending
 * additions and subtracts pending removals, and the removal counter is cleared after each resize.
 * Item views added to the page and pending items that no longer fit both trigger a resize.
 */
package com.midevo.home.stage.dynamic;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;
import com.midevo.grid.Grid;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.stage.StageView;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageView;

public class DynamicStageView extends StageView {
    private final PageView.PageItemViewAddedListener mPageItemViewAddedListener = new PageView.PageItemViewAddedListener() {
        @Override
        public void onPageItemViewAdded(PageItemView pageItemView, PageView pageView) {
            updateContentSize();
        }
    };
    private float mStageCellHeight;
    private float mStageCellWidth;
    private float mStageBreadth;

    public DynamicStageView(Scene scene, Grid grid, UserSettings userSettings) {
        super(scene, grid, userSettings);
    }

    private boolean needsToExpand() {
        int items = getItemsCount();
        return !hasRoomFor(items);
    }

    private boolean hasRoomFor(int items) {
        float cellSize = mLandscape ? mStageCellHeight : mStageCellWidth;
        // Compares the page's current length with one cell per item; cell 100, page 300 and 4
        // items need 400, so the stage must expand.
        float stageSize = mLandscape ? mPageView.getHeight() : mPageView.getWidth();
        float totalItemSize = cellSize * items;
        return stageSize >= totalItemSize;
    }

    @Override
    protected PageView createPage(Scene scene, int column, float x, float y,
                                  float width, float height) {
        PageView pageView = super.createPage(scene, column, x, y, width, height);
        // Each item view added to this page resizes the content.
        pageView.setPageItemViewAddedListener(mPageItemViewAddedListener);
        return pageView;
    }

    @Override
    protected void pageViewResized(float width, float height) {
        updateContentSize();
    }

    private int getItemsCount() {
        // Example: 5 item views, 1 pending addition and 2 pending removals give 4.
        return mPageView.getNumberOfPageViewItems() + mPendingItemCount - mItemsPendingRemovalCounter;
    }

    @Override
    protected void onPageItemViewAdded(PageItemView itemView) {
        super.onPageItemViewUpdated(itemView);
        updateContentSize();
    }

    @Override
    protected void updateSize() {
        Scene scene = getScene();
        ResourceManager resources = HomeApplication.getResourceManager(scene.getContext());
        mStageCellHeight = resources.getDimensionPixelSize(R.dimen.stage_cell_height);
        mStageCellWidth = resources.getDimensionPixelSize(R.dimen.stage_cell_width);
        mStageBreadth = resources.getDimensionPixelSize(R.dimen.stage_breadth);
        // Landscape is a column of fixed breadth spanning the scene height; portrait is a row
        // spanning the scene width.
        if (mLandscape) {
            float sceneHeight = scene.getHeight();
            setSize(mStageBreadth, sceneHeight);
        } else {
            float sceneWidth = scene.getWidth();
            setSize(sceneWidth, mStageBreadth);
        }
    }

    @Override
    public void updateContentSize() {
        mPageView.ensureAllPageItemsAreVisible();
        int itemsCount = getItemsCount();
        // Cleared after being read so each counted removal shrinks the content once.
        mItemsPendingRemovalCounter = 0;

        if (mLandscape) {
            mPageView.setSize(mStageBreadth, mStageCellHeight * itemsCount);
        } else {
            mPageView.setSize(mStageCellWidth * itemsCount, mStageBreadth);
        }

        Layouter.snapToPixel(mPageView, 0.5f, 0.5f);

        // Items line up from the page's bottom-centre in landscape and from its left-centre
        // otherwise.
        if (mLandscape) {
            Layouter.placeDescendants(0.5f, 1f, mPageView, 0.5f, 1f, 2);
        } else {
            Layouter.placeDescendants(0f, 0.5f, mPageView, 0f, 0.5f, 2);
        }
    }

    @Override
    protected float getHintPivotX() {
        return 0.5f;
    }

    @Override
    protected float getHintPivotY() {
        return 0.5f;
    }

    @Override
    protected void onPendingItemAdded() {
        // Pending items only grow the page when they overflow it; shrinking waits for the next
        // full content update.
        if (needsToExpand()) {
            updateContentSize();
        }
    }
}
