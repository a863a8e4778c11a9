/*
 * Lays out an adapter's item views as a grid of fixed-size cells inside a clipped, scrollable
 * panel, with a nine-patch background, fade images at the top and bottom, and a scrollbar that
 * fades in and out. setSize places the child components and then recomputes the column and row
 * counts, the scroll bounds and each item's cell position. Adapter notifications go through
 * handleContentChanged, which reuses views by unique id, animates moved items to their new cells
 * and shrinks out removed ones. Touch events reach a gesture detector through a transparent touch
 * area, and the detector drives a ListTouchHelper whose position is counted in cells. Its listener
 * moves the item container and fades the scrollbar through a spring-driven scheduler task.
 */
package com.midevo.home.folder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.LongSparseArray;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Rectangle;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.TouchArea;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Animation;
import com.midevo.flix.util.GestureDetector;
import com.midevo.flix.util.ListTouchHelper;
import com.midevo.flix.util.Scheduler;
import com.midevo.flix.util.SpringDynamics;
import com.midevo.home.ComponentFocusListener;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageLocation;
import com.midevo.home.ui.pageview.PageViewGroup;
import com.midevo.home.ui.pageview.PageViewObserver;
import com.midevo.home.util.MathUtil;

import java.util.HashMap;
import java.util.Map;

