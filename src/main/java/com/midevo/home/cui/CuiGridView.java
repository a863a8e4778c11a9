/*
 * Scrollable grid of item views that an adapter fills, laid out either in columns that scroll
 * sideways or in rows that scroll vertically below an optional header. When the adapter reports a
 * full change, onContentChanged releases the old views, asks the adapter for new ones, places each
 * at a centre-relative cell position and adds divider rectangles. Touches inside mTouchArea feed a
 * gesture detector, which drives a ListTouchHelper. Its SwipeListener moves mContainer by the
 * negative scroll position, slides the scrollbar and fades it through a spring that FadeTask
 * steps. Scroll bounds are only set during a rebuild, so they stay at zero until content arrives
 * with scrolling enabled.
 */
package com.midevo.home.cui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentListeners;
import com.midevo.flix.components.Group;
import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Rectangle;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.TouchArea;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.GestureDetector;
import com.midevo.flix.util.ListTouchHelper;
import com.midevo.flix.util.Scheduler;
import com.midevo.flix.util.SpringDynamics;
import com.midevo.home.ComponentFocusListener;
import com.midevo.home.DisplayData;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;

public class CuiGridView extends Component implements ComponentFocusListener {

    /**
     * Scheduler task that steps the fade spring and copies its value to the scrollbar alpha on
     * each update. It returns false once the spring is at rest, which is why the swipe listener
     * checks hasTask before adding it again. While the spring is still moving it requests a
     * redraw.
     */
    private class FadeTask implements Scheduler.Task {

        @Override
        public boolean onUpdate(long timeNow) {
            mFadeDynamics.update(timeNow);
            mScrollbar.setAlpha(mFadeDynamics.getValue());
            boolean keepRunning = true;

            if (mFadeDynamics.isAtRest()) {
                keepRunning = false;
            } else {
                invalidate();
            }
            return keepRunning;
        }
    }

    /**
     * Forwards adapter notifications: a change to the whole set triggers a full rebuild, while a
     * single position only refreshes that one existing view.
     */
    private class CuiGridViewDataObserver implements CuiGridViewObserver {

        @Override
        public void onChanged() {
            onContentChanged();
        }

        @Override
        public void onViewChanged(int position) {
            onItemChanged(position);
        }
    }

    /**
     * Follows the scroll controller's drag lifecycle. Start schedules the fade task and cancels
     * touch handling on mContainer. Each move fades the bar toward half alpha and repositions the
     * content. Stop fades the bar out.
     */
    private class SwipeListener extends ListTouchHelper.Listener.Adapter {

        @Override
        public void onMoveStarted(float position, float velocity) {
            if (!getScene().hasTask(mFadeTask)) {
                getScene().addTask(mFadeTask);
            }

            mScene.cancelTouch(mContainer);
        }

        @Override
        public void onMove(float position, float velocity) {
            animateScrollbarAlphaTo(0.5f);
            updateFromTouch();
        }

        @Override
        public void onStop(float position) {
            if (!getScene().hasTask(mFadeTask)) {
                getScene().addTask(mFadeTask);
            }
            // A target of 0 hides the bar; the fade task keeps running until the spring settles
            // there.
            animateScrollbarAlphaTo(0.0f);
            invalidate();
        }
    }

    /**
     * Current data source; null means an empty grid with scroll bounds of 0..0.
     */
    private CuiGridAdapter mAdapter;
    private final CuiGridViewDataObserver mDataObserver = new CuiGridViewDataObserver();
    /**
     * Holds only the item views, in the order they were added. It is re-added to mContainer on
     * every rebuild because mContainer.clear() drops it.
     */
    private final Group mGridItemViews;
    private final TouchArea mTouchArea;
    /**
     * Full-size touch area that claims every touch it receives; it is the first child added.
     */
    private final TouchArea mConsumer;
    private final Component mHeader;

    /**
     * mContainer holds the item views and dividers and is the part moved when scrolling;
     * mClipContainer wraps it and clips it in the vertical layout.
     */
    private final Component mContainer;
    private final Component mClipContainer;

    private ListTouchHelper mTouchController;
    private GestureDetector mGestureDetector;
    /**
     * True in portrait or when the landscape menu is horizontal; it picks the scroll axis and
     * every layout branch.
     */
    private final boolean mIsMenuHorizontal;
    private final boolean mIsMenuHorizontalInLandscape;
    /**
     * Read from a resource flag; it only affects horizontal menus, where it centres content that
     * is narrower than the scene.
     */
    private final boolean mCenterSmallMenus;

