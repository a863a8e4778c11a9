/*
 * Shows adapter-supplied items on a row of horizontally scrollable page components and keeps them
 * in step with the adapter and the grid. The scroll position is a fractional page index; the
 * current page is that value rounded. ScrollAnimation and the subclass's touch controller move it,
 * and every change is passed on through updateFromTouch and the scroll listeners. onContentChanged
 * rebuilds everything in one pass: it detaches every item view and keys it by unique id, rebuilds
 * the page list, and reattaches reused views or adds new ones. Views that are left over are faded
 * out or released. Zoom runs on one reusable spring task, and lifecycle and focus calls go on to
 * the pages.
 */
package com.midevo.home.ui.pageview;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.LongSparseArray;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentListeners;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.Typed;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Animation;
import com.midevo.flix.util.Dynamics;
import com.midevo.flix.util.DynamicsTask;
import com.midevo.flix.util.GestureDetector;
import com.midevo.flix.util.ListTouchHelper;
import com.midevo.flix.util.Scheduler;
import com.midevo.flix.util.SpringDynamics;
import com.midevo.grid.Grid;
import com.midevo.home.ComponentFocusListener;
import com.midevo.home.data.Item;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply page creation and update, and the reaction to scroll and size changes through
 * updateFromTouch(boolean). The instance registers itself as observer of whatever adapter is set.
 * mScrollController is never created here, but scrollTo, getScrollTarget, snapToClosestPage and
 * onStop use it without a null check.
 */
public abstract class PageViewGroup extends Component implements Scene.LifeCycleListener, ComponentFocusListener, PageViewObserver {

    // Interpolator for page scrolling
    public static final Interpolator SCROLL_ANIM_INTERPOLATOR = new DecelerateInterpolator(3f);

