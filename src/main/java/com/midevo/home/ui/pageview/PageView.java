/*
 * Represents one page of a paged layout as a scene component that owns a group of PageItemView
 * children nested under a content component. Lifecycle calls made on the page (start, resume,
 * pause, stop, focus, defocus, remove, detach, destroy) are forwarded to every item in child-index
 * order. An on-screen flag gates touch dispatch, hover dispatch and drawing, and turns visibility
 * changes into start/resume or pause/stop calls. Items are added one at a time, found by unique
 * id, and handed back to a PageViewAdapter or destroyed when the page is released.
 */
package com.midevo.home.ui.pageview;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.Typed;
import com.midevo.home.data.Item;

import java.util.ArrayList;
import java.util.List;

public class PageView extends Component implements Scene.LifeCycleListener, Scene.Touchable.Dispatcher {

    public interface PageItemViewAddedListener {
        void onPageItemViewAdded(PageItemView item, PageView page);
    }

    /**
     * Holds only PageItemView children; every loop over items in this class reads from here by
     * child index.
     */
    private final Typed.Group<PageItemView> mPageItems;
    private final Component mContent;
    private final int mIndex;
    /**
     * Fractional shift that getPagePosition adds to mIndex; zero until setPagePositionOffset is
     * called.
     */
    private float mPositionOffset;
    /**
     * Starts true, so a page counts as on screen until setOnScreen(false) is called.
     */
    private boolean mOnScreen;
    private PageItemViewAddedListener mPageItemViewAddedListener;

    public PageView(Scene scene, int index) {
        super(scene);
        mIndex = index;
        mOnScreen = true;

        setCullingEnabled(true);

        mContent = new Component(scene);
        mContent.setName("Content");
        mContent.setCameraProjection(2);
        addChild(mContent);

        // The item group is nested under mContent, so the tree is page, then Content, then
        // PageItems.
        mPageItems = new Typed.Group<PageItemView>(scene, PageItemView.class);
        mPageItems.setName("PageItems");
        mContent.addChild(mPageItems);

        setKeepUpdatedTransformMatrix(true);
    }

    public void setPageItemViewAddedListener(PageItemViewAddedListener listener) {
        mPageItemViewAddedListener = listener;
    }

    public void setPagePositionOffset(float offset) {
        mPositionOffset = offset;
    }

    /**
     * Index 2 with offset -0.25 gives 1.75.
     */
    public float getPagePosition() {
        return mIndex + mPositionOffset;
    }

    /**
     * Informs the page view that its state has changed regarding whether or not it is being
     * displayed on the screen.
     *
     * @param onScreen true if visible on the screen.
     */
    public void setOnScreen(boolean onScreen) {
        // Acts only on a change of state, so repeating the current value does nothing, and a new
        // page gets no start from its first setOnScreen(true). Start runs before resume, and pause
        // before stop.
        if (onScreen && !mOnScreen) {
            mOnScreen = true;
            // Forward state change to our children
            onStart();
            onResume();
        } else if (!onScreen && mOnScreen) {
            mOnScreen = false;
            // Forward state change to our children
            onPause();
            onStop();
        }
    }