    private ListTouchHelper.Listener mTouchListener;

    // Dividers
    private final int mDividerSize;
    private final int mDividerColor;

    // Scrollbar
    private Rectangle mScrollbar;
    private final int mScrollbarWidth;
    private final int mScrollbarHeight;
    private SpringDynamics mFadeDynamics;
    private FadeTask mFadeTask;
    /**
     * Space reserved above the scroll area in the vertical layout: header height plus the
     * display's top offset, or just the top offset without a header. It stays 0 in the horizontal
     * layout.
     */
    private float mHeaderOffset = 0;
    /**
     * Scrollbar coordinate at scroll position 0, captured in setSize; updateFromTouch adds the
     * scrolled fraction of the free track to it.
     */
    private float mScrollbarStartPosition;

    /**
     * Read from resources only when a header is given; otherwise it stays 0.
     */
    private int mHeaderSize;
    private boolean mShowItemDividers = true;
    private final NinePatchImage mBackground;

    /**
     * Children are added in a fixed order: consumer, background, clip container holding the
     * content container, the optional header, then the touch area. createScrollbar adds the
     * scrollbar last when scrolling is on. No sizes are set here, so setSize must run before any
     * layout value is meaningful.
     */
    public CuiGridView(Scene scene, boolean isPortrait, boolean isMenuHorizontalInLandscape,
            boolean isScrollable, boolean showItemDividers, Component topMenu) {
        super(scene);
        setCameraProjection(2);
        mShowItemDividers = showItemDividers;

        mHeader = topMenu;

        final ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());
        mCenterSmallMenus = rm.getBoolean(R.bool.center_small_menus);

        mIsMenuHorizontalInLandscape = isMenuHorizontalInLandscape;
        mIsMenuHorizontal = isPortrait || isMenuHorizontalInLandscape;

        mDividerSize = rm.getDimensionPixelSize(R.dimen.cui_menu_divider_height);
        mDividerColor = rm.getColor(R.color.cui_menu_divider_color);

        if (mHeader != null) {
            mHeaderSize = rm.getDimensionPixelSize(R.dimen.cui_menu_top_menu_size);
        }

        mScrollbarWidth = rm.getDimensionPixelSize(R.dimen.cui_menu_scroll_width);
        mScrollbarHeight = rm.getDimensionPixelSize(R.dimen.cui_menu_scroll_height);

