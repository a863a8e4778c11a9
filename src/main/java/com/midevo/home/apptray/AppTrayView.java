/*
 * Full-screen paged app tray. Touch events enter through onDispatchTouchEvent, which passes them
 * to a horizontal GestureDetector and a down-swipe detector before handing them to child
 * components. The gesture detector drives a ListTouchHelper whose ScrollListener writes the scroll
 * position and calls updateFromTouch; that places the grid, sets its depth and culling area, and
 * lays pages out around the scroll position. Zoom calls blend the grid between its normal and
 * drag-and-drop positions. A background touch area turns clicks, long presses and down swipes into
 * AppTrayViewTouchListener callbacks, and scene size changes recompute positions and scroll
 * bounds.
 */
package com.midevo.home.apptray;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.util.GestureDetector;
import com.midevo.flix.util.ListTouchHelper;
import com.midevo.flix.util.Utils;
import com.midevo.grid.Grid;
import com.midevo.home.DisplayData;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.presenter.view.DownSwipeGestureDetector;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.ui.pageview.PageView;
import com.midevo.home.ui.pageview.PageViewGroup;
import com.midevo.home.ui.pageview.PageViewTouchArea;
import com.midevo.home.ui.pageview.PageViewTouchAreaListener;

import java.util.ArrayList;

