/*
 * Holds one page view plus a background image and lays both out for the current orientation each
 * time the configuration changes. updateConfiguration resets the pending-removal counter, reads
 * the layout mode, then has the subclass size the stage and its content before the background is
 * chosen, scaled and placed; the background step must come after updateSize because its scaling
 * reads the stage's width and height. createPage and updatePage share the single mPageView and
 * report each new size to pageViewResized. A settings listener registered in the constructor
 * refreshes content when the stage-label setting changes and is removed in onDestroy.
 */
package com.midevo.home.stage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;
import com.midevo.grid.Grid;
import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.ui.pageview.PageView;
import com.midevo.home.ui.pageview.PageViewGroup;
import com.midevo.home.util.LayoutUtils;

public abstract class StageView extends PageViewGroup {
    protected final Image mBackground;
    private final UserSettings.UserSettingsListener mUserSettingsListener;
    protected int mItemsPendingRemovalCounter;
    protected boolean mLandscape;
    protected PageView mPageView;
    protected int mPendingItemCount;

    public StageView(Scene scene, Grid grid, UserSettings userSettings) {
        super(scene, grid, userSettings);
        setId(R.id.stage_id);
        setName(getClass().getSimpleName());
        setSortingEnabled(true);
        mBackground = new Image(mScene);
        mBackground.setName("Background");
        addChild(mBackground);
        // With sorting enabled above, an order of -1 sorts the background ahead of children that
        // keep a higher order.
        mBackground.setOrder(-1);
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onShowLabelsInStageChanged() {
                onContentChanged();
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);
    }

    @Override
    protected PageView createPage(Scene scene, int column, float x, float y,
                                  float width, float height) {
        // Each call replaces the stored page, and the field is assigned before pageViewResized
        // because subclasses read mPageView while resizing.
        mPageView = new PageView(scene, column);
        pageViewResized(width, height);
        return mPageView;
    }

    @Override
    protected PageView updatePage(Scene scene, PageView page, int offset, float knownPageAtX,
                                  float knownPageAtY, float width, float height) {
        // The page passed in is ignored; only the stored page is resized and returned.
        pageViewResized(width, height);
        return mPageView;
    }

    @Override
    public void onAddedTo(Component parent) {
        // Runs a full configuration pass with the grid given at construction.
        updateConfiguration(mGrid);
    }

    @Override
    public void updateConfiguration(Grid grid) {
        super.updateConfiguration(grid);
        // Removals counted before a new configuration are dropped, since content is re-sized from
        // scratch below.
        mItemsPendingRemovalCounter = 0;
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);
        // Must run before updateBackground, which scales the bitmap by this view's width or
        // height.
        updateSize();
        updateContentSize();
        updateBackground();
        layoutStageBackground();
    }

    protected abstract void updateSize();

    public abstract void updateContentSize();

    protected abstract void pageViewResized(float width, float height);

    @Override
    protected void onContentChangedUpdateFinished() {
        updateContentSize();
    }

    @Override
    protected void updateFromTouch(boolean init) {
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    protected void layoutStageBackground() {
        // Landscape pins the background's right-centre to the stage's right-centre, portrait its
        // bottom-centre to the stage's bottom-centre.
        if (mLandscape) {
            Layouter.place(mBackground, 1f, 0.5f, this, 1f, 0.5f);
            Layouter.snapToPixel(this, 0.5f, 0.5f);
        } else {
            Layouter.place(mBackground, 0.5f, 1f, this, 0.5f, 1f);
            Layouter.snapToPixel(this, 0.5f, 0.5f);
        }
    }

    public PageView getPageView() {
        return mPageView;
    }

    public float getHorizontalOffset() {
        // Landscape has no horizontal offset and portrait no vertical one; both need a page to
        // exist already.
        return mLandscape ? 0 : (mPageView.getWorldX() + mPageView.getPointX(0));
    }

    public float getVerticalOffset() {
        return mLandscape ? (mPageView.getWorldY() - mPageView.getPointY(1)) : 0;
    }

    public void notifyItemRemoved() {
        // Removals not yet reflected in the page; subclasses subtract this from their item count.
        mItemsPendingRemovalCounter++;
    }

    public void setPendingItemCount(int count) {
        mPendingItemCount = count;
        onPendingItemAdded();
    }

    protected abstract void onPendingItemAdded();

    protected abstract float getHintPivotX();

    protected abstract float getHintPivotY();

    private void updateBackground() {
        Resources resources = getScene().getContext().getResources();
        // The alternate bitmap is used when the scene is landscape but the layout still uses the
        // portrait arrangement.
        boolean shouldShowBackground = !LayoutUtils.useLandscapeLayout(mScene)
                && LayoutUtils.isLandscape(mScene);
        int backgroundResourceId = shouldShowBackground
                ? R.drawable.stage_background_portrait_in_landscape
                : R.drawable.stage_background;
        if (!ResourceManager.isNullResource(resources, backgroundResourceId)) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, backgroundResourceId);
            mBackground.setBitmap(bitmap);
            mBackground.setVisible(true);
            // Only the landscape layout with the normal bitmap stretches vertically from the
            // centre; for example a stage 1200 high and a bitmap 300 high give a vertical scale of
            // 4. Every other case stretches horizontally to the stage width from the
            // bottom-centre.
            if (mLandscape && !shouldShowBackground) {
                mBackground.setPivotPoint(0.5f, 0.5f);
                mBackground.setScaling(1, getHeight() / bitmap.getHeight());
            } else {
                mBackground.setPivotPoint(0.5f, 1f);
                mBackground.setScaling(getWidth() / bitmap.getWidth(), 1);
            }
        } else {
            // A null resource leaves no bitmap and hides the background.
            mBackground.setBitmap(null);
            mBackground.setVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in the constructor.
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }
}