        // Tags each focusable component reported by the recursive hierarchy listener with one
        // shared KeyboardFocusGroup value, and removes the tag again on removal.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(final Component component, final Component added) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.setProperty("KeyboardFocusGroup", "CuiGridViewGroup");
                }
            }

            @Override
            public void onComponentRemoved(final Component component, final Component removed) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.removeProperty("KeyboardFocusGroup");
                }
            }
        });

        mConsumer = new TouchArea(scene) {
            @Override
            public boolean onTouch(int action, boolean isInsideComponent, float x, float y,
                    MotionEvent event) {
                return true;
            }

            @Override
            public boolean onHover(int action, boolean isInsideComponent, float x, float y,
                    MotionEvent event) {
                return false;
            }
        };
        addChild(mConsumer);

        // Passes only events inside its own bounds to the gesture detector, and returns false so
        // the touch is not marked as handled here.
        mTouchArea = new TouchArea(scene) {
            @Override
            public boolean onTouch(int action, boolean isInsideComponent, float x, float y,
                    MotionEvent event) {
                if (isInsideComponent) {
                    mGestureDetector.onTouchEvent(event);
                }
                return false;
            }

            @Override
            public boolean onHover(int action, boolean isInsideComponent, float x, float y,
                    MotionEvent event) {
                return false;
            }
        };

        // A horizontal menu in landscape prefers a dedicated horizontal background. Without one,
        // it falls back to the portrait variant of cui_menu_bg, loaded through a portrait
        // configuration, and keeps that bitmap's nine-patch padding.
        boolean hasBackground;
        if (!isPortrait && isMenuHorizontalInLandscape) {
            hasBackground = !ResourceManager.isNullResource(rm.getResources(),
                    R.drawable.cui_menu_bg_horizontal);
            if (hasBackground) {
                mBackground = new NinePatchImage(scene, R.drawable.cui_menu_bg_horizontal);
            } else {
                final Rect bgPadding = new Rect();
                Bitmap bgBitmap = ResourceManager.getNinePatchBitmapFromPotentialNullResource(
                        getPortraitResources(scene.getContext(), rm), R.drawable.cui_menu_bg,
                        bgPadding);
                if (bgBitmap != null) {
                    mBackground = new NinePatchImage(scene, bgBitmap);
                    mBackground.setNinePatchPadding(bgPadding);
                    hasBackground = true;
                } else {
                    // With no bitmap at all, an empty image is used, which the visibility check
                    // below hides.
                    mBackground = new NinePatchImage(scene);
                }
            }
        } else {
            hasBackground = !ResourceManager.isNullResource(rm.getResources(),
                    R.drawable.cui_menu_bg);
            mBackground = hasBackground ? new NinePatchImage(scene, R.drawable.cui_menu_bg)
                    : new NinePatchImage(scene);
        }

        // An empty background stays in the tree but hidden, so setSize can size and place it
        // unconditionally.
        if (!hasBackground) {
            mBackground.setVisible(false);
        }
        addChild(mBackground);

        mClipContainer = new Component(scene);
        addChild(mClipContainer);

        mContainer = new Component(scene);
        mClipContainer.addChild(mContainer);

        if (mHeader != null) {
            addChild(mHeader);
        }

        addChild(mTouchArea);

        // Not attached here; onContentChanged adds it to mContainer.
        mGridItemViews = new Group(scene);

        mGestureDetector = new GestureDetector(scene.getContext());
        // Must run after mGestureDetector exists, because createScrollController registers the
        // controller with it.
        setScroll(isScrollable);

        setId(R.id.cui_grid_view);
    }

    /**
     * Copies the current configuration with orientation forced to portrait and returns the
     * resources of a context built on it, so lookups resolve as in portrait whatever the current
     * orientation.
     */
    private Resources getPortraitResources(Context currentContext, ResourceManager rm) {
        Configuration currentConfiguration = rm.getResources().getConfiguration();
        Configuration newConfiguration = new Configuration(currentConfiguration);
        newConfiguration.orientation = Configuration.ORIENTATION_PORTRAIT;
        return currentContext.createConfigurationContext(newConfiguration).getResources();
    }

    /**
     * setAdapter(null) destroys the adapter and runs a rebuild with no adapter, which already
     * releases and clears the item views. The loop and the clears below then run on whatever
     * remains, before scrolling is torn down.
     */
    public void onDestroy() {
        setAdapter(null);
        final int nbrOfViews = mGridItemViews.getNbrChildren();
        for (int i = 0; i < nbrOfViews; i++) {
            final CuiGridItemView view = (CuiGridItemView) mGridItemViews.getChild(i);
            if (view != null) {
                view.release();
            }
        }
        mGridItemViews.clear();
        mContainer.clear();
        removeTouchController();
        removeScrollbar();
    }

    /**
     * The previous adapter is unregistered and destroyed, and its onDestroy drops all of its
     * observers, not just this one. Passing the current adapter again therefore destroys it and
     * registers this observer once more. A rebuild follows in every case, including null.
     */
    public void setAdapter(CuiGridAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterObserver(mDataObserver);
            mAdapter.onDestroy();
        }

        mAdapter = adapter;

        if (mAdapter != null) {
            mAdapter.registerObserver(mDataObserver);
        }

        onContentChanged();
    }

    /**
     * Enabling does nothing if a controller already exists. Bounds are only set by
     * onContentChanged, so enabling after content has arrived leaves them at 0..0 until the next
     * rebuild.
     */
    public void setScroll(boolean doScroll) {
        if (doScroll) {
            if (mTouchController == null) {
                createScrollController(getScene().getContext());
                createScrollbar();
            }
        } else {
            removeTouchController();
            removeScrollbar();
        }
    }

    private void removeTouchController() {
        if (mTouchController != null) {
            mGestureDetector.removeGestureListener(mTouchController);
            mTouchController.removeListener(mTouchListener);
            mTouchController = null;
        }
    }

    /**
     * Unschedules the fade task and takes the bar out of the tree; the field still holds its
     * reference.
     */
    private void removeScrollbar() {
        if (mScrollbar != null) {
            getScene().removeTask(mFadeTask);
            removeChild(mScrollbar);
        }
    }

    /**
     * In the horizontal layout, the touch area and clip container cover the whole view, and the
     * bar is placed and then moved by the negative bottom offset so it slides along x. In the
     * vertical layout, the scroll area is shortened by mHeaderOffset and clipping is turned on.
     * There the bar's width and height are swapped so it runs along y. The bar's start coordinate
     * is recorded in both layouts.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);

        mBackground.setContentSize(width, height);
        mConsumer.setSize(width, height);

        if (mIsMenuHorizontal) {
            Layouter.place(mBackground, 0.5f, 1f, this, 0.5f, 1f);

            mTouchArea.setSize(width, height);
            mClipContainer.setSize(width, height);
            mContainer.setSizeTo(mClipContainer);
            if (mScrollbar != null) {
                mScrollbar.setSize(mScrollbarWidth, mScrollbarHeight);

                Layouter.place(mScrollbar, 0f, 1f, this, 0f, 1f);
                mScrollbar.move(0, -DisplayData.getBottomOffset());
                mScrollbarStartPosition = mScrollbar.getX();
            }
        } else {
            Layouter.place(mBackground, 1f, 0.5f, this, 1f, 0.5f);

            if (mHeader != null) {
                mHeader.setSize(width, mHeaderSize);
                Layouter.place(mHeader, 0.5f, 0.0f, this, 0.5f, 0.0f);
                mHeader.move(0, DisplayData.getTopOffset());
                // Example: a header 80 tall and a top offset of 24 give 104, so the touch and clip
                // areas are height − 104 tall.
                mHeaderOffset = mHeader.getHeight() + DisplayData.getTopOffset();

                mTouchArea.setSize(width, height - mHeaderOffset);
                Layouter.place(mTouchArea, 0.5f, 0f, mHeader, 0.5f, 1f);

                mClipContainer.setSize(width, height - mHeaderOffset);
                mContainer.setSizeTo(mClipContainer);
                Layouter.place(mClipContainer, 0.5f, 0f, mHeader, 0.5f, 1f);
                mClipContainer.setClippingEnabled(true);

                if (mScrollbar != null) {
                    mScrollbar.setSize(mScrollbarHeight, mScrollbarWidth);
                    Layouter.place(mScrollbar, 1f, 0f, mHeader, 1f, 1f);
                    mScrollbarStartPosition = mScrollbar.getY();
                }
            } else {
                // Without a header, only the display's top offset is reserved.
                mHeaderOffset = DisplayData.getTopOffset();

                mTouchArea.setSize(width, height - mHeaderOffset);
                Layouter.place(mTouchArea, 1f, 1f, this, 1f, 1f);

                mClipContainer.setSize(width, height - mHeaderOffset);
                mContainer.setSizeTo(mClipContainer);
                Layouter.place(mClipContainer, 1f, 1f, this, 1f, 1f);
                mClipContainer.setClippingEnabled(true);

                if (mScrollbar != null) {
                    mScrollbar.setSize(mScrollbarHeight, mScrollbarWidth);
                    Layouter.place(mScrollbar, 1f, 0f, this, 1f, 0f);
                    mScrollbar.move(-DisplayData.getRightOffset(), mHeaderOffset);
                    mScrollbarStartPosition = mScrollbar.getY();
                }
            }
        }
    }

    /**
     * Snaps the scroll position to the focused component's coordinate along the scroll axis; does
     * nothing when scrolling is off.
     */
    @Override
    public void onComponentFocused(Component component) {
        if (mTouchController != null) {
            if (mIsMenuHorizontal) {
                mTouchController.snapTo(component.getX());
            } else {
                mTouchController.snapTo(component.getY());
            }
        }
    }

    /**
     * Full rebuild: release and drop every old view and divider, and re-attach the now empty item
     * group. Then set scroll bounds, add a leading divider, and compute an optional centring
     * shift. Finally create, place and size one view per adapter position.
     */
    private void onContentChanged() {
        final int nbrOfViews = mGridItemViews.getNbrChildren();
        for (int i = 0; i < nbrOfViews; i++) {
            final CuiGridItemView view = (CuiGridItemView) mGridItemViews.getChild(i);
            if (view != null) {
                view.release();
            }
        }
        mGridItemViews.clear();
        mContainer.clear();

        mContainer.addChild(mGridItemViews);

        if (mAdapter != null) {
            final int numberOfItems = mAdapter.getCount();
            final int numberOfRows = mAdapter.getNumberOfRows();
            final int numberOfColumns = mAdapter.getNumberOfColumns();

            if (mTouchController != null) {
                if (mIsMenuHorizontal) {
                    float max = 0;
                    if (numberOfItems > 0) {
                        // Columns needed, rounded up. For example, 5 items in 2 rows need 3
                        // columns; with cells 100 wide in a view 250 wide, the bound is 3·100 −
                        // 250 = 50. Content narrower than the view gives a negative maximum.
                        final int cols = (int) Math.ceil((float) numberOfItems / (float) numberOfRows);
                        max = cols * mAdapter.getCellWidth() - getWidth();
                    }
                    mTouchController.setBounds(0.f, max);
                } else {
                    float max = 0;
                    if (numberOfItems > 0) {
                        // Here cols counts the lines of the vertical grid: items divided by
                        // columns and rounded up. This times the cell height, minus the height
                        // left under mHeaderOffset, is the maximum.
                        final int cols = (int) Math.ceil((float) numberOfItems
                                / (float) numberOfColumns);
                        max = cols * mAdapter.getCellHeight() - (getHeight() - mHeaderOffset);
                    }
                    mTouchController.setBounds(0.f, max);
                }
            }

            // Leading divider half a cell before item 0's centre, spanning the grid's full cross
            // size.
            if (mShowItemDividers && numberOfItems > 0) {
                if (mIsMenuHorizontal) {
                    addDivider(calculateXPosition(0) - mAdapter.getCellWidth() / 2.f,
                            getPortraitVerticalDividerYpos(), mDividerSize,
                            getPortraitVerticalDividerHeight());
                } else {
                    addDivider(getLandscapeHorizontalDividerXpos(),
                            calculateYPosition(0) - mAdapter.getCellHeight() / 2.f,
                            getLandscapeHorizontalDividerWidth(), mDividerSize);
                }
            }

            float centeringOffset = 0.0f;
            // Example: 6 items in 2 rows with cells 200 wide make a menu 600 wide. In a scene 1000
            // wide that leaves 400, so every item's x grows by 200. There is no shift when the
            // content is wider than the scene.
            if (mIsMenuHorizontal && mCenterSmallMenus) {
                final int rows = mAdapter.getCount() / mAdapter.getNumberOfRows();
                final float menuWidth = mAdapter.getCellWidth() * rows;
                final float leftOver = getScene().getWidth() - menuWidth;
                if (leftOver > 0) {
                    centeringOffset = leftOver / 2;
                }
            }

            for (int i = 0; i < numberOfItems; i++) {
                final CuiGridItemView view = mAdapter.getItemView(i);

                // Null views are skipped, so group indices match adapter positions only when every
                // position yields a view. getItem and updateItem index the group, not the adapter.
                if (view != null) {
                    final float xPos = calculateXPosition(i) + centeringOffset;
                    final float yPos = calculateYPosition(i);

                    view.setPosition(xPos, yPos);
                    view.layout(mAdapter.getCellWidth(), mAdapter.getCellHeight());

                    mGridItemViews.addChild(view);

                    if (mShowItemDividers) {
                        addItemDivider(numberOfRows, numberOfColumns, i, view, xPos, yPos);
                    }
                }
            }
        } else {
            if (mTouchController != null) {
                mTouchController.setBounds(0f, 0f);
            }
        }
    }

    /**
     * Adds trailing dividers per item, but only when there are one or two rows (horizontal) or
     * columns (vertical); other counts get none. With one line, each item gets a full-span divider
     * at its far edge along the scroll axis. With two, only even positions add dividers: a
     * full-span one at the item's far edge, and one sized to the item that sits between the pair.
     */
    private void addItemDivider(int numberOfRows, int numberOfColumns, int position,
            CuiGridItemView view, float xPos, float yPos) {
        if (mIsMenuHorizontal) {
            if (numberOfRows == 1) {
                addDivider(xPos + view.getWidth() / 2.f, getPortraitVerticalDividerYpos(),
                        mDividerSize, getPortraitVerticalDividerHeight());
            } else if (numberOfRows == 2) {
                if (position % 2 == 0) {
                    addDivider(xPos + view.getWidth() / 2.f, getPortraitVerticalDividerYpos(),
                            mDividerSize, getPortraitVerticalDividerHeight());
                    addDivider(xPos, yPos + view.getHeight() / 2.f, view.getWidth(), mDividerSize);
                }
            }
        } else {
            if (numberOfColumns == 1) {
                addDivider(getLandscapeHorizontalDividerXpos(), yPos + view.getHeight() / 2.f,
                        getLandscapeHorizontalDividerWidth(), mDividerSize);
            } else if (numberOfColumns == 2) {
                if (position % 2 == 0) {
                    addDivider(getLandscapeHorizontalDividerXpos(), yPos + view.getHeight() / 2.f,
                            getLandscapeHorizontalDividerWidth(), mDividerSize);
                    addDivider(xPos + view.getWidth() / 2.f, yPos, mDividerSize, view.getHeight());
                }
            }
        }
    }

    /**
     * Positions are centres, as for item views. Dividers live in mContainer, so they scroll with
     * the items and are dropped on the next rebuild.
     */
    private void addDivider(float xPos, float yPos, float width, float height) {
        final Rectangle rectangle = new Rectangle(mScene);
        rectangle.setSize(width, height);
        rectangle.setColor(mDividerColor);
        rectangle.setPosition(xPos, yPos);
        mContainer.addChild(rectangle);
    }

    /**
     * Cross size of the horizontal grid: cell height times rows, or the container height less the
     * bottom offset when there is no adapter.
     */
    private float getPortraitVerticalDividerHeight() {
        float height = 0;
        if (mAdapter != null) {
            height = mAdapter.getCellHeight() * mAdapter.getNumberOfRows();
        } else {
            height = mContainer.getHeight() - DisplayData.getBottomOffset();
        }
        return height;
    }

    /**
     * Offsets the divider centre from the container's centre by half the unused height; e.g. a
     * container 300 tall with a grid 200 tall gives −50.
     */
    private float getPortraitVerticalDividerYpos() {
        float height = getPortraitVerticalDividerHeight();
        return -(mContainer.getHeight() - height) / 2.f;
    }

    /**
     * Cross size of the vertical grid: cell width times columns, or the container width less the
     * right offset when there is no adapter.
     */
    private float getLandscapeHorizontalDividerWidth() {
        float width = 0;
        if (mAdapter != null) {
            width = mAdapter.getCellWidth() * mAdapter.getNumberOfColumns();
        } else {
            width = mContainer.getWidth() - DisplayData.getRightOffset();
        }
        return width;
    }

    /**
     * Example: a container 500 wide with a grid 400 wide gives −50.
     */
    private float getLandscapeHorizontalDividerXpos() {
        float width = getLandscapeHorizontalDividerWidth();
        return -(mContainer.getWidth() - width) / 2.0f;
    }

    private void onItemChanged(int position) {
        updateItem(position);
    }

    public CuiGridItemView getItem(int position) {
        return (CuiGridItemView) mGridItemViews.getChild(position);
    }

    public boolean hasItems() {
        return mGridItemViews.getNbrChildren() != 0;
    }

    /**
     * Refreshes one existing view in place through the adapter and redraws only that view. Nothing
     * happens without an adapter or without a view at that group index.
     */
    private void updateItem(int position) {
        final CuiGridItemView view = getItem(position);
        if (mAdapter != null && view != null) {
            mAdapter.updateItemView(view, position);
            getScene().invalidateComponent(view);
        }
    }

    /**
     * Horizontal grids fill each column first (column = position / rows); vertical grids fill each
     * row first (column = position % columns). The result is the cell centre measured from the
     * container's centre: with 2 rows, cells 100 wide, a container 400 wide and position 3, column
     * 1 gives 100 − 200 + 50 = −50.
     */
    private float calculateXPosition(int position) {
        float xPos = 0.0f;

        if (mAdapter != null) {
            if (mIsMenuHorizontal) {
                final int col = position / mAdapter.getNumberOfRows();
                xPos = col * mAdapter.getCellWidth() - mContainer.getWidth() / 2.0f
                        + mAdapter.getCellWidth() / 2.0f;
            } else {
                final int col = position % mAdapter.getNumberOfColumns();
                xPos = col * mAdapter.getCellWidth() - mContainer.getWidth() / 2.0f
                        + mAdapter.getCellWidth() / 2.0f;
            }
        }
        return xPos;
    }

    /**
     * Mirrors calculateXPosition: row = position % rows when horizontal, or position / columns
     * when vertical. For example, with 2 columns, cells 120 tall, a container 600 tall and
     * position 5, row 2 gives 240 − 300 + 60 = 0.
     */
    private float calculateYPosition(int position) {
        float yPos = 0.0f;

        if (mAdapter != null) {
            if (mIsMenuHorizontal) {
                final int row = position % mAdapter.getNumberOfRows();
                yPos = row * mAdapter.getCellHeight() - mContainer.getHeight() / 2.0f
                        + mAdapter.getCellHeight() / 2.0f;
            } else {
                final int row = position / mAdapter.getNumberOfColumns();
                yPos = row * mAdapter.getCellHeight() - mContainer.getHeight() / 2.0f
                        + mAdapter.getCellHeight() / 2.0f;
            }
        }
        return yPos;
    }

    /**
     * Only called from SwipeListener, which exists only after createScrollbar has also run, so
     * mScrollbar is set. Content moves opposite to the scroll position, and the bar moves the same
     * fraction along its free track. For example, position 25 of a maximum of 50 is 0.5, so a view
     * 250 wide with a bar 20 wide puts the bar at start + 115.
     */
    private void updateFromTouch() {
        float x = 0.0f;
        float y = 0.0f;

        if (mAdapter != null) {
            if (mIsMenuHorizontal) {
                x = -mTouchController.getPosition();
                final float percent = mTouchController.getPosition()
                        / mTouchController.getBoundsMax();
                final float scrollable = getWidth() - mScrollbar.getWidth();
                final float scrollPosition = mScrollbarStartPosition + scrollable * percent;
                mScrollbar.setPosition(scrollPosition, mScrollbar.getY());
            } else {
                y = -mTouchController.getPosition();
                final float percent = mTouchController.getPosition()
                        / mTouchController.getBoundsMax();
                final float scrollable = getHeight() - mHeaderOffset - mScrollbar.getHeight();
                final float scrollPosition = mScrollbarStartPosition + scrollable * percent;
                mScrollbar.setPosition(mScrollbar.getX(), scrollPosition);
            }
            mContainer.setPosition(x, y);
            invalidate();
        }
    }

    /**
     * Requests a redraw of the whole grid rather than of a single item.
     */
    private void invalidate() {
        getScene().invalidateComponent(this);
    }

    /**
     * The axis argument given to setDirection follows mIsMenuHorizontal. Bounds start at 0..0, so
     * nothing scrolls until onContentChanged sets them. The gesture detector feeds the controller,
     * which in turn calls SwipeListener.
     */
    private void createScrollController(Context context) {
        mTouchController = new ListTouchHelper(context, getScene().getScheduler());
        if (mIsMenuHorizontal) {
            mTouchController.setDirection(1, true);
        } else {
            mTouchController.setDirection(0, true);
        }
        mTouchController.setPixelPreciseParams();
        mTouchController.adjustScrolling(1.2f, 1f, 1f, 1f);
        mTouchController.setFlingFriction(5);

        mTouchController.setBounds(0.f, 0.f);

        mTouchListener = new SwipeListener();
        mTouchController.addListener(mTouchListener);
        mGestureDetector.addGestureListener(mTouchController);
    }

    /**
     * The bar starts fully transparent, with the spring resting at 0 and counting as settled
     * within 4/2048 of its target alpha. The fade task is created here but only scheduled when a
     * drag starts or stops.
     */
    private void createScrollbar() {
        mScrollbar = new Rectangle(mScene);
        mScrollbar.setColor(0x80808080);
        mScrollbar.setAlpha(0.0f);
        addChild(mScrollbar);

        mFadeDynamics = new SpringDynamics();
        mFadeDynamics.setSpring(100.0f, 1.0f);
        mFadeDynamics.setTarget(0.0f);
        mFadeDynamics.setAtRestDistance(4.0f / 2048.0f);

        mFadeTask = new FadeTask();
    }

    /**
     * Only moves the spring's target; the alpha itself changes only while FadeTask is scheduled.
     */
    private void animateScrollbarAlphaTo(float alpha) {
        mFadeDynamics.setTarget(alpha);
    }
}