public class AppTrayView extends PageViewGroup
        implements Scene.Touchable.Dispatcher, KeyboardFocusManager.FocusDelegate,
        GestureDetector.GestureEventListener, DownSwipeGestureDetector.DownSwipeListener {
    /**
     * Listeners are notified in the order they were added, and one added twice is called twice;
     * onDestroy clears the list.
     */
    private final ArrayList<AppTrayViewTouchListener> mTouchListeners = new ArrayList<AppTrayView.AppTrayViewTouchListener>();
    /**
     * Zoom target for forced and transfer zoom-out, loaded from a fraction resource in
     * updateResourceValues.
     */
    private float mZoomedOutMaxPosition;
    private float mNormalGridHorizontalPosition;
    private float mNormalGridVerticalPosition;
    private float mDragNDropZoomHorizontalPosition;
    private float mDragNDropZoomVerticalPosition;
    /**
     * Scales the incoming zoom into mZoomPosition in onZoomUpdated; for example, 0.4 here with an
     * incoming 0.5 gives 0.2.
     */
    private float mDragNDropZoomPosition;
    /**
     * Width multipliers per page that animatePages uses for the normal and zoomed-out layouts.
     */
    private float mScreenFractionPerPageModifier;
    private float mZoomedScreenFractionPerPageModifier;
    /**
     * Kept so that pages created or recycled later get the same backplate state as the existing
     * ones.
     */
    private boolean mUseEditModeBackplate;
    /**
     * While this is set, transfer zoom calls are ignored and scene size changes re-apply the
     * zoomed-out position.
     */
    private boolean mIsZoomedOutForced;
    private boolean mTouchEnabled;
    private boolean mDragEnabled;
    private final int mBackgroundColor;
    private final boolean mBackgroundDimmingEnabled;
    /**
     * Multiplies the scrim's own alpha in onDraw. It starts at 0, so the scrim is invisible until
     * setDescendantAlpha or setAnimateBackgroundDim(false) sets it.
     */
    private float mBackgroundAlpha;
    private boolean mAnimateBackground;
    private final DownSwipeGestureDetector mDownSwipeGestureDetector;

    public AppTrayView(Scene scene, Grid grid, UserSettings userSettings) {
        super(scene, grid, userSettings);
        setId(R.id.apptray_view);
        setName("AppTrayView");

        prepareForDrawing();

        mTouchEnabled = true;
        mDragEnabled = true;

        Resources res = scene.getContext().getResources();
        mBackgroundColor = res.getColor(R.color.home_background_scrim);
        mBackgroundDimmingEnabled = res.getBoolean(R.bool.background_dim_enabled);
        // With vertical dragging off, this detector handles only horizontal scrolling.
        mScrollGestureDetector = new GestureDetector(scene.getContext());
        mScrollGestureDetector.setVerticalDraggingEnabled(false);

        mScrollController = new ListTouchHelper(scene.getContext(), getScene().getScheduler());
        // A snap period of 1 matches the scroll unit, which is one page, since the bounds run up
        // to getRightmostPage.
        mScrollController.setSnappingStrategy(new ListTouchHelper.PeriodicSnappingStrategy(1));
        mScrollListener = new ScrollListener();
        mScrollController.addListener(mScrollListener);

        // The controller consumes the detector's gestures, and this view receives its gesture
        // events so it can snap when a gesture is cancelled.
        mScrollGestureDetector.addGestureListener(mScrollController);
        mScrollGestureDetector.setGestureEventListener(this);

        mDownSwipeGestureDetector = new DownSwipeGestureDetector(scene.getContext());
        mDownSwipeGestureDetector.setListener(this);
        // The down-swipe detector's top margin covers the drag indicator plus the display's top
        // offset.
        mDownSwipeGestureDetector
                .setTopMargin(res.getDimensionPixelSize(R.dimen.drag_indicator_size)
                        + DisplayData.getTopOffset());

        PageViewTouchArea viewTouchArea = createBackgroundTouchArea(scene);
        // The background area receives clicks and long presses on the tray itself, outside any
        // page content.
        addChildFirst(viewTouchArea);

        // Zoom fractions and width modifiers must be loaded before any zoom or page layout reads
        // them.
        updateResourceValues();
    }

    private PageViewTouchArea createBackgroundTouchArea(final Scene scene) {
        PageViewTouchArea viewTouchArea;
        viewTouchArea = new PageViewTouchArea(scene, 0, 0);
        viewTouchArea.setTouchListener(new PageViewTouchAreaListener() {
            @Override
            public boolean onLongPress(float posX, float posY, float rawX, float rawY) {
                // Screen (raw) coordinates are forwarded to listeners, not area-local ones.
                notifyLongPress(rawX, rawY);
                return true;
            }

            @Override
            public void onSecondaryClick(float posX, float posY, float rawX, float rawY) {
            }

            @Override
            public void onClick(float posX, float posY, float rawX, float rawY) {
                notifyClick(rawX, rawY);
            }
        });
        viewTouchArea.setName("AppTrayView touch area");
        viewTouchArea.setTrackTouchFromOutside(true);
        return viewTouchArea;
    }

    public interface AppTrayViewTouchListener {
        void onClick(float posX, float posY);

        void onLongPress(float posX, float posY);

        void onDownSwipe();
    }

    public void addTouchListener(AppTrayViewTouchListener listener) {
        mTouchListeners.add(listener);
    }

    private void notifyClick(float posX, float posY) {
        for (AppTrayViewTouchListener listener : mTouchListeners) {
            listener.onClick(posX, posY);
        }
    }

    private void notifyLongPress(float posX, float posY) {
        for (AppTrayViewTouchListener listener : mTouchListeners) {
            listener.onLongPress(posX, posY);
        }
    }

    /**
     * Called by the down-swipe detector, and relayed to every listener without coordinates.
     */
    @Override
    public void onDownSwipe() {
        for (AppTrayViewTouchListener listener : mTouchListeners) {
            listener.onDownSwipe();
        }
    }

    /**
     * Unhooks the detector, the controller and the listeners before the superclass teardown, so
     * they no longer call back into this view.
     */
    @Override
    public void onDestroy() {
        mScrollGestureDetector.removeGestureListener(mScrollController);
        mScrollGestureDetector.setGestureEventListener(null);
        mScrollController.clearListeners();

        mTouchListeners.clear();

        super.onDestroy();
    }

    @Override
    public void onAddedTo(Component parent) {
        // Takes the parent's size, then runs the size-change path with an old size of 0 so that
        // positions and bounds are computed on attach.
        setSizeToParent();
        onSceneSizeChanged(mScene, 0, 0, (int)getWidth(), (int)getHeight());
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int width, int height) {
        ResourceManager res = HomeApplication.getResourceManager(getScene().getContext());

        setSizeToParent();
        // The scrollable content is the view width less the horizontal margins, with the vertical
        // margin dimension as its height.
        setScrollableContentSize(getWidth() - res.getDimension(R.dimen.apptray_horizontal_margins),
                res.getDimension(R.dimen.aptray_vertical_margins));
        setupHorizontalScrollController(mScrollController);

        // Both grid positions include the display's Y offset; the horizontal position stays at 0
        // for normal and zoomed layouts.
        mNormalGridVerticalPosition = res.getDimension(R.dimen.apptray_vertical_grid_position)
                + DisplayData.getYoffset();
        mNormalGridHorizontalPosition = 0;
        setGridVerticalPosition(mNormalGridVerticalPosition);

        mDragNDropZoomVerticalPosition = res.getDimension(R.dimen.zoomout_vertical_position)
                + DisplayData.getYoffset();
        mDragNDropZoomHorizontalPosition = mNormalGridHorizontalPosition;
        // Reads the drag-and-drop zoom scale as a float from a fraction resource.
        TypedValue out = new TypedValue();
        res.getValue(R.fraction.apptray_zoom_position, out, true);
        mDragNDropZoomPosition = out.getFloat();

        // The bounds are refreshed first. Then abort stops any running scroll, and moveTo restarts
        // it from the current position under the new bounds.
        updateScrollBounds();
        mScrollController.abort();
        mScrollController.moveTo(mScrollController.getCurrent());
        // Re-applies the forced zoom without notifying, because the positions just set are the
        // unzoomed ones.
        if (mIsZoomedOutForced) {
            zoomTo(mZoomedOutMaxPosition, false);
        }
        super.onSceneSizeChanged(mScene, oldWidth, oldHeight, width, height);
    }

    public void gotoDefaultPage() {
        mScrollController.moveTo(mAdapter.getDefaultPage());
    }

    @Override
    protected PageView createPage(Scene scene, int index, float backPlateWidth, float backPlateHeight,
            float width, float height) {
        AppTrayPageView page = new AppTrayPageView(scene, index, backPlateWidth, backPlateHeight);
        page.setSize(width, height);
        page.setEditModeBackplateEnabled(mUseEditModeBackplate);
        return page;
    }

    /**
     * Updates the current pages, skipping any child that is not an AppTrayPageView, and stores the
     * flag for pages made later.
     */
    public void enableEditModeBackplate(boolean enable) {
        for (Component child : mPages) {
            if (child instanceof AppTrayPageView) {
                AppTrayPageView page = (AppTrayPageView)child;
                page.setEditModeBackplateEnabled(enable);
            }
        }
        mUseEditModeBackplate = enable;
    }

    @Override
    protected PageView updatePage(Scene scene, PageView convert, int index, float backPlateWidth,
            float backPlateHeight, float width, float height) {
        // The cast assumes recycled pages were built by createPage.
        AppTrayPageView page = (AppTrayPageView)convert;
        page.setSize(width, height);
        page.updateBackplateSize(backPlateWidth, backPlateHeight);
        page.setEditModeBackplateEnabled(mUseEditModeBackplate);
        return convert;
    }

    protected void updateScrollBounds() {
        // Keeps the left bound and sets the right bound to the last page index.
        mScrollController.setBounds(mScrollController.getBoundsMin(), getRightmostPage());
    }

    @Override
    public int getPageCount() {
        // Pages run from index 0 to the rightmost, hence the +1; a rightmost index of 2 gives 3
        // pages.
        return getRightmostPage() + 1;
    }

    /**
     * Changing either the touch flag or the drag flag cancels any down-swipe tracking in progress.
     */
    public void setTouchEnabled(boolean enabled) {
        if (enabled != mTouchEnabled) {
            mTouchEnabled = enabled;
            mDownSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
        }
    }

    public void setDragEnabled(boolean enabled) {
        if (enabled != mDragEnabled) {
            mDragEnabled = enabled;
            mDownSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
        }
    }

    /**
     * With touch off, nothing reaches the detectors or children and the event counts as
     * unconsumed. With drag off, children still get events but scrolls and down swipes are not
     * tracked. The result comes only from the children.
     */
    @Override
    public boolean onDispatchTouchEvent(MotionEvent ev) {
        boolean consumed = false;
        if (mTouchEnabled) {
            if (mDragEnabled) {
                mScrollGestureDetector.onTouchEvent(ev);
                mDownSwipeGestureDetector.onTouchEvent(ev);
            }
            consumed = getScene().dispatchTouchEventToChildren(this, ev);
        }
        return consumed;
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent ev) {
        return getScene().dispatchHoverEventToChildren(this, ev);
    }

    @Override
    public void setDescendantAlpha(float alpha) {
        // Background alpha follows the descendant alpha only while dimming is on and animation was
        // requested.
        if (mBackgroundDimmingEnabled && mAnimateBackground) {
            mBackgroundAlpha = alpha;
        }
        super.setDescendantAlpha(alpha);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBackgroundDimmingEnabled) {
            // Scales the scrim colour's alpha byte and keeps its RGB; an alpha byte of 128 at 0.5
            // gives 64.
            int alpha = (int)(mBackgroundAlpha * (mBackgroundColor >>> 24));
            canvas.drawColor((alpha << 24) | (mBackgroundColor & 0xFFFFFF));
        }
        super.onDraw(canvas);
    }

    /**
     * Both transfer zoom calls do nothing while zoom-out is forced, so a drag cannot undo it.
     */
    public void startTransferZoom() {
        if (!mIsZoomedOutForced) {
            zoomTo(mZoomedOutMaxPosition);
        }
    }

    public void endTransferZoom(boolean notifyListener) {
        if (!mIsZoomedOutForced) {
            zoomTo(0, notifyListener);
        }
    }

    public void forceZoomOut(boolean forceZoomOut) {
        mIsZoomedOutForced = forceZoomOut;
        if (forceZoomOut) {
            zoomTo(mZoomedOutMaxPosition);
        } else {
            // Releasing the forced zoom returns to 0 and notifies listeners.
            zoomTo(0, true);
        }
    }

    @Override
    public void updateConfiguration(Grid grid) {
        super.updateConfiguration(grid);

        updateResourceValues();
    }

    private void updateResourceValues() {
        ResourceManager res = HomeApplication.getResourceManager(mScene.getContext());
        // One TypedValue is reused for all three reads, since each getValue call fills it again.
        TypedValue out = new TypedValue();
        res.getValue(R.fraction.apptray_zoomed_position, out, true);
        mZoomedOutMaxPosition = out.getFloat();
        res.getValue(R.fraction.apptray_normal_screen_fraction_per_page_modifier, out, true);
        mScreenFractionPerPageModifier = out.getFloat();
        res.getValue(R.fraction.apptray_zoomed_screen_fraction_per_page_modifier, out, true);
        mZoomedScreenFractionPerPageModifier = out.getFloat();
    }

    @Override
    public void onZoomUpdated(float zoomPosition) {
        // Grid positions are blended with Utils.linear from the normal positions toward the
        // drag-and-drop positions by the same zoomPosition.
        mZoomPosition = mDragNDropZoomPosition * zoomPosition;
        setGridHorizontalPosition(Utils.linear(mNormalGridHorizontalPosition,
                mDragNDropZoomHorizontalPosition, zoomPosition));
        setGridVerticalPosition(Utils.linear(mNormalGridVerticalPosition,
                mDragNDropZoomVerticalPosition, zoomPosition));
        updateFromTouch();
    }

    @Override
    protected void updateFromTouch(boolean fastUpdate) {
        float depth = getDepth();
        // z is the zoom scaled by depth. Depth and culling are recomputed only when forced or when
        // z moved by more than 0.0001.
        float z = mZoomPosition * depth;

        mScrollableContent.setPosition(mGridHorizontalPosition, mGridVerticalPosition);

        if (fastUpdate || Math.abs(z - mScrollableContent.getZ()) > 0.0001f) {
            setLocationZ(z);
            Scene scene = getScene();

            // Shrinks the scene rectangle about its centre by a factor taken from the content's
            // world Z. At world Z 0 the factor is 1; at worldZ/depth 0.94 it is 0.5, so a
            // 1000-wide scene culls to 250..750.
            float culling = (1.88f - mScrollableContent.getWorldZ()
                    / depth)
                    / 1.88f;
            float left = 0;
            float top = 0;
            float right = scene.getWidth();
            float bottom = scene.getHeight();
            float centerX = left + (left + right) * 0.5f;
            float centerY = top + (top + bottom) * 0.5f;
            left = centerX + (left - centerX) * culling;
            right = centerX + (right - centerX) * culling;
            top = centerY + (top - centerY) * culling;
            bottom = centerY + (bottom - centerY) * culling;
            mScrollableContent.setCullingArea(left, top, right, bottom);
        }
        // Pages are repositioned on every call, even when z did not change, because scrolling
        // alone moves them.
        animatePages();
        getScene().invalidate();
    }

    private void animatePages() {
        int nbrPages = mPages.getNbrChildren();
        if (nbrPages == 0) {
            return;
        }

        // A zoom below -0.05 counts as zoomed out and selects the zoomed width modifier.
        boolean isZoomedOut = mZoomPosition < -0.05f;

        // Calculate the current space for all pages view:
        float scrollableWidthInPixels = getWidth();
        if (isZoomedOut) {
            scrollableWidthInPixels *= mZoomedScreenFractionPerPageModifier;
        } else {
            scrollableWidthInPixels *= mScreenFractionPerPageModifier;
        }

        float distanceInFractionOfPages;

        // Animation:
        for (int index = 0; index < nbrPages; index++) {

            PageView page = mPages.getChild(index);
            distanceInFractionOfPages = page.getPagePosition() - getScrollPosition();

            page.setY(0);
            // x is the page's offset in pages from the scroll position times the page width; page
            // 3 at scroll 2.5, with width 1080 and modifier 1, lands at 540.
            page.setX(distanceInFractionOfPages * scrollableWidthInPixels);
        }
    }

    @Override
    public boolean onDelegateKeyboardFocus(KeyboardFocusManager keyboardFocusManager,
            int keyCode) {
        // Keyboard focus goes to the first focusable descendant of the tray.
        Component currentFirstFocusable = keyboardFocusManager.findFirstFocusable(this);
        return keyboardFocusManager.focus(currentFirstFocusable, keyCode);
    }

    /**
     * Back presses are never consumed here.
     */
    public boolean onBackButtonPressed() {
        return false;
    }

    public void onHomeButtonPressed() {
    }

    /**
     * If pages were removed behind the current position, scrolling moves to the new last page; at
     * position 4 with rightmost 2, it moves to 2. Otherwise only the bounds change.
     */
    @Override
    protected void adjustScrollBounds() {
        float leftBounds = mScrollController.getBoundsMin();
        float rightBounds = getRightmostPage();
        float currentPosition = getScrollPosition();
        if (currentPosition > rightBounds) {
            mScrollController.setBounds(leftBounds, rightBounds);
            mScrollController.moveTo(rightBounds);
        } else {
            mScrollController.setBounds(leftBounds, rightBounds);
        }
    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
    }

    @Override
    public void onConfigurationChanged(Scene scene, Configuration newConfig) {
    }

    @Override
    public void onGestureEvent(GestureDetector detector, GestureDetector.GestureEvent event) {
        // A cancelled gesture can leave the scroll between pages, so it snaps to the nearest one.
        if (event == GestureDetector.GestureEvent.CANCELED) {
            snapToClosestPage();
        }
    }

    public void setAnimateBackgroundDim(boolean animate) {
        mAnimateBackground = animate;
        // With dimming on, turning animation off pins the scrim to full alpha; turning it on keeps
        // the current alpha until the next setDescendantAlpha.
        if (mBackgroundDimmingEnabled && !animate) {
            mBackgroundAlpha = 1f;
        }
    }

    private class ScrollListener extends ListTouchHelper.Listener.Adapter {
        /**
         * Page at the start of the current move. It stays MIN_VALUE until a move starts, so a stop
         * with no recorded start counts as a page change.
         */
        int mCurrentPage = Integer.MIN_VALUE;

        @Override
        public void onMoveStarted(float position, float velocity) {
            notifyInteractionStart();

            // Cancels touch tracking inside the scrolled content once a drag turns into a scroll.
            mScene.cancelTouch(mScrollableContent);

            mCurrentPage = getCurrentPage();
        }

        @Override
        public void onMove(float position, float velocity) {
            // An unchanged position is skipped, to avoid a relayout.
            if (position != mScrollPosition) {
                setScrollPosition(position);
                updateFromTouch();
            }
        }

        @Override
        public void onStop(float position) {
            notifyInteractionEnd();

            Accessibility accessibility = mScene.getAccessibility();

            int currentPage = getCurrentPage();
            // Announces the 1-based page and the total only when the page changed and
            // accessibility is on; stopping on index 1 of 4 pages formats 2 and 4.
            if (currentPage != mCurrentPage && accessibility.isEnabled()) {
                accessibility.sendEvent(
                        AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        String.format(mScene.getContext().getString(R.string.screen_template),
                                currentPage + 1, getPageCount()));
            }
            mCurrentPage = currentPage;
        }
    }

}
