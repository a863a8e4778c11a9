/*
 * Shows a folder's contents as a dimmed overlay across the whole scene: a clipped panel holds a
 * header and a grid of items, and it grows out of the closed folder's icon and shrinks back into
 * it. open() hides the closed view, sizes this component to the scene (which lays the panel out
 * near the icon) and starts the open animation. close() either runs the reverse animation or
 * finishes at once, and closeAnimationCallback then shows the closed view again and tells the
 * listener. The adapter supplies the items and reports name changes and item shortfalls through
 * the observer interface, while header clicks are passed on to the listener. A request to locate
 * an item that arrives during the open animation is stored and replayed when the animation
 * finishes.
 */
package com.midevo.home.folder;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentListeners;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.TouchArea;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Animation;
import com.midevo.home.DisplayData;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.presenter.view.IconLabelView;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.WiggleAnimation;
import com.midevo.home.util.MathUtil;

public class OpenFolderView extends Component implements Scene.LifeCycleListener, OpenFolderAdapter.FolderDataObserver {
    /**
     * Turns animation progress t into the alpha byte of a black dim colour whose RGB stays zero.
     * For example, t = 0.5 gives round(153 * 0.5) = 77, shifted into the top 8 bits.
     */
    private class DimAnimation extends Animation {
        @Override
        public void onUpdate(float t, float dt) {
            mDimColor = Math.round(DIM_ALPHA * t) << 24;
        }
    }

    /**
     * Shrinks and fades the panel to nothing, lowers the dim, hides the panel at the end and then
     * calls closeAnimationCallback. The dim sub-animation's index is kept so that close() can
     * restart the dim from its current level instead of from full.
     */
    private class FolderCloseAnimation extends ComponentAnimation {
        private final int mAnimDim;

        public FolderCloseAnimation(Component target, long duration) {
            super(target, duration);
            setInterpolator(HomeAnimationUtils.getAccelerateInterpolator());
            setScaling(1.0f, 0.0f);
            setAlpha(1.0f, 0.0f);
            setDescendantAlpha(1.0f, 0.0f);
            setInvisibleOnEnd(true);
            // This 1 to 0 range is only the initial one; close() replaces the start value through
            // setDim before each run.
            mAnimDim = addAnimation(new DimAnimation().setRange(1.0f, 0.0f));
            addListener(new Animation.Listener() {
                @Override
                public void onFinish(Animation anim) {
                    closeAnimationCallback();
                }

                @Override
                public void onStart(Animation anim) {
                    // no-op
                }
            });
        }

        public Animation getDim() {
            return getAnimation(mAnimDim);
        }

        public void setDim(float startDim, float endDim) {
            getDim().setRange(startDim, endDim);
        }
    }

    private class FolderOpenAnimation extends ComponentAnimation {
        public FolderOpenAnimation(Component target, long duration) {
            super(target, duration);
            setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            setScaling(0.0f, 1.0f);
            setAlpha(0.0f, 1.0f);
            setDescendantAlpha(0.0f, 1.0f);
            setVisibleOnStart(true);
            addAnimation(new DimAnimation());
            addListener(new Animation.Listener() {
                @Override
                public void onFinish(Animation anim) {
                    // The flag is cleared before the stored item is replayed, so locateItem acts
                    // at once instead of storing the item again.
                    mOpenAnimRunning = false;
                    if (mDelayedLocateItem != null) {
                        locateItem(mDelayedLocateItem);
                        mDelayedLocateItem = null;
                    }
                    if (mListener != null) {
                        mListener.onOpen();
                    }
                }

                @Override
                public void onStart(Animation anim) {
                    // no-op
                }
            });
        }
    }

    /**
     * The panel container. Both event handlers return false and consume nothing. The position
     * overrides keep the grid's culling area in step with wherever the panel moves, which matters
     * because the animations move the panel every frame.
     */
    private class FolderView extends TouchArea {

        private boolean mIgnoreHoverEvent = false;