    // Interpolator for moving items
    public static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1f);

    // Interpolators for adding small, large and removing items
    public static final Interpolator ADD_SMALL_ITEM_INTERPOLATOR = new OvershootInterpolator(3);
    /**
     * Used for popups of items spanning more than one cell, over 300 ms. The small-item
     * interpolator, with tension 3, is used for 1x1 items over 200 ms.
     */
    public static final Interpolator ADD_LARGE_ITEM_INTERPOLATOR = new OvershootInterpolator();
    /**
     * Drives the 300 ms fade-out, in which descendant alpha goes from 1 to 0 and scale from 1 to
     * 0.25.
     */
    public static final Interpolator DELETE_ITEM_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    /**
     * Each of the add, update and delete settings takes one value. For add, NO_ANIMATION means
     * none, RANDOM_POPUP means a delayed popup and every other value means a popup. For update,
     * NO_ANIMATION means none, RANDOM_POPUP means a popup and every other value means a
     * translation. For delete, NO_ANIMATION means an immediate release and every other value means
     * a fade-out.
     */
    public enum ItemAnimationType {
        ITEM_TRANSLATE_ANIMATION, ITEM_RANDOM_POPUP_ANIMATION, ITEM_POPUP_ANIMATION, ITEM_FADEOUT_ANIMATION, ITEM_NO_ANIMATION;
    }

    /**
     * Moves the scroll position from a start to an end page over the animation. It marks the group
     * as interacting while it is scheduled.
     */
    private class ScrollAnimation extends Animation {
        private final float mStartPosition;
        private final float mEndPosition;

        public ScrollAnimation(float startPosition, float endPosition) {
            mStartPosition = startPosition;
            mEndPosition = endPosition;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            // Sets mIsInteracting, so onFocus does nothing while the scroll runs.
            notifyInteractionStart();
        }

        @Override
        public void onUpdate(float fraction, float millisPassed) {
            // updateFromTouch runs after every step so that the subclass lays out for the new
            // position on each frame.
            setScrollPosition(interpolate(mStartPosition, mEndPosition, fraction));
            updateFromTouch();
        }

        @Override
        public void onFinish() {
            // Moves the touch controller to the rounded page where the animation stopped, so a
            // following drag starts from there rather than from the controller's old position. The
            // controller may not exist yet, hence the null check.
            if (mScrollController != null) {
                mScrollController.moveTo(getCurrentPage());
            }
            notifyInteractionEnd();
        }
    }

    /**
     * Snapshot of an item view and its world coordinates, taken in onContentChanged before the
     * view is detached from its page. A fade-out uses these coordinates to draw a removed item
     * where it was last seen.
     */
    private static class CurrentItemViewData {
        public final PageItemView mItemView;

        public final float mWorldX;
        public final float mWorldY;
        public final float mWorldZ;

        public CurrentItemViewData(PageItemView mItemView, float mWorldX, float mWorldY, float mWorldZ) {
            this.mItemView = mItemView;
            this.mWorldX = mWorldX;
            this.mWorldY = mWorldY;
            this.mWorldZ = mWorldZ;
        }
    }

    protected ListTouchHelper mScrollController;
    protected ListTouchHelper.Listener mScrollListener;

    /**
     * Holds only PageView children. A page is found by its own page index through a linear search,
     * not by its child position.
     */
    protected final Typed.Group<PageView> mPages;

    private final List<PageViewInteractionListener> mInteractionListeners = new ArrayList<PageViewInteractionListener>();
    /**
     * True between notifyInteractionStart and notifyInteractionEnd; onFocus is skipped while it is
     * set.
     */
    private boolean mIsInteracting = false;
    private final List<PageViewGroupListener> mPageViewGroupListeners = new ArrayList<PageViewGroupListener>();
    private final List<PageItemViewListener> mItemClickListeners = new ArrayList<PageItemViewListener>();

    /**
     * Direct child of this group and parent of mPages. Its width and height are passed to pages as
     * the parent size, and its Z value is the location Z.
     */
    protected final Component mScrollableContent;
    protected final DynamicsTask mZoomTask;
    protected final UserSettings mUserSettings;
    private final UserSettings.UserSettingsListener mUserSettingsListener;

    protected GestureDetector mScrollGestureDetector;
    protected Grid mGrid;
    /**
     * Fractional page index. For example, 1.4 gives current page 1 and 1.5 gives page 2 through
     * Math.round. setScrollPosition does not clamp it.
     */
    protected float mScrollPosition;

    /**
     * Set from the first and last entries of the adapter's page array in onContentChanged; both
     * are 0 before the first rebuild. setCurrentPage only accepts pages inside these inclusive
     * bounds.
     */
    protected int mLeftmostAdapterPage = 0;
    protected int mRightmostAdapterPage = 0;

    /**
     * Cleared when a rebuild finds no previous item views or the scene is resized. It is set again
     * at the end of each completed rebuild, so suppression lasts for one rebuild.
     */
    private boolean mIsItemAnimationsEnabled = true;

    private ItemAnimationType mUpdateItemAnimationType = ItemAnimationType.ITEM_TRANSLATE_ANIMATION;
    private ItemAnimationType mAddItemAnimationType = ItemAnimationType.ITEM_POPUP_ANIMATION;
    private ItemAnimationType mDeleteItemAnimationType = ItemAnimationType.ITEM_FADEOUT_ANIMATION;

    /**
     * Holds at most one running update animation per view. updatePageItem cancels the old one
     * before a new one starts, and each animation removes its own entry when it finishes.
     */
    private final Map<PageItemView, Animation> mOngoingUpdateAnimations = new HashMap<PageItemView, Animation>();
    /**
     * Fade-outs that have not finished yet. Each removes itself on finish; onDestroy forces the
     * rest to finish.
     */
    private final List<ComponentAnimation> mOngoingDeleteAnimations = new ArrayList<ComponentAnimation>();

    /**
     * Written only by onZoomUpdated.
     */
    protected float mZoomPosition;

    protected PageViewAdapter mAdapter;
    protected float mGridVerticalPosition;
    protected float mGridHorizontalPosition;

    // Whether a page is already selected
    protected boolean mHasValidPage = false;

    /**
     * While false, onContentChanged only records that a change is pending. Re-enabling replays a
     * single rebuild, however many changes arrived.
     */
    private boolean mContentChangeEnabled = true;

    private boolean mPendingContentChange;

    /**
     * The hierarchy listener is registered before any child is added, so the scrollable content,
     * the page group and every later page pass through it. The user settings listener is removed
     * again in onDestroy.
     */
    public PageViewGroup(Scene scene, Grid grid, UserSettings userSettings) {
        super(scene);
        mGrid = grid;
        mZoomPosition = 0;

        // Tags every focusable descendant with its nearest PageView ancestor under
        // "ContainingPageView". onComponentFocused reads this tag to scroll to the page of a
        // focused component.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {

            @Override
            public void onComponentAdded(Component child, Component root) {
                setContainingPageView(child);
            }

            @Override
            public void onComponentRemoved(Component child, Component root) {
                // Only focusable components were ever tagged, so only they need the property
                // cleared.
                if (child instanceof KeyboardFocusManager.Focusable) {
                    child.removeProperty("ContainingPageView");
                }
            }

            // Walks up the parent chain to the first PageView; if there is none, no tag is set. It
            // then recurses through the children, because an added child can be a whole subtree,
            // such as a page full of focusable items.
            protected void setContainingPageView(Component child) {
                if (child instanceof KeyboardFocusManager.Focusable) {
                    Component container = child.getParent();
                    while (container != null) {
                        if (container instanceof PageView) {
                            break;
                        }
                        container = container.getParent();
                    }
                    if (container != null) {
                        child.setProperty("ContainingPageView", container);
                    }
                }
                int nbr = child.getNbrChildren();
                for (int i = 0; i < nbr; i++) {
                    setContainingPageView(child.getChild(i));
                }
            }
        });

        mScrollableContent = new Component(scene);
        mScrollableContent.setName("ScrollableContent");
        addChild(mScrollableContent);

        mPages = new Typed.Group<PageView>(scene, PageView.class);
        mPages.setName("Pages");
        mScrollableContent.addChild(mPages);

        SpringDynamics zoomDynamics = new SpringDynamics(600, 0.6f);
        // Passes the spring's start, update and finish events to the overridable zoom hooks.
        // getZoomPosition follows the spring only through onZoomUpdated.
        mZoomTask = new DynamicsTask(zoomDynamics) {
            @Override
            public void onStart(Dynamics dynamics) {
                onZoomStarted(dynamics.getValue());
            }

            @Override
            public void onUpdate(Dynamics dynamics, float value, float velocity) {
                onZoomUpdated(value);
            }

            @Override
            public void onFinish(Dynamics dynamics) {
                onZoomFinished(dynamics.getValue());
            }

            @Override
            protected void notifyFinish() {
                super.notifyFinish();
                clearListeners();
            }
        };

        updateFromTouch();

        mUserSettings = userSettings;
        // An icon size or icon pack change rebuilds all page content, which resizes and relays out
        // every item view.
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {

            @Override
            public void onIconSizeChanged() {
                PageViewGroup.this.onContentChanged();
            }

            @Override
            public void onIconPackChanged() {
                PageViewGroup.this.onContentChanged();
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);
    }

    public void addItemClickListener(PageItemViewListener itemClickListener) {
        mItemClickListeners.add(itemClickListener);
    }

    public void removeItemClickLister(PageItemViewListener itemClickListener) {
        mItemClickListeners.remove(itemClickListener);
    }

    public void addInteractionListener(PageViewInteractionListener listener) {
        mInteractionListeners.add(listener);
    }

    public void removeInteractionListener(PageViewInteractionListener listener) {
        mInteractionListeners.remove(listener);
    }

    public void addPageViewGroupListener(PageViewGroupListener listener) {
        mPageViewGroupListeners.add(listener);
    }

    public void removePageViewGroupListener(PageViewGroupListener listener) {
        mPageViewGroupListeners.remove(listener);
    }

    /**
     * Unregistering first keeps the old adapter from notifying this group. A non-null adapter
     * triggers an immediate rebuild. Passing null leaves the current pages and items in place.
     */
    public void setAdapter(PageViewAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterObserver(this);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerObserver(this);
            onContentChanged();
        }
    }

    /**
     * Only swaps the grid. Sizes and positions pick it up at the next rebuild or item change.
     */
    public void updateConfiguration(Grid config) {
        mGrid = config;
    }

    /**
     * Does nothing when no animation is created, that is with no adapter, the page already
     * current, or the page out of bounds. The listener is only attached when an animation exists.
     */
    public void setCurrentPage(int page, Animation.Listener listener) {
        ScrollAnimation scrollAnimation = createSetCurrentPageAnimation(page);
        if (scrollAnimation != null) {
            if (listener != null) {
                scrollAnimation.addListener(listener);
            }
            getScene().addTask(scrollAnimation);
        }
    }

    /**
     * Returns an unscheduled 500 ms animation, or null. For example, with scroll position 0.2 and
     * bounds 0 to 4, page 3 animates from 0.2 to 3, while page 0 or page 7 gives null.
     */
    public ScrollAnimation createSetCurrentPageAnimation(int page) {
        ScrollAnimation scrollAnimation = null;
        if (mAdapter != null && page != getCurrentPage()) {
            if (isPageWithinBounds(page)) {
                scrollAnimation = new ScrollAnimation(getScrollPosition(), page);
                scrollAnimation.setDuration(500);
                scrollAnimation.setInterpolator(SCROLL_ANIM_INTERPOLATOR);
            }
        }
        return scrollAnimation;
    }

    /**
     * moveBegin comes before snapTo, so the controller treats the snap as the start of a movement.
     */
    public void scrollTo(float position) {
        mScrollController.moveBegin();
        mScrollController.snapTo(position);
    }

    public float getScrollTarget() {
        return mScrollController.getSnapTarget();
    }

    /**
     * Math.round on a float rounds halves up, so 2.5 gives 3 and -0.5 gives 0.
     */
    public int getCurrentPage() {
        return Math.round(mScrollPosition);
    }

    private boolean isPageWithinBounds(int page) {
        return getLeftmostPage() <= page && page <= getRightmostPage();
    }

    public int getLeftmostPage() {
        return mLeftmostAdapterPage;
    }

    public int getRightmostPage() {
        return mRightmostAdapterPage;
    }

    /**
     * All pages lose focus, but onFocus gives focus back only to the current page.
     */
    public void onDefocus() {
        final int nbrOfChildren = mPages.getNbrChildren();
        for (int i = 0; i < nbrOfChildren; i++) {
            mPages.getChild(i).onDefocus();
        }
    }

    /**
     * Skipped during a scroll animation or other interaction. A completed rebuild calls it again.
     */
    public void onFocus() {
        if (!mIsInteracting) {
            PageView pageView = findPage(getCurrentPage());
            if (pageView != null) {
                pageView.onFocus();
            }
        }
    }

    public void onPause() {
        int nbrOfChildren = mPages.getNbrChildren();
        for (int i = 0; i < nbrOfChildren; i++) {
            mPages.getChild(i).onPause();
        }
    }

    public void onResume() {
        int nbrOfChildren = mPages.getNbrChildren();
        for (int i = 0; i < nbrOfChildren; i++) {
            mPages.getChild(i).onResume();
        }
    }

    /**
     * Snaps to the nearest whole page before stopping the pages, so the group comes back aligned
     * to a page.
     */
    public void onStop() {
        snapToClosestPage();
        int nbrOfChildren = mPages.getNbrChildren();
        for (int i = 0; i < nbrOfChildren; i++) {
            mPages.getChild(i).onStop();
        }
    }

    /**
     * Only the current page is started, while pause, resume, stop, detach and destroy reach every
     * page.
     */
    public void onStart() {
        PageView pageView = findPage(getCurrentPage());
        if (pageView != null) {
            pageView.onStart();
        }
    }

    public void onDetach() {
        int nbrOfChildren = mPages.getNbrChildren();
        for (int i = 0; i < nbrOfChildren; i++) {
            mPages.getChild(i).onDetach();
        }
    }

    /**
     * Pending fade-outs finish first, so their views are handed back to the adapter before the
     * pages are destroyed.
     */
    public void onDestroy() {
        finishPendingDeleteAnimations();
        int nbrOfChildren = mPages.getNbrChildren();
        for (int i = 0; i < nbrOfChildren; i++) {
            mPages.getChild(i).onDestroy();
        }
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    /**
     * Works on a copy because each forced onFinish removes itself from mOngoingDeleteAnimations,
     * and iterating the live list would throw ConcurrentModificationException. Removing the task
     * afterwards stops the scheduler from running it again.
     */
    private void finishPendingDeleteAnimations() {
        List<ComponentAnimation> pendingDeleteAnimations = new ArrayList<ComponentAnimation>(mOngoingDeleteAnimations);
        for (ComponentAnimation deleteAnimation : pendingDeleteAnimations) {
            deleteAnimation.onFinish();
            mScene.removeTask(deleteAnimation);
        }
    }

    public Component getScrollableContent() {
        return mScrollableContent;
    }

    /**
     * Scales with the geometric mean of width and height. For example, 1080x1920 gives
     * sqrt(2073600) = 1440, and 0.34 * 1440 = 489.6.
     */
    public float getDepth() {
        return 0.34f * (float)Math.sqrt((getWidth() * getHeight()));
    }

    /**
     * Stored as a whole number; 12.6 becomes 13.0.
     */
    public void setGridVerticalPosition(float pos) {
        mGridVerticalPosition = Math.round(pos);
    }

    public void setGridHorizontalPosition(float pos) {
        mGridHorizontalPosition = Math.round(pos);
    }

    protected void updateFromTouch() {
        updateFromTouch(false);
    }

    /**
     * Listeners receive the new position together with the current page bounds.
     */
    public void setScrollPosition(float scrollPosition) {
        mScrollPosition = scrollPosition;
        notifyScroll(mScrollPosition, getLeftmostPage(), getRightmostPage());
    }

    public float getScrollPosition() {
        return mScrollPosition;
    }

    public void zoomTo(float zoomPosition) {
        zoomTo(zoomPosition, true);
    }

    /**
     * Without animation, the spring's value is set to the target first, so it starts at rest at
     * the goal. The same mZoomTask is reset and scheduled on every call, which retargets the one
     * spring.
     */
    public void zoomTo(float zoomPosition, boolean animate) {
        if (!animate) {
            mZoomTask.getDynamics().setValue(zoomPosition);
        }
        mZoomTask.getDynamics().setTarget(zoomPosition);
        mZoomTask.getDynamics().reset();

        getScene().addTask(mZoomTask);
    }

    protected void onZoomStarted(float zoomPosition) {

    }

    /**
     * Subclasses that override this must call super, or getZoomPosition goes stale.
     */
    protected void onZoomUpdated(float zoomPosition) {
        mZoomPosition = zoomPosition;
    }

    protected void onZoomFinished(float zoomPosition) {
    }

    public float getZoomPosition() {
        return mZoomPosition;
    }

    public void enableItemAnimations(boolean enable) {
        mIsItemAnimationsEnabled = enable;
    }

    public void setUpdateItemAnimationType(ItemAnimationType animationType) {
        mUpdateItemAnimationType = animationType;
    }

    public ItemAnimationType getUpdateItemAnimationType() {
        return mUpdateItemAnimationType;
    }

    public void setAddItemAnimationType(ItemAnimationType animationType) {
        mAddItemAnimationType = animationType;
    }

    public ItemAnimationType getAddItemAnimationType() {
        return mAddItemAnimationType;
    }

    public void setDeleteItemAnimationType(ItemAnimationType animationType) {
        mDeleteItemAnimationType = animationType;
    }

    public ItemAnimationType getDeleteItemAnimationType() {
        return mDeleteItemAnimationType;
    }

    public boolean isItemAnimationsEnabled() {
        return mIsItemAnimationsEnabled;
    }

    public void setContentChangeEnabled(boolean enabled) {
        if (enabled != mContentChangeEnabled) {
            mContentChangeEnabled = enabled;
            if (enabled) {
                if (mPendingContentChange) {
                    onContentChanged();
                }
            }
        }
    }

    /**
     * Called for page indexes that had no page before. The rebuild then places the result at x =
     * index * scene width.
     */
    protected abstract PageView createPage(Scene scene, int index, float parentWidth, float parentHeight, float childWidth,
            float childHeight);

    /**
     * Called for an index inside the previous bounds that already has a page. Inside the adapter
     * range, a null result drops that page from the rebuilt list.
     */
    protected abstract PageView updatePage(Scene scene, PageView pageView, int index, float parentWidth, float parentHeight,
            float childWidth, float childHeight);

    /**
     * Matches on getPageIndex and returns null when no page has that index.
     */
    public PageView findPage(int pageIndex) {
        final int nbrOfChildren = mPages.getNbrChildren();
        for (int i = 0; i < nbrOfChildren; i++) {
            PageView child = mPages.getChild(i);
            if (child.getPageIndex() == pageIndex) {
                return child;
            }
        }
        return null;
    }

    public PageView getCurrentPageView() {
        return findPage(getCurrentPage());
    }

    protected void notifyInteractionStart() {
        mIsInteracting = true;
        for (PageViewInteractionListener listener : mInteractionListeners) {
            listener.onInteractionStart();
        }
    }

    protected void notifyInteractionEnd() {
        mIsInteracting = false;
        for (PageViewInteractionListener listener : mInteractionListeners) {
            listener.onInteractionEnd();
        }
    }

    /**
     * min and max are the page bounds, for example onScroll(1.3, 0, 4).
     */
    protected void notifyScroll(float current, float min, float max) {
        final int nbrPageViewGroupListeners = mPageViewGroupListeners.size();
        for (int i = 0; i < nbrPageViewGroupListeners; i++) {
            mPageViewGroupListeners.get(i).onScroll(current, min, max);
        }
    }

    /**
     * currentPage is relative to the leftmost page. For example, scroll position 2 with leftmost
     * page -1 gives 3.
     */
    protected void notifyNbrOfPagesChanged(int nbrOfPages, float currentPage) {
        final int nbrPageViewGroupListeners = mPageViewGroupListeners.size();
        for (int i = 0; i < nbrPageViewGroupListeners; i++) {
            mPageViewGroupListeners.get(i).onNbrPagesChanged(nbrOfPages, currentPage);
        }
    }

    public boolean isInteracting() {
        return mIsInteracting;
    }

    @Override
    public void onComponentFocused(Component component) {
        // Uses the tag set by the hierarchy listener. When keyboard focus moves onto another page,
        // the group animates to that page.
        PageView view = (PageView)component.getProperty("ContainingPageView");
        if (view != null) {
            setCurrentPage(view.getPageIndex(), null);
        }
    }

    @Override
    public void onContentChanged() {

        // Deferred changes collapse into one flag, which setContentChangeEnabled(true) replays.
        if (!mContentChangeEnabled) {
            mPendingContentChange = true;
        } else {
            mPendingContentChange = false;

            if (mAdapter != null) {
                int[] pageIndexes = mAdapter.getPages();
                // With no pages, every page is released to the adapter and removed, then the
                // method returns early. That skips adjustScrollBounds, updateFromTouch,
                // re-enabling animations, onFocus and the finished hook, and the page bounds keep
                // their old values.
                if (pageIndexes == null || pageIndexes.length == 0) {
                    final int nbrOfChildren = mPages.getNbrChildren();
                    for (int i = 0; i < nbrOfChildren; i++) {
                        mPages.getChild(i).release(mAdapter);
                    }
                    mPages.clearAllDescendants();
                    return;
                }
                int itemCount = mAdapter.getItemCount();
                final int previousLeftmostAdapterPage = mLeftmostAdapterPage;
                final int previousRightmostAdapterPage = mRightmostAdapterPage;
                // Page size in pixels from the grid; for example, 4 columns of 120 give 480.
                final int pageWidth = mGrid.getCellWidth() * mGrid.getNumCols();
                final int pageHeight = mGrid.getCellHeight() * mGrid.getNumRows();
                final float parentWidth = mScrollableContent.getWidth();
                final float parentHeight = mScrollableContent.getHeight();
                // Pages are spaced one scene width apart, so with a width of 1080, page 2 sits at
                // x = 2160.
                final float pageSpacing = mScene.getWidth();
                ArrayList<PageView> currentPages = new ArrayList<PageView>();
                PageView pageView;

                // The new bounds are set before the rebuild, while the previous ones are kept to
                // tell which indexes already had pages.
                mLeftmostAdapterPage = pageIndexes[0];
                mRightmostAdapterPage = pageIndexes[pageIndexes.length - 1];

                // These come from the overridable getters. A subclass can widen them past the
                // adapter range, and the checks below then add one extra page at each such end.
                int leftMostPageId = getLeftmostPage();
                int rightMostPageId = getRightmostPage();

                // Every item view is recorded with its world position and detached, so a view can
                // be reused on any page. If two views share an id, the later one replaces the
                // earlier in the map.
                LongSparseArray<CurrentItemViewData> currentItemViews = new LongSparseArray<CurrentItemViewData>();
                for (PageView page : mPages.getTypedIterator()) {
                    List<PageItemView> itemViewsForPage = page.getAllItemViews();
                    for (PageItemView itemView : itemViewsForPage) {
                        currentItemViews.put(itemView.getItem().getUniqueId(), new CurrentItemViewData(itemView, itemView.getWorldX(), itemView
                                .getWorldY(), itemView.getWorldZ()));
                    }
                    page.removeAllItems();
                }

                final int nbrOfPreviousItemViews = currentItemViews.size();
                // With no previous views, as on the first fill, items are placed without
                // animations, so not every icon pops in at once.
                if (nbrOfPreviousItemViews == 0) {
                    enableItemAnimations(false);
                }

                boolean hadPages = mPages.getNbrChildren() > 0;
                // With no pages, or a single page with no items, every index from leftmost to
                // rightmost is created fresh instead of reconciled.
                boolean hadOneEmptyPage = (mPages.getNbrChildren() == 1 && nbrOfPreviousItemViews == 0);
                if (!hadPages || hadOneEmptyPage) {
                    if (hadOneEmptyPage) {
                        mPages.clearAllDescendants();
                    }
                    for (int i = leftMostPageId; i <= rightMostPageId; i++) {
                        pageView = createPage(getScene(), i, parentWidth, parentHeight, pageWidth, pageHeight);
                        pageView.setPosition(i * pageSpacing, 0);
                        addPage(pageView);
                    }
                } else {
                    if (leftMostPageId < mLeftmostAdapterPage) {
                        pageView = createPage(getScene(), leftMostPageId, parentWidth, parentHeight, pageWidth, pageHeight);
                        currentPages.add(pageView);
                    }
                    // Indexes outside the previous range get new pages, while indexes inside it
                    // reuse a found page through updatePage. For example, with previous bounds 0
                    // to 2 and new bounds 0 to 3, pages 0 to 2 are updated and page 3 is created.
                    for (int i = mLeftmostAdapterPage; i <= mRightmostAdapterPage; i++) {
                        if (i < previousLeftmostAdapterPage) {
                            pageView = createPage(mScene, i, parentWidth, parentHeight, pageWidth, pageHeight);
                        } else if (i > previousRightmostAdapterPage) {
                            pageView = createPage(mScene, i, parentWidth, parentHeight, pageWidth, pageHeight);
                        } else {
                            PageView existingPageView = findPage(i);
                            if (existingPageView == null) {
                                pageView = createPage(mScene, i, parentWidth, parentHeight, pageWidth, pageHeight);
                            } else {
                                pageView = updatePage(mScene, existingPageView, i, parentWidth, parentHeight, pageWidth, pageHeight);
                            }
                        }
                        if (pageView != null) {
                            currentPages.add(pageView);
                        }
                    }
                    if (rightMostPageId > mRightmostAdapterPage) {
                        pageView = createPage(mScene, rightMostPageId, parentWidth, parentHeight, pageWidth, pageHeight);
                        currentPages.add(pageView);
                    }
                    // Removes every page child. Only the pages collected in currentPages are added
                    // back and repositioned.
                    mPages.clear();

                    for (PageView child : currentPages) {
                        addPage(child);
                        child.setPosition(child.getPageIndex() * pageSpacing, 0);
                    }
                }
                notifyNbrOfPagesChanged(getPageCount(), getScrollPosition() - mLeftmostAdapterPage);

                // Read once, so every visibility check in this pass uses the same position.
                float currentPosition = getScrollPosition();

                for (int i = 0; i < itemCount; i++) {
                    // PageLocation comes from a pool and goes back after each item, whether or not
                    // the item was placed. Items whose page is missing are skipped.
                    PageLocation loc = PageLocation.obtain();
                    mAdapter.getLocation(i, loc);
                    PageView page = findPage(loc.page);
                    if (page != null) {
                        long uniqueItemId = mAdapter.getItemId(i);

                        CurrentItemViewData tempItemView = currentItemViews.get(uniqueItemId);
                        PageItemView itemView = null;
                        if (tempItemView != null) {
                            itemView = tempItemView.mItemView;
                            // Taking the id out of the map leaves only removed items in it when
                            // the loop ends.
                            currentItemViews.remove(uniqueItemId);
                        }

                        if (itemView != null) {
                            // Reuse and update the existing item views
                            page.add(itemView);
                            // A reused view keeps its old position until updatePageItem moves it,
                            // which lets a translation start from where it was.
                            updatePageItem(itemView, i, loc);
                            layoutPageItem(itemView, loc);

                            onPageItemViewUpdated(itemView);
                        } else {
                            // New views are sized and positioned, then animated only when within
                            // one page of the scroll position and animations are on.
                            itemView = mAdapter.getItemView(i);
                            if (itemView != null) {
                                page.add(itemView);
                                layoutPageItem(itemView, loc);
                                updatePageItemLocation(itemView, loc);

                                onPageItemViewAdded(itemView);

                                // Only animate new items on or next to the current page
                                if (isVisible(loc, currentPosition) && isItemAnimationsEnabled()) {
                                    performAddItemAnimation(loc, itemView);
                                }
                            }
                        }
                    }
                    loc.recycle();
                }

                // The fade-out adds holder components to this scene-wide layer, so a component
                // named "RemovedItems" has to exist when a delete animation runs.
                Component removedItemsLayer = mScene.findByName("RemovedItems");

                final int nbrOfItemViews = currentItemViews.size();
                for (int i = 0; i < nbrOfItemViews; i++) {
                    CurrentItemViewData tempItemView = currentItemViews.valueAt(i);

                    // Should animate item out
                    if (isItemAnimationsEnabled() && !mAdapter.isItemPickedUp(tempItemView.mItemView.getItem())) {
                        performDeleteItemAnimation(removedItemsLayer, tempItemView);
                    } else {
                        // Just remove
                        onPageItemViewRemoved(tempItemView.mItemView);
                        mAdapter.releaseView(tempItemView.mItemView);
                    }
                }
                mScene.invalidate();
            }

            // Also runs when no adapter is set. Scroll bounds, layout and focus are refreshed, and
            // animation suppression ends here.
            adjustScrollBounds();

            updateFromTouch();

            enableItemAnimations(true);
            onFocus();

            onContentChangedUpdateFinished();
        }
    }

    protected void onContentChangedUpdateFinished() {

    }

    protected void adjustScrollBounds() {
    }

    /**
     * The view is hidden first. The popup shows it again through setVisibleOnStart, or at the
     * latest through onRemovedFrom, so a delayed random popup does not flash at full size.
     */
    private void performAddItemAnimation(PageLocation loc, PageItemView itemView) {
        ComponentAnimation addAnimation = null;
        switch (mAddItemAnimationType) {
            case ITEM_NO_ANIMATION:
                addAnimation = null;
                break;
            case ITEM_RANDOM_POPUP_ANIMATION:
                itemView.setVisible(false);
                addAnimation = createRandomPopupItemAnimation(itemView, loc);
                break;
            case ITEM_TRANSLATE_ANIMATION:
            case ITEM_POPUP_ANIMATION:
            case ITEM_FADEOUT_ANIMATION:
            default:
                itemView.setVisible(false);
                addAnimation = createPopupItemAnimation(itemView, loc);
                break;
        }

        if (addAnimation != null) {
            getScene().addTask(addAnimation);
        }
    }

    /**
     * Translates from the old coordinates to the position that updatePageItemLocation has already
     * applied. The animation is recorded per view and dropped from the map when it finishes.
     */
    private void performUpdateItemAnimation(PageLocation loc, final PageItemView itemView, float startX, float startY) {
        float endX = itemView.getX();
        float endY = itemView.getY();

        ComponentAnimation updateAnimation = null;
        switch (mUpdateItemAnimationType) {
            case ITEM_NO_ANIMATION:
                updateAnimation = null;
                break;
            case ITEM_RANDOM_POPUP_ANIMATION:
                itemView.setVisible(false);
                updateAnimation = createRandomPopupItemAnimation(itemView, loc);
                break;
            case ITEM_TRANSLATE_ANIMATION:
            case ITEM_POPUP_ANIMATION:
            case ITEM_FADEOUT_ANIMATION:
            default:
                updateAnimation = createTranslateAnimation(itemView, startX, endX, startY, endY);
                break;
        }

        if (updateAnimation != null) {
            updateAnimation.addListener(new Animation.Listener() {
                public void onStart(Animation animation) {
                }

                public void onFinish(Animation animation) {
                    mOngoingUpdateAnimations.remove(itemView);
                }
            });
            mOngoingUpdateAnimations.put(itemView, updateAnimation);
            getScene().addTask(updateAnimation);
        }
    }

    /**
     * ITEM_NO_ANIMATION releases at once; every other type fades out and is tracked until it
     * finishes.
     */
    private void performDeleteItemAnimation(Component removedItemsLayer, CurrentItemViewData tempItemView) {
        switch (mDeleteItemAnimationType) {
            case ITEM_TRANSLATE_ANIMATION:
            case ITEM_RANDOM_POPUP_ANIMATION:
            case ITEM_POPUP_ANIMATION:
            case ITEM_FADEOUT_ANIMATION:
            default:
                ComponentAnimation deleteAnimation = createFadeOutAnimation(removedItemsLayer, tempItemView);
                mOngoingDeleteAnimations.add(deleteAnimation);
                getScene().addTask(deleteAnimation);
                break;
            case ITEM_NO_ANIMATION:
                onPageItemViewRemoved(tempItemView.mItemView);
                mAdapter.releaseView(tempItemView.mItemView);
                break;
        }
    }

    private ComponentAnimation createRandomPopupItemAnimation(PageItemView itemView, PageLocation loc) {
        ComponentAnimation anim = createPopupItemAnimation(itemView, loc);
        // Math.random() is in [0, 1), so the cast gives a delay of 100 to 399 ms.
        long delay = 100 + (long)(Math.random() * 300);
        anim.setDelay(delay);
        return anim;
    }

    /**
     * onRemovedFrom makes the view visible again even when the animation is cancelled before it
     * starts, such as by removeTask in updatePageItem.
     */
    private ComponentAnimation createPopupItemAnimation(final PageItemView itemView, PageLocation loc) {
        ComponentAnimation anim = new ComponentAnimation(itemView) {
            @Override
            public void onRemovedFrom(Scheduler scheduler) {
                super.onRemovedFrom(scheduler);
                if (!itemView.isVisible()) {
                    itemView.setVisible(true);
                }
            }
        };

        // Only a 1x1 item gets the short, stronger overshoot; any wider or taller span gets the
        // 300 ms version.
        if (loc.rowSpan == 1 && loc.colSpan == 1) {
            anim.setInterpolator(ADD_SMALL_ITEM_INTERPOLATOR);
            anim.setDuration(200);
        } else {
            anim.setInterpolator(ADD_LARGE_ITEM_INTERPOLATOR);
            anim.setDuration(300);
        }
        anim.setDescendantAlpha(0f, 1f);
        anim.setScaling(0.25f, 1f);
        anim.setVisibleOnStart(true);
        return anim;
    }

    private ComponentAnimation createTranslateAnimation(PageItemView itemView, float startX, float endX, float startY, float endY) {
        ComponentAnimation anim = new ComponentAnimation(itemView);
        anim.setDuration(300);
        anim.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        anim.setX(startX, endX);
        anim.setY(startY, endY);
        return anim;
    }

    /**
     * The view is reparented into a new holder in the removed-items layer. The holder is placed at
     * the saved world position and the view is reset to the origin, so it fades where it was
     * shown. On finish, the view goes back to the adapter, the holder is removed and the animation
     * drops out of the pending list.
     */
    private ComponentAnimation createFadeOutAnimation(final Component removedItemsLayer, CurrentItemViewData tempItemView) {
        final PageItemView itemView = tempItemView.mItemView;
        itemView.setPosition(0, 0, 0);
        final Component c = new Component(mScene);
        removedItemsLayer.addChild(c);
        c.addChild(itemView);
        c.setPosition(tempItemView.mWorldX, tempItemView.mWorldY, tempItemView.mWorldZ);
        c.setCameraProjection(2);
        final ComponentAnimation anim = new ComponentAnimation(itemView) {
            @Override
            public void onFinish() {
                onPageItemViewRemoved(itemView);
                mAdapter.releaseView(itemView);
                removedItemsLayer.removeChild(c);
                mOngoingDeleteAnimations.remove(this);
                super.onFinish();
            }
        };
        anim.setDuration(300);
        anim.setInterpolator(DELETE_ITEM_INTERPOLATOR);
        anim.setDescendantAlpha(1f, 0f);
        anim.setScaling(1f, 0.25f);
        return anim;
    }

    protected void onPageItemViewAdded(PageItemView itemView) {

    }

    protected void onPageItemViewRemoved(PageItemView itemView) {
    }

    protected void onPageItemViewUpdated(PageItemView itemView) {

    }

    /**
     * A page already chosen wins. Otherwise the adapter's default is used, with Integer.MAX_VALUE
     * meaning none. In that case the leftmost page is used and the flag stays false, so a later
     * call can still accept a real default. For example, with bounds 0 to 4 and a default of 7,
     * the flag is set and the result is clamped to 4.
     */
    protected int getDefaultPage() {
        int index = getCurrentPage();
        if (mAdapter != null) {
            index = mAdapter.getDefaultPage();
            // Select requested page only if no page has previously been selected
            if (mHasValidPage) {
                index = getCurrentPage();
            } else {
                // Do not set valid page flag if no page is valid
                mHasValidPage = (index != Integer.MAX_VALUE);
                if (!mHasValidPage) {
                    index = getLeftmostPage();
                }
            }
            // Clamp the currently requested page to the current bounds of the adapter
            index = MathUtil.clamp(index, getLeftmostPage(), getRightmostPage());
        }
        return index;
    }

    /**
     * Updates one item in place without a rebuild. Nothing happens when the view is not found or
     * the adapter returns -1 for the id.
     */
    @Override
    public void onPageItemChanged(long uniqueId) {
        if (mAdapter != null) {
            PageItemView itemView = getPageItem(uniqueId);
            int index = mAdapter.getIndex(uniqueId);
            if (itemView != null && index != -1) {
                PageLocation loc = PageLocation.obtain();
                mAdapter.getLocation(index, loc);

                updatePageItem(itemView, index, loc);
                layoutPageItem(itemView, loc);

                onPageItemViewUpdated(itemView);

                mScene.invalidate();

                loc.recycle();
            }
        }
    }

    @Override
    public void onPageItemOrderChanged() {
    }

    private void addPage(PageView page) {
        mPages.addChild(page);
    }

    /**
     * Spans below 1 count as one cell; a 2x1 item with 120x150 cells is laid out at 240x150.
     */
    private void layoutPageItem(PageItemView pageItemView, PageLocation loc) {
        // Resize view to correct size in case spans have changed
        int cellWidth = mGrid.getCellWidth();
        int cellHeight = mGrid.getCellHeight();
        pageItemView.layout(Math.max(1, loc.colSpan) * cellWidth, Math.max(1, loc.rowSpan) * cellHeight);
    }

    /**
     * The old position is read before the adapter and the relocation change it.
     * ITEM_RANDOM_POPUP_ANIMATION forces an animation even when nothing moved. It only animates
     * while the group is visible and either the new page or the old x lies within one page of the
     * scroll position.
     */
    private void updatePageItem(PageItemView pageItemView, int index, PageLocation loc) {
        float startX = pageItemView.getX();
        float startY = pageItemView.getY();

        // If any previous item animations for this view are ongoing we have to remove them
        Animation ongoingAnimation = mOngoingUpdateAnimations.remove(pageItemView);
        if (ongoingAnimation != null) {
            getScene().removeTask(ongoingAnimation);
        }

        mAdapter.updateItemView(pageItemView, index);

        boolean didChange = updatePageItemLocation(pageItemView, loc);
        didChange = didChange || mUpdateItemAnimationType == ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION;

        // Start update item animation if location has changed
        if (didChange) {
            if (isVisible() && isItemAnimationsEnabled()) {
                float currentPosition = getScrollPosition();
                float parentWidth = mScrollableContent.getWidth();
                if (isVisible(loc, currentPosition) || isVisible(pageItemView.getX(), currentPosition, parentWidth)) {
                    performUpdateItemAnimation(loc, pageItemView, startX, startY);
                }
            }
        }
    }

    /**
     * Size uses the raw spans, unlike layoutPageItem's minimum of one cell. Position is compared
     * after rounding, so subpixel drift alone does not count as a change. Returns true when size
     * or position changed.
     */
    private boolean updatePageItemLocation(PageItemView itemView, PageLocation loc) {

        int newPositionX = calculatePageItemPositionX(mGrid, loc);
        int newPostionY = calculatePageItemPositionY(mGrid, loc);

        int newWidth = loc.colSpan * mGrid.getCellWidth();
        int newHeight = loc.rowSpan * mGrid.getCellHeight();

        boolean didChange = false;
        if (newWidth != itemView.getWidth() || newHeight != itemView.getHeight()) {
            itemView.setSize(newWidth, newHeight);
            didChange = true;
        }

        if (newPositionX != Math.round(itemView.getX()) || newPostionY != Math.round(itemView.getY())) {
            itemView.setPosition(newPositionX, newPostionY);
            Layouter.snapToPixel(itemView);
            didChange = true;
        }

        return didChange;
    }

    private boolean isVisible(PageLocation loc, float currentPage) {
        // Distance exactly 1 still counts as visible. For example, page 3 at position 2.2
        // (distance 0.8) is visible, while at 1.5 (distance 1.5) it is not.
        return !(Math.abs(loc.page - currentPage) > 1);
    }

    private boolean isVisible(float currentX, float currentPage, float parentWidth) {
        // x is converted to page units by the parent width. For example, x 1500 with width 1000 is
        // 1.5; at position 0.8 the distance is 0.7, so it is visible.
        return !(Math.abs(currentX / parentWidth - currentPage) > 1);
    }

    protected int calculatePageItemPositionX(Grid config, PageLocation location) {
        final int cellWidth = config.getCellWidth();
        // The grid is centred on the page origin, and this returns the item's centre x. With cells
        // 100 wide, 4 columns, col 1 and colSpan 2: round(100 * (1 - 2)) = -100, plus 2 * 100 / 2
        // = 100, gives 0.
        int itemPositionX = Math.round(cellWidth * (location.col - config.getNumCols() * 0.5f));
        // Move center of item to center of location
        itemPositionX += location.colSpan * cellWidth / 2;
        return itemPositionX;
    }

    protected int calculatePageItemPositionY(Grid config, PageLocation location) {
        final int cellHeight = config.getCellHeight();
        // Same centring for y. With cells 150 high, 5 rows, row 0 and rowSpan 1: round(150 * -2.5)
        // = -375, plus 75, gives -300. An odd span product truncates in the integer division.
        int itemPositionY = Math.round(cellHeight * (location.row - config.getNumRows() * 0.5f));
        // Move center of item to center of location
        itemPositionY += location.rowSpan * cellHeight / 2;
        return itemPositionY;
    }

    /**
     * Returns the first match in child order, or null.
     */
    public PageItemView getPageItem(long uniqueId) {
        final int nbrOfChildren = mPages.getNbrChildren();
        for (int i = 0; i < nbrOfChildren; i++) {
            PageView child = mPages.getChild(i);
            PageItemView view = child.getItemView(uniqueId);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Scene scene, Configuration newConfig) {

    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
        updateFromTouch(true);
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int width, int height) {
        // Sizes are remeasured first and animations switched off, so the rebuild snaps items into
        // place. If content changes are deferred, animations stay off until the deferred rebuild
        // runs.
        updateFromTouch(true);
        enableItemAnimations(false);
        onContentChanged();
    }

    @Override
    public void onSceneDraw(Scene scene, Canvas canvas) {

    }

    protected abstract void updateFromTouch(boolean isSceneDimensionChanged);

    /**
     * Starts with bounds 0 to 0. The speed settings track this component's width at call time.
     */
    protected void setupHorizontalScrollController(ListTouchHelper controller) {
        controller.setDirection(1, true);
        controller.setDefaultParams();
        controller.setRubberbandLength(0.3f);
        controller.adjustRubberband(1.5f, 1.5f, 1f);
        controller.setBounds(0, 0);
        controller.setAutoSnapping(true);
        controller.setFlingVelocityThreshold(Float.NaN);
        controller.adjustSnapping(4, 1);
        controller.setDpiScaling(1.0f);
        adjustHorizontalScrollSpeed(controller);
        controller.adjustScrolling(1.2f, 1.0f, 1.3f, 12f);
    }

    /**
     * Each value is 1 / width; a width of 1080 gives about 0.000926, and a width of 0 gives
     * Infinity.
     */
    protected void adjustHorizontalScrollSpeed(ListTouchHelper controller) {
        float width = getWidth();
        controller.setDraggingSpeed(1f / width);
        controller.setFlingSpeed(1f / width);
        controller.setSnappedDistanceTolerance(1f / width);
    }

    public void setScrollableContentSize(float width, float height) {
        mScrollableContent.setSize(width, height);
    }

    public void snapToClosestPage() {
        mScrollController.snapToClosest();
    }

    /**
     * Falls back to 1 page when no adapter is set.
     */
    public int getPageCount() {
        return (mAdapter != null) ? mAdapter.getPageCount() : 1;
    }

    protected void setLocationZ(float z) {
        mScrollableContent.setZ(z);
    }

    public float getLocationZ() {
        return mScrollableContent.getZ();
    }

    /**
     * Looks up the item by unique id on the current page only; items on other pages do not wiggle.
     */
    public void startJumpAnimation(Item item) {
        PageView currentPageView = getCurrentPageView();
        PageItemView itemView = currentPageView.getItemView(item.getUniqueId());
        if (itemView != null) {
            getScene().addTask(new WiggleAnimation(itemView));
        }
    }

}