public class GridView extends TouchArea implements Scene.Touchable.Dispatcher, ComponentFocusListener,
        PageViewObserver {

    /**
     * Named directions used by scrollContent; the layout code itself switches on the int
     * mScrollDirection instead.
     */
    public enum ScrollDirection {
        SCROLL_DIRECTION_UP, //
        SCROLL_DIRECTION_DOWN, //
        SCROLL_DIRECTION_RIGHT, //
        SCROLL_DIRECTION_LEFT
    }

    /**
     * Holds every item view; scrolling moves this one component, and the clipping view around it
     * hides what falls outside.
     */
    private final Component mItemContainer;

    private final float mCellWidth;

    private final float mCellHeight;

    private final KeyboardFocusManager mKeyboardFocusManager;

    private final NinePatchImage mTopFadeImage;

    private final NinePatchImage mBottomFadeImage;

    private final NinePatchImage mBackground;

    private final Component mClippingView;

    private final TouchArea mTouchScrollArea;

    private final int mScrollbarWidth;

    private final int mScrollbarHeight;

    /**
     * Row limits read from resources and used only by updateGridSize to choose a height.
     */
    private final int mMinRows;

    private final int mMaxRows;

    private final int mMaxColumns;

    private final GestureDetector mGestureDetector;

    /**
     * Space left below the clipping view, so items stop this far short of the grid's bottom edge.
     */
    private final int mGridBottomPadding;

    private int mNumberOfColumns;

    private int mNumberOfRows;

    /**
     * Item count from the adapter at the last content change; grid size and hit testing depend on
     * it.
     */
    private int mNumberOfItems;

    /**
     * Scrollbar coordinate recorded by setSize at scroll position 0, along the scroll axis;
     * updateScrollBarPosition offsets from it.
     */
    private float mScrollbarStartPosition;

    /**
     * Largest scroll position in cells, for example 5 rows with room for 3 gives 2; set by
     * updateScrollBounds.
     */
    private float mMaxScrollPosition;

    private float mMaxScrollbarAlpha;

    private Rectangle mScrollbar;

    private ScrollBarFadeTask mScrollbarFadeTask;

    private SpringDynamics mScrollBarFadeDynamics;

    private OpenFolderAdapter mAdapter;

    /**
     * 0 scrolls vertically through rows and 1 scrolls horizontally through columns; other values
     * skip both branches of the layout code.
     */
    private int mScrollDirection = 0;

    private ListTouchHelper mTouchScrollController;

    private ListTouchHelper.Listener mTouchListener;

    /**
     * Set on ACTION_DOWN inside the grid so that later events of the same gesture are still
     * dispatched after the finger leaves the bounds.
     */
    private boolean mInPressedState = false;

    /**
     * True when the content overflows the visible area, which is different from whether
     * setScrollingEnabled has created the scroll controller.
     */
    private boolean mScrollingEnabled;

    /**
     * At most one move animation per view; placeItemView cancels the old one before starting a new
     * one.
     */
    private final Map<PageItemView, Animation> mOngoingMoveAnimations = new HashMap<PageItemView, Animation>();

    /**
     * Scratch map from unique id to view, filled and emptied within each handleContentChanged
     * call.
     */
    private final LongSparseArray<PageItemView> mCurrentItemViews;

    private boolean mIsItemAnimationsEnabled = true;

    public GridView(Scene scene, KeyboardFocusManager keyboardFocusManager) {
        super(scene);
        mKeyboardFocusManager = keyboardFocusManager;
        mCurrentItemViews = new LongSparseArray<PageItemView>();

        Resources resources = scene.getContext().getResources();
        ResourceManager resourceManager = HomeApplication.getResourceManager(scene.getContext());

        mCellWidth = resourceManager.getDimensionPixelSize(R.dimen.folder_cell_width);
        mCellHeight = resourceManager.getDimensionPixelSize(R.dimen.folder_cell_height);

        // Used for both the left and the right inner margin below.
        float mContentSideMarginsLeft = resourceManager
                .getDimensionPixelSize(R.dimen.folder_layout_horizontal_margin);
        float mContentSideMarginsBottom = resourceManager
                .getDimensionPixelSize(R.dimen.folder_handle_height);
        float mContentSideMarginsTop = resourceManager
                .getDimensionPixelSize(R.dimen.folder_layout_top_margin);

        mMaxColumns = resourceManager.getInteger(R.integer.folder_max_columns);
        mMaxRows = resourceManager.getInteger(R.integer.folder_max_rows);
        mMinRows = resourceManager.getInteger(R.integer.folder_min_rows);

        float density = resources.getDisplayMetrics().density;
        // Scrollbar thickness and length in pixels: 3 and 50 density-independent pixels scaled by
        // the display density.
        mScrollbarWidth = Math.round(3 * density);
        mScrollbarHeight = Math.round(50 * density);

        if (FolderUtil.hasAllFolderResourcesVersion1(resources)) {
            mTopFadeImage = new NinePatchImage(scene, R.drawable.scroll_top_house);
            mBottomFadeImage = new NinePatchImage(scene, R.drawable.scroll_bottom_house);
        } else {
            mTopFadeImage = new NinePatchImage(scene, R.drawable.scroll_fade_top);
            mBottomFadeImage = new NinePatchImage(scene, R.drawable.scroll_fade_bottom);
        }
        mBackground = new NinePatchImage(scene);

        mClippingView = new Component(scene);
        mClippingView.setName("ClippingView");
        mClippingView.setClippingEnabled(true);

        mItemContainer = new Component(scene);
        mItemContainer.setName("ItemContainer");

        mTopFadeImage.setName("TopFadeImage");
        mBottomFadeImage.setName("BottomFadeImage");

        // Covers the whole grid and passes touches to the gesture detector for scrolling.
        mTouchScrollArea = new GridTouchScrollArea(scene);
        mTouchScrollArea.setTrackTouchFromOutside(false);

        // The order of addChild sets the draw order, with the fade images on top, and the reverse
        // of it is the order that touch dispatch tries.
        mClippingView.addChild(mItemContainer);
        addChild(mBackground);
        addChild(mClippingView);
        addChild(mTouchScrollArea);
        addChild(mTopFadeImage);
        addChild(mBottomFadeImage);

        mGestureDetector = new GestureDetector(scene.getContext());

        // mScrollDirection is still 0 here, so the controller created now is set up for vertical
        // scrolling.
        setScrollingEnabled(true);
        setId(R.id.folder_grid_view);
        if (FolderUtil.hasAllFolderResourcesVersion1(resourceManager.getResources())) {
            setBackground(R.drawable.bg_house);
        } else {
            setBackground(R.drawable.bg);
        }
        setInnerMargin(new RectF(mContentSideMarginsLeft, mContentSideMarginsTop,
                mContentSideMarginsLeft, mContentSideMarginsBottom));

        mGridBottomPadding = resourceManager
                .getDimensionPixelSize(R.dimen.folder_cell_height_padding);
    }

    public void setBackground(int resId) {
        // Throws IllegalArgumentException if the resource cannot be decoded as a nine-patch,
        // leaving the current background in place.
        Bitmap ninePatch = NinePatchImage.decodeNinePatch(//
                mScene.getContext().getResources(), resId, null);
        if (ninePatch != null) {
            mBackground.setNinePatchBitmap(ninePatch);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void setAdapter(OpenFolderAdapter adapter) {
        // Unregistering stops the old adapter's notifications from rebuilding this grid.
        if (mAdapter != null) {
            mAdapter.unregisterObserver(this);
        }

        mAdapter = adapter;

        if (mAdapter != null) {
            mAdapter.registerObserver(this);
        }

        // The old views are released and removed from the container. onContentChanged then
        // rebuilds the views from the new adapter, or from none.
        removeAllGridItemViews();
        onContentChanged();
    }

    /**
     * If called with true, the touch scroll controller and the scrollbar are created if they do
     * not exist yet.
     * 
     * If called with false, the touch scroll controller and the scrollbar are removed.
     */
    public void setScrollingEnabled(boolean enable) {
        if (enable) {
            if (mTouchScrollController == null) {
                createScrollController(getScene().getContext());
                createScrollbar();
            }
        } else {
            removeTouchController();
            removeScrollbar();
        }
    }

    private void removeTouchController() {
        if (mTouchScrollController != null) {
            // Detaching from both the detector and the listener means later gestures no longer
            // move the content.
            mGestureDetector.removeGestureListener(mTouchScrollController);
            mTouchScrollController.removeListener(mTouchListener);
            mTouchScrollController = null;
        }
    }

    private void removeScrollbar() {
        if (mScrollbar != null) {
            mClippingView.removeChild(mScrollbar);
            mScrollbar = null;
            // The fade task writes to mScrollbar on every update, so it is taken off the scheduler
            // together with the scrollbar.
            getScene().getScheduler().removeTask(mScrollbarFadeTask);
        }
    }

    @Override
    public void setSize(float width, float height) {
        // Sizes are set before the Layouter.place calls below, because placement uses the sizes of
        // the components.
        super.setSize(width, height);
        mBackground.setSize(width, height);
        mTouchScrollArea.setSize(width, height);
        mTopFadeImage.setSize(width, mTopFadeImage.getHeight());
        mBottomFadeImage.setSize(width, mBottomFadeImage.getHeight());
        // The clipping view is shorter by the bottom padding, and the item container is then given
        // the same size.
        mClippingView.setSize(width, height - mGridBottomPadding);
        mItemContainer.setSizeToParent();

        // The culling rectangle is derived from the new width and height.
        updateCullingArea();

        Layouter.place(mBackground, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mTopFadeImage, 0.5f, 0.0f, this, 0.5f, 0.0f);
        Layouter.place(mClippingView, 0.5f, 0.0f, mTopFadeImage, 0.5f, 0.0f);
        Layouter.place(mBottomFadeImage, 0.5f, 1.0f, mBackground, 0.5f, 1.0f);
        Layouter.snapToPixel(mBottomFadeImage);
        Layouter.snapToPixel(mTopFadeImage);

        if (mScrollbar != null) {
            if (mScrollDirection == 0) {
                mScrollbar.setSize(mScrollbarWidth, mScrollbarHeight);
                // Place scrollbar slightly outside the right edge of the folder
                Layouter.place(mScrollbar, 1.0f, 0.0f, this, 1.02f, 0.0f, 2);
                // Recorded here, after placement, as the bar's position at scroll 0.
                mScrollbarStartPosition = mScrollbar.getY();
            } else if (mScrollDirection == 1) {
                mScrollbar.setSize(mScrollbarHeight, mScrollbarWidth);
                Layouter.place(mScrollbar, 0.0f, 1.0f, this, 0.0f, 1.0f);
                mScrollbarStartPosition = mScrollbar.getX();
            }
        }
        // The grid counts need the new size, the scroll bounds need the row or column count, and
        // the cell positions need both, hence this order.
        calculateGridSize(width, height);
        updateScrollBounds();
        layoutGridItems();
    }

    @Override
    public void setPosition(float x, float y) {
        // The culling area is in world coordinates, so any move of the grid has to recompute it.
        super.setPosition(x, y);
        updateCullingArea();
    }

    @Override
    public void setX(float x) {
        super.setX(x);
        updateCullingArea();
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        updateCullingArea();
    }

    /**
     * Builds a world-space rectangle inside the inner margins; for example, world x 200, width 400
     * and margins of 20 give x from 20 to 380.
     */
    public void updateCullingArea() {
        RectF innerMargin = getInnerMargin();
        // World x and y here are the grid's centre, which is why half the size is subtracted.
        float cullingMinX = getWorldX() - getWidth() / 2f + innerMargin.left;
        float cullingMinY = getWorldY() - getHeight() / 2f + innerMargin.top;
        float cullingMaxX = cullingMinX + getWidth() - innerMargin.right;
        float cullingMaxY = cullingMinY + getHeight() - innerMargin.bottom;
        setCullingArea(cullingMinX, cullingMinY, cullingMaxX, cullingMaxY);
    }

    /**
     * Re-targets every view in the container to the cell for its index, animating it when its
     * position changes.
     */
    private void layoutGridItems() {
        int nbrOfChildren = mItemContainer.getNbrChildren();
        // Remember that the pageLocation col + row does NOT represent the x + y of a child
        // of this class. It represents the child's position in the grid.
        PageLocation pageLocation = PageLocation.obtain();
        for (int i = 0; i < nbrOfChildren; i++) {
            PageItemView pageItemView = (PageItemView)mItemContainer.getChild(i);
            populatePageLocation(pageLocation, i);
            placeItemView(pageItemView, pageLocation);
        }
        pageLocation.recycle();
    }

    private void populatePageLocation(PageLocation pageLocation, int pagePosition) {
        // The adapter maps a child index to a grid position; for example, position 7 with 3
        // columns gives col 1 and row 2.
        int position = mAdapter.getPosition(pagePosition);
        // A zero column count, before any size is known, puts every item at col 0 and row 0
        // instead of dividing by zero.
        pageLocation.col = mNumberOfColumns != 0 ? position % mNumberOfColumns : 0;
        pageLocation.row = mNumberOfColumns != 0 ? position / mNumberOfColumns : 0;
    }

    public void enableItemAnimations(boolean enabled) {
        mIsItemAnimationsEnabled = enabled;
    }

    private boolean isItemAnimationsEnabled() {
        return mIsItemAnimationsEnabled;
    }

    /**
     * The start position is read before the old animation is removed, so a view that is mid-move
     * continues from where it is now.
     */
    private void placeItemView(PageItemView itemView, PageLocation pageLocation) {
        final float endX = calculateXPosition(pageLocation);
        final float endY = calculateYPosition(pageLocation);
        float startX = itemView.getX();
        float startY = itemView.getY();

        // Also layout item view to set its size
        itemView.layout((int)mCellWidth, (int)mCellHeight);

        // Halt any ongoing move animation for this item
        Animation ongoingAnimation = mOngoingMoveAnimations.remove(itemView);
        if (ongoingAnimation != null) {
            getScene().removeTask(ongoingAnimation);
        }

        // Views already in their cell are left as they are, and any animation halted above is not
        // restarted.
        if (startX != endX || startY != endY) {
            if (isItemAnimationsEnabled()) {
                // Create move animation
                final ComponentAnimation moveAnimation = new ComponentAnimation(itemView) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Drops the map entry once the view arrives, so the map holds only running
                        // animations.
                        mOngoingMoveAnimations.remove(itemView);
                    }
                };
                moveAnimation.setDuration(300L);
                moveAnimation.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
                moveAnimation.setX(startX, endX);
                moveAnimation.setY(startY, endY);

                // Add to and start animation
                mOngoingMoveAnimations.put(itemView, moveAnimation);
                getScene().addTask(moveAnimation);
            } else {
                itemView.setPosition(endX, endY);
            }
        }
    }

    @Override
    public void onComponentFocused(Component component) {
        // Only available when scrolling is enabled
        if (mTouchScrollController != null) {
            // Inverts calculateYPosition to get the focused view's row; for a view exactly one
            // cell high in row 4 it gives 4, and the snap then goes to 3.
            float row = (component.getY() - getInnerMargin().top - getPadding().top
                    - (component.getHeight() / 2) + (mItemContainer.getHeight() / 2))
                    / mCellHeight;
            mTouchScrollController.snapTo(row - component.getHeight() / mCellHeight);
        }
    }

    /**
     * Updates the content when the adapter has notified of new items.
     */
    private void handleContentChanged() {
        // Counted before the container is cleared, so it reflects the views shown before this
        // update.
        final int nbrOfExistingItems = mItemContainer.getNbrChildren();

        // On a first fill every view would otherwise animate in from its default position; with
        // animations off it is placed directly.
        if (nbrOfExistingItems == 0) {
            // There are no existing item views, so don't animate in any items either
            enableItemAnimations(false);
        }

        if (mAdapter != null) {

            final int numberOfItems = mAdapter.getItemCount();
            // The grid size is recomputed only when the count changes, because it depends on
            // nothing else from the adapter.
            if (numberOfItems != mNumberOfItems) {
                mNumberOfItems = numberOfItems;
                calculateGridSize(getWidth(), getHeight());
            }

            // Save all existing item views in the container in a sparse array for recycling
            for (int i = 0; i < nbrOfExistingItems; i++) {
                PageItemView existingItemView = (PageItemView)mItemContainer.getChild(i);
                final Item item = existingItemView != null ? existingItemView.getItem() : null;
                if (item != null) {
                    mCurrentItemViews.put(item.getUniqueId(), existingItemView);
                }
            }

            // Clear the item container and populate grid with new/recycled views
            mItemContainer.clear();
            PageLocation pageLocation = PageLocation.obtain();
            for (int i = 0; i < mNumberOfItems; i++) {
                // The key is the adapter's item id, so a view is reused only when that id equals
                // the unique id it was stored under.
                PageItemView gridItemView = mCurrentItemViews.get(mAdapter.getItemId(i));
                if (gridItemView != null) {
                    // Remove it so that only stale views remain in the array
                    mCurrentItemViews.remove(mAdapter.getItemId(i));
                }
                if (gridItemView == null) {
                    // Creates and returns a new item view
                    gridItemView = mAdapter.getItemView(i);
                } else {
                    // Update the old item view
                    mAdapter.updateItemView(gridItemView, i);
                }

                // Only add the item to the item container if a view was obtained
                if (gridItemView != null) {
                    populatePageLocation(pageLocation, i);
                    placeItemView(gridItemView, pageLocation);
                    // placeItemView runs before the view is re-added, so a reused view animates
                    // from its old coordinates.
                    mItemContainer.addChild(gridItemView);

                    // Make sure the first item has keyboard focus
                    if (i == 0) {
                        mKeyboardFocusManager.focus(gridItemView);
                    }
                }
            }
            pageLocation.recycle();

            // Animate-out and recycle stale item views
            final int nbrOfDeletedItems = mCurrentItemViews.size();
            for (int i = 0; i < nbrOfDeletedItems; i++) {
                final PageItemView deletedItemView = mCurrentItemViews.valueAt(i);
                if (isItemAnimationsEnabled()) {
                    // Added back only for the length of the animation; onFinish releases it and
                    // removes it from the container.
                    mItemContainer.addChild(deletedItemView);
                    // Fade away and shrink out the deleted item view until it disappears entirely
                    final ComponentAnimation deleteAnimation = new ComponentAnimation(
                            deletedItemView) {
                        @Override
                        public void onFinish() {
                            deletedItemView.release();
                            mItemContainer.removeChild(deletedItemView);
                            super.onFinish();
                        }
                    };
                    deleteAnimation.setDuration(300L);
                    deleteAnimation.setInterpolator(PageViewGroup.DELETE_ITEM_INTERPOLATOR);
                    deleteAnimation.setDescendantAlpha(1.0f, 0.0f);
                    deleteAnimation.setScaling(1.0f, 0.25f);
                    getScene().addTask(deleteAnimation);
                } else {
                    deletedItemView.release();
                }
            }
            // Emptying the map keeps stale views from being matched on the next update.
            mCurrentItemViews.clear();
            updateScrollBounds();
        } else {
            // There is no adapter - remove all grid item views and
            // reset scrolling bounds.
            removeAllGridItemViews();
            // With no adapter the bounds collapse to 0 to 0, which leaves nothing to scroll.
            if (mTouchScrollController != null) {
                mTouchScrollController.setBounds(0.0f, 0.0f);
            }
        }

        // Re-enable item animations (may have been disabled at the start of this method)
        enableItemAnimations(true);
    }

    private void handlePageItemOrderChanged() {
        layoutGridItems();
    }

    private void removeAllGridItemViews() {
        // Each view is released before the container drops it; the null check skips any child that
        // is not a view.
        final int nbrOfViews = mItemContainer.getNbrChildren();
        PageItemView pageItemView;
        // Release each page item view before clearing the container
        for (int i = 0; i < nbrOfViews; i++) {
            pageItemView = (PageItemView)mItemContainer.getChild(i);
            if (pageItemView != null) {
                pageItemView.release();
            }
        }
        mItemContainer.clear();
    }

    private void updateScrollBounds() {
        // Both branches set the touch scroll controller's bounds only when it exists, since
        // setScrollingEnabled(false) removes it.
        if (mScrollDirection == 0) {
            // In vertical mode the visible height excludes both the inner margins and the padding.
            RectF totalMargin = getTotalMargin();
            float horizontalMargins = totalMargin.top + totalMargin.bottom;
            float heightForPlacingItems = (getHeight() - horizontalMargins);
            // Can come out negative when the rows fit; for example, 2 rows of 120 in 360 pixels
            // gives -1, and then scrolling stays disabled.
            mMaxScrollPosition = mNumberOfRows - (heightForPlacingItems / mCellHeight);
            if (mTouchScrollController != null) {
                mTouchScrollController.setBounds(0.0f, mMaxScrollPosition);
            }
            mScrollingEnabled = mNumberOfRows * mCellHeight > heightForPlacingItems;
        } else if (mScrollDirection == 1) {
            mMaxScrollPosition = mNumberOfColumns - (getWidth() / mCellWidth);
            if (mTouchScrollController != null) {
                mTouchScrollController.setBounds(0.0f, mMaxScrollPosition);
            }
            mScrollingEnabled = mNumberOfColumns * mCellWidth > getWidth();
        }
        if (mScrollingEnabled) {
            mTopFadeImage.setVisible(true);
            mBottomFadeImage.setVisible(true);
        } else {
            mTopFadeImage.setVisible(false);
            mBottomFadeImage.setVisible(false);
        }
        if (mScrollbar != null) {
            mScrollbar.setVisible(mScrollingEnabled);
        }
        // Non-overflowing content is snapped back to scroll 0, so a shrink never leaves it offset.
        if (!mScrollingEnabled) {
            mItemContainer.setPosition(0.0f, 0.0f);
        }
    }

    /**
     * Requires the scroll controller to exist; any fling is aborted before jumping back to
     * position 0.
     */
    protected void resetScrollPostion() {
        mTouchScrollController.abort();
        mTouchScrollController.moveTo(0.0f);
    }

    /**
     * Calculates the number of columns and rows of the grid.
     * 
     * @param width the width of the widget
     * @param height the height of the widget
     */
    private void calculateGridSize(float width, float height) {
        // Unlike updateScrollBounds, only the inner margin is subtracted here, not the padding.
        RectF innerMargin = getInnerMargin();
        float availableWidth = width - (innerMargin.left + innerMargin.right);
        float availableHeight = height - (innerMargin.top + innerMargin.bottom);
        if (mScrollDirection == 0) {
            // For example, 500 pixels of width with 120 pixel cells gives 4 columns, and 10 items
            // then need ceil(2.5) = 3 rows; at least 1 of each is kept even when nothing fits.
            mNumberOfColumns = Math.max(1, (int)Math.floor(availableWidth / mCellWidth));
            mNumberOfRows = Math.max(1, (int)Math.ceil(mNumberOfItems / (double)mNumberOfColumns));
        } else if (mScrollDirection == 1) {
            // In horizontal mode the height fixes the row count and the columns grow with the
            // items.
            mNumberOfRows = (int)Math.floor(availableHeight / mCellHeight);
            mNumberOfColumns = (int)Math.ceil(mNumberOfItems / (double)mNumberOfRows);
        }
    }

    private float calculateXPosition(PageLocation pageLocation) {
        // Positions are measured from the container's centre: col 0 in a 480 pixel container with
        // 120 pixel cells gives -240 + 60 + margin + padding.
        float xPos = pageLocation.col * mCellWidth - (mItemContainer.getWidth() / 2.0f)
                + (mCellWidth / 2.0f) + getInnerMargin().left + getPadding().left;
        return xPos;
    }

    private float calculateYPosition(PageLocation pageLocation) {
        float yPos = pageLocation.row * mCellHeight - (mItemContainer.getHeight() / 2.0f)
                + (mCellHeight / 2.0f) + getInnerMargin().top + getPadding().top;
        return yPos;
    }

    /**
     * @return the column for the given coordinate
     */
    protected int getCol(float x) {
        int col = -1;
        // Coordinates at or past the width give -1; only horizontal mode adds the scroll offset,
        // converted from cells to pixels.
        if (x < mWidth) {
            float scrollPosition = mScrollDirection == 0 ? 0
                    : mTouchScrollController.getPosition();
            float positionInContainer = x + mCellWidth * (scrollPosition);
            col = (int)(positionInContainer / mCellWidth);
        }
        return col;
    }

    /**
     * @return the row for the given coordinate
     */
    protected int getRow(float y) {
        int row = -1;
        if (y < mHeight) {
            // For example, y 250 scrolled 1.5 rows with 100 pixel cells gives 250 + 150 = 400,
            // which is row 4.
            float scrollPosition = mScrollDirection == 0 ? mTouchScrollController
                    .getPosition() : 0;
            float positionInContainer = y + mCellHeight * (scrollPosition);
            row = (int)(positionInContainer / mCellHeight);
        }
        return row;
    }

    protected int getItemIndex(int col, int row) {
        int index = -1;
        if (col >= 0 && row >= 0) {
            // For example, col 2 and row 1 in 4 columns gives 6; with only 6 items this is past
            // the last index and becomes -1.
            index = mNumberOfColumns * row + col;
        }
        if (index > mNumberOfItems - 1) {
            index = -1;
        }
        return index;
    }

    protected float getcolumnFraction(float x) {
        float colFraction = -1;
        if (x < mWidth) {
            float scrollPosition = mScrollDirection == 0 ? 0
                    : mTouchScrollController.getPosition();
            float positionInContainer = x + mCellWidth * (scrollPosition);
            // The fraction of the cell to the left of x, for example 250 with 100 pixel cells
            // gives 0.5.
            colFraction = positionInContainer % mCellWidth / mCellWidth;
        }
        return colFraction;
    }

    protected void scrollContent(ScrollDirection direction) {
        final float currentPosition = mTouchScrollController.getPosition();

        // The target position moves between 0 and mMaxScrollPosition
        if (mScrollDirection == 0) {
            if (direction == ScrollDirection.SCROLL_DIRECTION_UP && currentPosition > 0) {
                mTouchScrollController.moveTo(currentPosition - 0.08f);
            } else if (direction == ScrollDirection.SCROLL_DIRECTION_DOWN
                    && currentPosition < mMaxScrollPosition) {
                mTouchScrollController.moveTo(currentPosition + 0.08f);
            }
        } else {
            if (direction == ScrollDirection.SCROLL_DIRECTION_LEFT && currentPosition > 0) {
                mTouchScrollController.moveTo(currentPosition - 0.08f);
            } else if (direction == ScrollDirection.SCROLL_DIRECTION_RIGHT
                    && currentPosition < mMaxScrollPosition) {
                mTouchScrollController.moveTo(currentPosition + 0.08f);
            }
        }
    }

    /**
     * Moves the item container and the scrollbar to the given scroll position.
     * 
     * @param scrollPosition the scroll position in number of cells
     */
    private void updateScrollPosition(float scrollPosition) {
        // The axis that does not scroll stays at 0, so the container moves along only one axis.
        float x = 0;
        float y = 0;
        if (mScrollbar != null) {
            updateScrollBarPosition(scrollPosition);
        }
        if (mScrollDirection == 0) {
            // The offset is negative because content moves up as the position grows; 1.5 rows of
            // 120 pixels puts the container at y -180.
            y = -scrollPosition * mCellHeight;
        } else if (mScrollDirection == 1) {
            x = -scrollPosition * mCellWidth;
        }
        mItemContainer.setPosition(x, y);

        invalidate();
    }

    private void updateScrollBarPosition(float scrollPosition) {
        // The fraction of the way through the scroll range; for example, position 1 of a maximum
        // of 2 moves the bar halfway along its track.
        float scrollBarPosition = scrollPosition / mMaxScrollPosition;
        if (mScrollDirection == 0) {
            RectF innerMargin = getInnerMargin();
            float scrollBarDistance = getHeight() - innerMargin.top - innerMargin.bottom
                    - mScrollbar.getHeight();
            mScrollbar.setY(mScrollbarStartPosition + (scrollBarDistance * scrollBarPosition));
        } else if (mScrollDirection == 1) {
            float scrollBarDistance = getWidth() - mScrollbar.getWidth();
            mScrollbar.setX(mScrollbarStartPosition + (scrollBarDistance * scrollBarPosition));
        }
    }

    private void invalidate() {
        // Redraws only the grid's own rectangle in scene coordinates.
        getScene().invalidate(getDrawnLeft(), getDrawnTop(), getDrawnLeft() + getWidth(),
                getDrawnTop() + getHeight());
    }

    private void createScrollController(Context context) {
        mTouchScrollController = new ListTouchHelper(context, getScene().getScheduler());
        // The direction is fixed when the controller is created, so setScrollDirection has no
        // effect on an existing controller.
        if (mScrollDirection == 0) {
            mTouchScrollController.setDirection(0, true);
        } else {
            mTouchScrollController.setDirection(1, true);
        }
        mTouchScrollController.adjustScrolling(2.0f, 2.0f, 1.1f, 3.0f);
        mTouchScrollController.setRubberbandLength(3.0f);
        // The bounds start empty and updateScrollBounds widens them once a size and item count are
        // known.
        mTouchScrollController.setBounds(0.0f, 0.0f);
        mTouchListener = new TouchScrollListener();
        mTouchScrollController.addListener(mTouchListener);
        mGestureDetector.addGestureListener(mTouchScrollController);
    }

    private void createScrollbar() {
        mScrollbar = new Rectangle(mScene);
        mScrollbar.setColor(0x80808080);
        mMaxScrollbarAlpha = 128 / 255.0f;
        // Starts fully transparent; onMove fades it in and onStop fades it out again.
        mScrollbar.setAlpha(0.0f);
        mClippingView.addChild(mScrollbar);

        mScrollBarFadeDynamics = new SpringDynamics();
        mScrollBarFadeDynamics.setSpring(100.0f, 1.0f);
        mScrollBarFadeDynamics.setTarget(0.0f);
        // The spring counts as at rest within 0.5/256 of its target, and at that point the fade
        // task stops.
        mScrollBarFadeDynamics.setAtRestDistance(0.5f / 256.0f);
        mScrollbarFadeTask = new ScrollBarFadeTask();
    }

    private void animateScrollbarAlphaTo(float alpha) {
        mScrollBarFadeDynamics.setTarget(alpha);
        // Removing the task before adding it keeps a single fade task on the scheduler while the
        // target is retargeted.
        getScene().removeTask(mScrollbarFadeTask);
        getScene().addTask(mScrollbarFadeTask);
    }

    /**
     * Only stores the value; layout, grid size and scroll bounds use it from the next setSize or
     * content change.
     */
    public void setScrollDirection(int scrollDirection) {
        mScrollDirection = scrollDirection;
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        boolean ret = false;
        final int action = event.getAction();

        // Inside the bounds or during a tracked press, the event is offered to the children from
        // topmost to bottom until one takes it, and true is returned either way.
        if (mInPressedState || contains(event.getX(), event.getY())) {
            if (action == MotionEvent.ACTION_DOWN) {
                mInPressedState = true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mInPressedState = false;
            }

            for (int i = getNbrChildren() - 1; i >= 0; i--) {
                Component child = getChild(i);
                if (child.isVisible() && !child.isCulled()
                        && getScene().dispatchTouchEventTo(child, event)) {
                    ret = true;
                    break;
                }
            }
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        boolean ret = false;

        // Unlike touch, hover has no press tracking and reports true only when a child handles it.
        if (contains(event.getX(), event.getY())) {
            for (int i = getNbrChildren() - 1; i >= 0; i--) {
                Component child = getChild(i);
                if (child.isVisible() && !child.isCulled()
                        && getScene().dispatchHoverEventTo(child, event)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public boolean onTouch(int gesture, boolean insideArea, float localX, float localY,
            MotionEvent event) {
        // Claims touches inside the grid's area and lets the others pass.
        return insideArea;
    }

    @Override
    public boolean onHover(int gesture, boolean insideArea, float localX, float localY,
            MotionEvent event) {
        return false;
    }

    public int getNumberOfColumns() {
        return mNumberOfColumns;
    }

    /**
     * A linear search by unique id through the views currently in the container; returns null when
     * none matches.
     */
    public PageItemView getItemView(Item item) {
        int nbrChildren = mItemContainer.getNbrChildren();
        Component child;
        PageItemView itemView;
        for (int i = 0; i < nbrChildren; i++) {
            child = mItemContainer.getChild(i);
            if (child instanceof PageItemView) {
                itemView = (PageItemView)child;
                if (itemView.getItem().getUniqueId() == item.getUniqueId()) {
                    return itemView;
                }
            }
        }
        return null;
    }

    public void scrollTo(PageItemView pageItemView) {
        // Does nothing unless the content overflows; the target inverts calculateYPosition or
        // calculateXPosition and is capped at the maximum position.
        if (mScrollingEnabled) {
            // Calculate scroll target, don't let it exceed max scroll position
            float scrollTarget = 0;

            if (mScrollDirection == 0) {
                scrollTarget = (pageItemView.getY() - getInnerMargin().top - getPadding().top
                        - (pageItemView.getHeight() / 2) + (mItemContainer.getHeight() / 2))
                        / mCellHeight;
                scrollTarget = Math.min(scrollTarget, mMaxScrollPosition);
            } else if (mScrollDirection == 1) {
                scrollTarget = (pageItemView.getX() - getInnerMargin().left - getPadding().left
                        - (pageItemView.getWidth() / 2) + (mItemContainer.getWidth() / 2))
                        / mCellWidth;
                scrollTarget = Math.min(scrollTarget, mMaxScrollPosition);
            }

            // Move and scroll
            mTouchScrollController.moveTo(scrollTarget);
            // Calling moveEnd after moveTo ends the move at the target.
            mTouchScrollController.moveEnd();
        }
    }

    @Override
    public void onContentChanged() {
        handleContentChanged();
    }

    @Override
    public void onPageItemChanged(long uniqueId) {
        // Any single item change rebuilds the whole grid the same way as a full content change;
        // the id is not used.
        handleContentChanged();

    }

    @Override
    public void onPageItemOrderChanged() {
        handlePageItemOrderChanged();
    }

    private class GridTouchScrollArea extends TouchArea {

        public GridTouchScrollArea(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouch(int gesture, boolean insideArea, float localX, float localY,
                MotionEvent event) {
            // Every event this area receives goes to the gesture detector, which drives the scroll
            // controller, and false means the event is not claimed here.
            mGestureDetector.onTouchEvent(event);
            return false;
        }

        @Override
        public boolean onHover(int gesture, boolean insideArea, float localX, float localY,
                MotionEvent event) {
            return false;
        }
    }

    private class TouchScrollListener extends ListTouchHelper.Listener.Adapter {

        @Override
        public void onMoveStarted(float position, float velocity) {
            // Once scrolling starts, touch on the item container is cancelled so that a drag is
            // not also taken as a press on an item.
            mScene.cancelTouch(mItemContainer);
        }

        @Override
        public void onMove(float targetPosition, float velocity) {
            // The scroll controller's current position, not the target, moves the content, so
            // rubber-banding and flings show as the controller reports them.
            if (mAdapter != null) {
                if (mScrollingEnabled) {
                    animateScrollbarAlphaTo(mMaxScrollbarAlpha);
                    updateScrollPosition(mTouchScrollController.getPosition());
                }
            }
        }

        @Override
        public void onStop(float position) {
            if (mScrollbar != null) {
                // Fades the scrollbar out once the motion stops; the task keeps running until the
                // spring comes to rest.
                animateScrollbarAlphaTo(0.0f);
                invalidate();
            }
        }
    }

    private class ScrollBarFadeTask implements Scheduler.Task {

        @Override
        public boolean onUpdate(long deltaTime) {
            // Returning false once the spring is at rest takes the task off the scheduler until
            // animateScrollbarAlphaTo adds it again.
            boolean keepRunning = false;
            mScrollBarFadeDynamics.update(deltaTime);
            mScrollbar.setAlpha(mScrollBarFadeDynamics.getValue());
            if (!mScrollBarFadeDynamics.isAtRest()) {
                invalidate();
                keepRunning = true;
            }
            return keepRunning;
        }
    }

    /**
     * Chooses a width and height that fit the screen and the item count, applies them through
     * setSize, and returns the row count cut to a whole number.
     */
    public int updateGridSize(float heightOnScreen, float widthOnScreen, int itemCount,
            boolean isPortrait) {
        RectF totalMargin = getTotalMargin();
        // For example, 520 pixels minus 40 of margins with 120 pixel cells gives 4, capped by
        // mMaxColumns.
        float columns = Math.min( //
                ((float)Math.floor((widthOnScreen - totalMargin.left - totalMargin.right)
                        / mCellWidth)), mMaxColumns);
        // Rows needed for every item, for example ceil(9 / 4) = 3.
        float maxRows = ((float)Math.ceil(itemCount / columns));
        float rows = (heightOnScreen - totalMargin.top - totalMargin.bottom) / mCellHeight;
        // Fractional rows are allowed here, so a partly visible row can show that there is more to
        // scroll to.
        rows = MathUtil.min(rows, maxRows, mMaxRows);
        // If there are at least mMinRows full rows of items but it was not
        // possible to fit them on screen, set the row count to mMinRows.
        // When in landscape mode we don't care if the row count is smaller.
        if (isPortrait && rows < mMinRows && maxRows >= mMinRows) {
            rows = mMinRows;
        }
        // Round rows down to nearest whole or half
        rows = (float)(Math.floor(rows * 2.0f) / 2.0);
        float width = columns * mCellWidth + totalMargin.left + totalMargin.right;
        float height = rows * mCellHeight + totalMargin.bottom + totalMargin.top;
        setSize(width, height);
        return (int)rows;
    }

    public RectF getTotalMargin() {
        // A new RectF on each call, so callers may change it without affecting the grid.
        return new RectF(getInnerMargin().left + getPadding().left, //
                getInnerMargin().top + getPadding().top, //
                getInnerMargin().right + getPadding().right, //
                getInnerMargin().bottom + getPadding().bottom);
    }
}