        public FolderView(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onHover(int action, boolean isInside, float localX, float localY,
                MotionEvent event) {
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                // When the action equals 17 the flag is cleared, so the next hover outside the
                // panel is announced again.
                if (action == 17) {
                    // Reset the hover state.
                    mIgnoreHoverEvent = false;
                }

                // Announces leaving the panel only once, rather than on every hover event outside
                // it, until the flag is reset.
                if (!isInside && !mIgnoreHoverEvent) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            mScene.getContext().getString(R.string.tts_outside_open_folder));
                    mIgnoreHoverEvent = true;
                }
            }
            return false;
        }

        @Override
        public boolean onTouch(int action, boolean isInside, float localX, float localY,
                MotionEvent event) {
            return false;
        }

        @Override
        public void setPosition(float x, float y) {
            super.setPosition(x, y);
            // Drawing area has changed, so the grid's culling area must follow.
            mGridView.updateCullingArea();
        }

        @Override
        public void setX(float x) {
            super.setX(x);
            // Drawing area has changed, so the grid's culling area must follow.
            mGridView.updateCullingArea();
        }

        @Override
        public void setY(float y) {
            super.setY(y);
            // Drawing area has changed, so the grid's culling area must follow.
            mGridView.updateCullingArea();
        }
    }

    /**
     * A reusable output holder for getRelativePosition, so that open and close do not allocate.
     */
    private static class Position {
        public float x;
        public float y;
    }

    public interface OpenFolderViewListener {
        public void onClose();
        public void onDeleteClicked();
        public void onLabelClicked();
        public void onOpen();
    }

    private static final String TAG = "OpenFolderView";
    private static final long OPEN_DURATION = 200L;

    /**
     * 255 * 0.6 rounds to 153. close() divides the current alpha byte by this value to recover the
     * dim progress.
     */
    protected static final int DIM_ALPHA = Math.round(255 * 0.6f);
    private Component mClosedFolderView;
    private final FolderCloseAnimation mCloseAnim;
    /**
     * An ARGB colour with zero RGB. DimAnimation writes it and onDraw paints it over the whole
     * canvas.
     */
    private int mDimColor;
    /**
     * The item to locate once the open animation finishes. close() clears it so that it is not
     * replayed after a later open.
     */
    private Item mDelayedLocateItem;

    private boolean mOpenAnimRunning;
    private OpenFolderViewListener mListener;
    private final FolderView mFolderView;
    private final GridView mGridView;
    private final Position mPos = new Position();
    private OpenFolderAdapter mAdapter;
    private final FolderOpenAnimation mOpenAnim;

    private final OpenFolderHeaderView mHeaderView;
    private String mLabel;
    private final KeyboardFocusManager mKeyboardFocusManager;
    /**
     * Starts true and makes close() act only once for each open().
     */
    private boolean mIsClosed = true;

    public OpenFolderView(final Scene scene, KeyboardFocusManager keyboardFocusManager) {
        super(scene);

        prepareForDrawing();
        mKeyboardFocusManager = keyboardFocusManager;

        // Every focusable descendant added anywhere below this component is tagged into one
        // keyboard focus group, and the tag is removed again when it leaves.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component target, Component parent) {
                if (target instanceof KeyboardFocusManager.Focusable) {
                    target.setProperty("KeyboardFocusGroup", "OpenFolderViewGroup");
                }
            }

            @Override
            public void onComponentRemoved(Component target, Component parent) {
                if (target instanceof KeyboardFocusManager.Focusable) {
                    target.removeProperty("KeyboardFocusGroup");
                }
            }
        });

        // Stays hidden until open() is called.
        setVisible(false);

        mFolderView = new FolderView(scene);
        mFolderView.setClippingEnabled(true);
        mGridView = new GridView(scene, keyboardFocusManager);
        mGridView.setScrollDirection(0);
        mGridView.setClippingEnabled(true);

        mHeaderView = new OpenFolderHeaderView(scene);
        mHeaderView.setOnClickListener(new OpenFolderHeaderView.OpenFolderHeaderListener() {
            @Override
            public void onLabelClicked() {
                if (mListener != null) {
                    mListener.onLabelClicked();
                }
            }

            @Override
            public void onDeleteClicked() {
                if (mListener != null) {
                    mListener.onDeleteClicked();
                }
            }
        });

        mFolderView.addChild(mHeaderView);
        mFolderView.addChild(mGridView);
        addChild(mFolderView);
        // The pivot sits at the horizontal centre of the top edge, so the scale animations grow
        // and shrink the panel from there.
        mFolderView.setPivotPoint(0.5f, 0);
        setCameraProjection(2);

        // Both animations drive the same panel with the same base duration. close() shortens its
        // run according to the panel's current alpha.
        mOpenAnim = new FolderOpenAnimation(mFolderView, OPEN_DURATION);
        mCloseAnim = new FolderCloseAnimation(mFolderView, OPEN_DURATION);
    }

    /**
     * Runs at the end of the close animation, or directly for an unanimated close. Setting
     * mClosedFolderView to null also stops onDraw from painting the icon and makes later layouts
     * skip their work.
     */
    private void closeAnimationCallback() {
        setVisible(false);
        mClosedFolderView.setVisible(true);
        mClosedFolderView = null;
        if (mListener != null) {
            mListener.onClose();
        }
    }

    /**
     * Simulates that the user scrolls one item up or down. There is no logic
     * that handles if there are no more items to scroll to in the given direction.
     *
     * @param direction -1 to scroll up, 1 to scroll down
     */
    public void scrollContent(int direction) {
        // -1 scrolls up and 1 scrolls down. Any other value, such as 0 or 2, is only logged.
        if (direction == -1) {
            mGridView.scrollContent(GridView.ScrollDirection.SCROLL_DIRECTION_UP);
        } else if (direction == 1) {
            mGridView.scrollContent(GridView.ScrollDirection.SCROLL_DIRECTION_DOWN);
        } else {
            Log.w(TAG, "Invalid scroll direction. Ignoring request.");
        }
    }

    public void setListener(OpenFolderViewListener listener) {
        mListener = listener;
    }

    /**
     * closedFolderView must be non-null, because its position and visibility are used at once.
     */
    public void open(Component closedFolderView) {
        mIsClosed = false;
        mClosedFolderView = closedFolderView;
        mClosedFolderView.setVisible(false);

        mHeaderView.resetState();
        mFolderView.setScaling(1f);
        mFolderView.setDescendantAlpha(1f);

        // setSize triggers updateOpenFolderSizeAndPosition, which needs mClosedFolderView to be
        // set, so this must come after the assignment above. Turning off item animations lets the
        // grid jump to its new layout instead of animating into it.
        enableItemAnimations(false);
        setSize(mScene.getWidth(), mScene.getHeight());
        enableItemAnimations(true);

        // The panel stays hidden until the open animation makes it visible on its start, while the
        // overlay itself is shown now.
        mFolderView.setVisible(false);
        setVisible(true);

        // Drops a pending close animation. If it were left running, its finish would hide this
        // overlay and clear mClosedFolderView in the middle of the new open.
        mScene.removeTask(mCloseAnim);

        // The animation starts at the closed view's world position, converted into the panel's own
        // position coordinates, and ends at the panel's laid-out position.
        getRelativePosition(mFolderView, mClosedFolderView.getWorldX(), mClosedFolderView.getWorldY(),
                mPos);
        mOpenAnim.reset();
        mOpenAnim.setPosition(mPos.x, mPos.y, mFolderView.getX(), mFolderView.getY());
        mScene.addTask(mOpenAnim);
        mScene.invalidateComponent(this);

        mOpenAnimRunning = true;
    }

    /**
     * Fits the grid into the free scene space, then places the panel. Horizontally it stays near
     * the icon but is clamped inside the screen; vertically it goes above the icon if it fits,
     * otherwise below, otherwise at the top. Both axes are measured from the scene centre. The
     * method does nothing while no closed view is set, and it needs an adapter for the item count.
     */
    private void updateOpenFolderSizeAndPosition() {
        ResourceManager rm = HomeApplication.getResourceManager(mScene.getContext());
        float sceneWidth = mScene.getWidth();
        float sceneHeight = mScene.getHeight();
        float headerHeight = mHeaderView.getHeight();
        boolean isPortrait = sceneHeight > sceneWidth;
        // A nonzero Z removes the screen margin from every calculation below.
        boolean enableScaleAdjustment = getZ() != 0;
        float screenBoundsMargin = enableScaleAdjustment ? 0.0f : rm.getDimensionPixelSize(R.dimen.open_folder_screen_margin);

        if (mClosedFolderView != null) {

            // Get the icon view if the closed folder is an IconLabelView
            Component iconView = mClosedFolderView instanceof IconLabelView ? ((IconLabelView) mClosedFolderView).getImage()
                    : mClosedFolderView;
            float closeViewHeight = iconView.getHeight();

            float freeHeightForGrid = sceneHeight
                    - DisplayData.getBottomOffset()
                    - DisplayData.getTopOffset()
                    - headerHeight
                    - screenBoundsMargin;
            float freeWidthForGrid = sceneWidth - DisplayData.getRightOffset()
                    - screenBoundsMargin;

            mGridView.updateGridSize(freeHeightForGrid, freeWidthForGrid, mAdapter.getItemCount(),
                    isPortrait);
            mFolderView.setSize(mGridView.getWidth(), mGridView.getHeight() + headerHeight);

            // Default position of item layout for the open folder animation
            float modifier = isPortrait ? 0f : DisplayData.getRightOffset();

            float gridXPosition = getGridLocationClamped(
                    sceneWidth,
                    iconView.getWorldX() - sceneWidth / 2,
                    mGridView.getWidth(),
                    screenBoundsMargin,
                    /* headerViewModifier = */0,
                    modifier,
                    /* minOffset = */0);

            // Candidate locations just above and just below the closed folder icon
            float locationAboveClosedIcon = iconView.getWorldY(mScene) - 0.1f * closeViewHeight
                    - closeViewHeight / 2;
            float locationBelowClosedIcon = iconView.getWorldY(mScene) + 0.3f * closeViewHeight
                    + closeViewHeight / 2;

            // A positive spaceAvailableAbove means that a panel whose bottom is at locationAbove
            // keeps its top more than the margin below the top offset. With a scene height of
            // 1000, a folder height of 300, a margin of 20, a top offset of 0 and above = 140, the
            // space is 500 - 300 - 20 + 140 = 320, so Y becomes 140 - 300 = -160.
            float defaultSpaceRequirement = sceneHeight / 2 - mFolderView.getHeight() - screenBoundsMargin;
            float spaceAvailableAbove = defaultSpaceRequirement + locationAboveClosedIcon
                    - DisplayData.getTopOffset();
            // A positive spaceAvailableBelow means that a panel starting at locationBelow ends
            // more than the margin above the bottom offset. With an icon at Y -400 (above = -460,
            // below = -320) the space above is 180 - 460 < 0, the space below is 180 + 320 = 500,
            // and so Y = -320.
            float spaceAvailableBelow = defaultSpaceRequirement - locationBelowClosedIcon
                    - DisplayData.getBottomOffset();

            // Fall back to the topmost position if the folder fits neither above nor below
            float gridYPosition = DisplayData.getTopOffset() + screenBoundsMargin - sceneHeight / 2;
            if (spaceAvailableAbove > 0) {
                gridYPosition = locationAboveClosedIcon - mFolderView.getHeight();
            } else if (spaceAvailableBelow > 0) {
                gridYPosition = locationBelowClosedIcon;
            }

            mHeaderView.setWidth(mFolderView.getWidth());
            mFolderView.setX(gridXPosition);
            mFolderView.setY(gridYPosition);
            // The header is pinned to the top centre of the panel and the grid hangs from the
            // header's bottom centre. Both snap to whole pixels, and the grid scroll returns to
            // its start.
            Layouter.place(mHeaderView, 0.5f, 0.0f, mFolderView, 0.5f, 0.0f);
            Layouter.place(mGridView, 0.5f, 0.0f, mHeaderView, 0.5f, 1.0f);
            Layouter.snapToPixel(mHeaderView, 0.5f, 0.5f);
            Layouter.snapToPixel(mGridView, 0.5f, 0.5f);
            mGridView.resetScrollPostion();
        }
    }

    /**
     * Clamps a centred coordinate so that the panel stays inside the scene length minus the
     * margin. With a length of 1080, a margin of 40, a folder of 600 and zero offsets, the bounds
     * are ±220, so an icon at X 500 (that is, -40) is kept, while one at 1000 (460) is clamped to
     * 220.
     */
    private float getGridLocationClamped(float sceneLength, float defaultClosedFolderPosition,
            float openFolderLength, float screenBoundsMargin, float headerViewModifier, float maxOffset,
            float minOffset) {
        float minFolderViewLocation = (openFolderLength - (sceneLength - screenBoundsMargin)) / 2
                + headerViewModifier
                + minOffset;
        float maxFolderViewLocation = (sceneLength - screenBoundsMargin - openFolderLength) / 2
                - maxOffset;

        return MathUtil.clamp(
                defaultClosedFolderPosition,
                minFolderViewLocation,
                maxFolderViewLocation);
    }

    /**
     * Converts world coordinates to a position in the coordinate system
     * of the given component's position.
     */
    private void getRelativePosition(Component c, float wx, float wy, Position out) {
        // For c at x 10 with world x 110, a world point of 50 maps to 10 + 50 - 110 = -50.
        out.x = c.getX() + wx - c.getWorldX();
        out.y = c.getY() + wy - c.getWorldY();
    }

    /**
     * Each size change re-lays out the panel. The scene is redrawn only while the overlay is
     * shown.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        updateOpenFolderSizeAndPosition();
        if (isVisible()) {
            mScene.invalidate();
        }
    }

    public void layout() {
        updateOpenFolderSizeAndPosition();
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight, int width, int height) {
        enableItemAnimations(false);
        setSize(width, height);
        enableItemAnimations(true);
    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
        // no-op
    }

    @Override
    public void onSceneDraw(Scene scene, Canvas canvas) {
        // no-op
    }

    @Override
    public void onConfigurationChanged(Scene scene, Configuration newConfig) {
        // no-op
    }

    /**
     * The dim is painted after super.onDraw. The closed folder view is kept hidden in its normal
     * place while the overlay is up, so it is made visible only for the moment drawAt paints it
     * above the dim at its world position.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(mDimColor);
        if (mClosedFolderView != null) {
            mClosedFolderView.setVisible(true);
            final float wx = mClosedFolderView.getWorldX();
            final float wy = mClosedFolderView.getWorldY();
            mClosedFolderView.drawAt(canvas, wx, wy);
            mClosedFolderView.setVisible(false);
        }
    }

    public void close(boolean animated) {
        if (! mIsClosed) {
            // Make sure the closed item is focused, or if not possible (missing,
            // hidden) the focus is set to null.
            mIsClosed = true;
            // If the closed view cannot take keyboard focus, the last focus is cleared instead.
            if (!mKeyboardFocusManager.focus(mClosedFolderView)) {
                mKeyboardFocusManager.setLastFocused(null);
            }

            // Stops the open animation so it cannot fight the close, and clears the flag so that
            // later locate requests are not deferred.
            mScene.removeTask(mOpenAnim);
            mOpenAnimRunning = false;

            getRelativePosition(mFolderView, mClosedFolderView.getWorldX(), mClosedFolderView.getWorldY(),
                    mPos);
            if (animated) {
                final float alpha = mFolderView.getAlpha();
                // The close runs for less time the more transparent the panel is: at alpha 0.5 it
                // runs round(200 * 0.5) = 100 ms.
                final long duration = Math.round(OPEN_DURATION * alpha);
                mCloseAnim.reset();
                mCloseAnim.setPosition(mFolderView.getX(), mFolderView.getY(), mPos.x, mPos.y);
                mCloseAnim.setScaling(mFolderView.getScalingX(), 0f);
                mCloseAnim.setAlpha(alpha, 0f);
                // Set dim start value according to current color
                mCloseAnim.setDim((mDimColor >>> 24) / (float) DIM_ALPHA, 0f);
                mCloseAnim.setDuration(duration);
                mScene.addTask(mCloseAnim);
            } else {
                closeAnimationCallback();
            }
            mScene.invalidateComponent(this);
            mDelayedLocateItem = null;
        }
    }

    /**
     * Unregisters from the old adapter so that it stops calling this view. Passing null detaches
     * the grid and leaves the label unchanged.
     */
    public void setAdapter(OpenFolderAdapter folderAdapter) {
        if (mAdapter != null) {
            mAdapter.unregisterFolderDataObserver(this);
        }
        mAdapter = folderAdapter;
        mGridView.setAdapter(folderAdapter);
        if (mAdapter != null) {
            setLabel(folderAdapter.getFolderName());
            mAdapter.registerFolderDataObserver(this);
        }
    }

    /**
     * A null label or an unchanged one is ignored. Otherwise the header is re-placed directly
     * above the grid's top centre.
     */
    public void setLabel(String label) {
        if (label != null && !label.equals(mLabel)) {
            mLabel = label;
            mHeaderView.setLabel(label);
            // Re-align header to fit above changed contents
            Layouter.place(mHeaderView, 0.5f, 1.0f, mGridView, 0.5f, 0.0f);
        }
    }

    /**
     * Gets number of currently set columns for folder grid.
     *
     * @return Number of columns.
     *
     * @see #updateOpenFolderSizeAndPosition()
     * @see GridView#updateGridSize(float, float, int, boolean)
     */
    public int getNumberOfColumns() {
        return mGridView.getNumberOfColumns();
    }

    @Override
    public void onFolderNameChanged(String folderName) {
        // The name is read back from the adapter rather than taken from the argument.
        setLabel(mAdapter.getFolderName());
    }

    @Override
    public void onBelowMinimumNumberOfFolderItems() {
        // Closes immediately, without animation, which shows the closed view again and calls
        // onClose.
        close(false);
    }

    public void setShowDeleteButton(boolean visible) {
        mHeaderView.setShowDeleteButton(visible);
    }

    public void setShowEditIcon(boolean visible) {
        mHeaderView.setShowEditIcon(visible);
    }

    /**
     * Gets the index of the gridview item visible on given screen coordinates.
     *
     * @param screenCoord length-2 array with x and y coordinates in position [0] and [1] respectively
     */
    public int getItemIndexAtScreenLocation(float[] screenCoord) {
        // A coordinate array of any other length throws here, whereas getItemViewFraction returns
        // -1 instead.
        if (screenCoord.length != 2) {
            throw new IllegalArgumentException("Coordinates must be of size == 2");
        }
        int col = mGridView.getCol(screenCoord[0]);
        int row = mGridView.getRow(screenCoord[1]);
        return mGridView.getItemIndex(col, row);
    }

    /**
     * Get the fraction of the view where the given screen coordinate is compared to the total view width.
     *
     * @param screenCoord length-2 array with x and y coordinates in position [0] and [1] respectively
     * @return The fraction of the given x-value
     */
    public float getItemViewFraction(float[] screenCoord) {
        if (screenCoord.length != 2) {
            return -1;
        }
        return mGridView.getcolumnFraction(screenCoord[0]);
    }

    public float getGridHeight() {
        return mGridView.getHeight();
    }

    public void cancelItemPressed() {
        mScene.cancelTouch(this);
    }

    /**
     * While the open animation runs, only the latest request is kept, because each new call
     * overwrites the last. Otherwise the grid scrolls to the item's view and wiggles it; an item
     * with no view in the grid is ignored.
     */
    public void locateItem(Item item) {
        // Postpone until opening animation has finished
        if (mOpenAnimRunning) {
            mDelayedLocateItem = item;
        } else {
            PageItemView itemView = mGridView.getItemView(item);
            if (itemView != null) {
                mGridView.scrollTo(itemView);
                WiggleAnimation wiggleAnimation = new WiggleAnimation(itemView, 1.1f);
                mScene.addTask(wiggleAnimation);
            }
        }
    }

    public void reloadViewContent() {
        // Not implemented
    }

    /**
     * Enables/disables item animations of contained gridview.
     *
     * @param enable Whether animations should be enabled - true, or disabled - false
     */
    public void enableItemAnimations(boolean enable) {
        mGridView.enableItemAnimations(enable);
    }
}