    /**
     * Returning false while off screen leaves the event unconsumed, so children of a hidden page
     * never receive it.
     */
    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        //The touch events should only be forwarded if the pageview is visible on the screen
        return mOnScreen ? mScene.dispatchTouchEventToChildren(this, event) : false;
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        //The hover events should only be forwarded if the pageview is visible on the screen
        return mOnScreen ? mScene.dispatchHoverEventToChildren(this, event) : false;
    }

    public Component getContent() {
        return mContent;
    }

    public void setContentVisible(boolean visible) {
        mContent.setVisible(visible);
    }

    @Override
    public void onSceneCreated(Scene scene, int surfaceWidth, int surfaceHeight) {
        // Not used
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int newWidth, int
            newHeight) {
        // Not used
    }

    @Override
    public void onSceneDraw(Scene scene, Canvas canvas) {
        // Not used
    }

    @Override
    public void onConfigurationChanged(Scene scene, Configuration config) {
        // Not used
    }

    /**
     * Each forwarder below reads the child count once and calls the matching item method on
     * children 0 to count-1; with no items it does nothing.
     */
    public void onFocus() {
        int nbr = mPageItems.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            mPageItems.getChild(i).focus();
        }
    }

    public void onDefocus() {
        int nbr = mPageItems.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            mPageItems.getChild(i).defocus();
        }
    }

    public void onPause() {
        int nbr = mPageItems.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            mPageItems.getChild(i).pause();
        }
    }

    public void onResume() {
        int nbr = mPageItems.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            mPageItems.getChild(i).resume();
        }
    }

    public void onStop() {
        int nbr = mPageItems.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            mPageItems.getChild(i).stop();
        }
    }

    public void onStart() {
        int nbr = mPageItems.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            mPageItems.getChild(i).start();
        }
    }

    public void onRemove() {
        int nbr = mPageItems.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            mPageItems.getChild(i).remove();
        }
    }

    /**
     * Detach reaches the items as release, not as a detach call.
     */
    public void onDetach() {
        int nbr = mPageItems.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            mPageItems.getChild(i).release();
        }
    }

    /**
     * Destroys each item first, then clears the group, leaving the page with no items.
     */
    public void onDestroy() {
        int nbr = mPageItems.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            mPageItems.getChild(i).destroy();
        }

        mPageItems.clearAllDescendants();
    }

    /**
     * The listener runs after the item is already a child, so it can find the item through this
     * page; with no listener the add is silent.
     */
    public void add(PageItemView item) {
        mPageItems.addChild(item);

        if (mPageItemViewAddedListener != null) {
            mPageItemViewAddedListener.onPageItemViewAdded(item, this);
        }
    }

    /**
     * Prepares all {@link PageItemView}s on this page for removal by
     * {@link PageViewAdapter#releaseView(PageItemView)} to be called upon each of them and then
     * removes all.
     *
     * @param adapter
     *            the page view adapter.
     */
    public void release(PageViewAdapter adapter) {
        // Every view goes back to the adapter while still attached, then the group is emptied.
        int nbr = mPageItems.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            adapter.releaseView(mPageItems.getChild(i));
        }

        mPageItems.clearAllDescendants();
    }

    public int getPageIndex() {
        return mIndex;
    }

    /**
     * Linear scan by unique id that returns the first match, or null when nothing matches or the
     * page is empty.
     */
    public PageItemView getItemView(long uniqueId) {
        PageItemView pageItemView;
        int nbrPageItems = mPageItems.getNbrChildren();
        for (int i = 0; i < nbrPageItems; i++) {
            pageItemView = mPageItems.getChild(i);
            if (uniqueId == pageItemView.getItem().getUniqueId()) {
                return pageItemView;
            }
        }
        return null;
    }

    public PageItemView getItem(Item item) {
        // A null item yields null without scanning.
        return (item == null) ? null : getItemView(item.getUniqueId());
    }

    public List<PageItemView> getAllItemViews() {
        int nbrPageItems = mPageItems.getNbrChildren();
        // A new list in child-index order; changing it does not add or remove items on the page.
        List<PageItemView> itemViews = new ArrayList<PageItemView>(nbrPageItems);
        for (int i = 0; i < nbrPageItems; i++) {
            itemViews.add(mPageItems.getChild(i));
        }
        return itemViews;
    }

    public void removeAllItems() {
        // Uses clear rather than clearAllDescendants, and calls no lifecycle or adapter method on
        // the items.
        mPageItems.clear();
    }

    public int getNumberOfPageViewItems() {
        return mPageItems.getNbrChildren();
    }

    public void ensureAllPageItemsAreVisible() {
        int nbrPageItems = mPageItems.getNbrChildren();
        for (int i = 0; i < nbrPageItems; i++) {
            mPageItems.getChild(i).setVisible(true);
        }
    }

    @Override
    public void draw(Canvas canvas, float worldX, float worldY, Component.DrawingState
            drawingState) {
        // While off screen super.draw is skipped, so this call draws nothing of the page.
        if (mOnScreen) {
            super.draw(canvas, worldX, worldY, drawingState);
        }
    }

}
