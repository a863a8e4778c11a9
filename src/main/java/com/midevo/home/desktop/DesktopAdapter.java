/*
 * Adapts a DesktopModel for the page view. Item counts, ids, locations, pages and the home page
 * are read straight from the model by index, and item views are built or refreshed through the
 * shared PageItemViewFactory. Model change callbacks turn into content or item notifications only
 * while this adapter's scene is the active one. Views for app widgets and advanced widgets also
 * receive the touch-consumed handler. The adapter tracks a single picked-up item so that
 * isItemPickedUp can report it.
 */
package com.midevo.home.desktop;

import com.midevo.flix.components.Scene;
import com.midevo.home.HomeFragment;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.PageViewBaseAdapter;
import com.midevo.home.presenter.view.AdvWidgetItemView;
import com.midevo.home.presenter.view.AppWidgetItemView;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewFactory;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.pageview.PageLocation;

import java.util.List;

/**
 * An implementation of PageViewAdapter intended for the Desktop, backed by a DesktopModel.
 */
public class DesktopAdapter extends PageViewBaseAdapter {

    private final DesktopModel mModel;

    private final DesktopTouchConsumedHandler mTouchConsumedHandler;

    final PageItemViewListener mPageItemViewListener;

    private final Scene mScene;

    /**
     * At most one item is picked up at a time; null means none.
     */
    private Item mPickedUpItem = null;

    public DesktopAdapter(Scene scene, DesktopModel model,
            PageItemViewListener pageItemViewListener,
            DesktopTouchConsumedHandler touchConsumedHandler) {
        mScene = scene;
        mModel = model;
        mPageItemViewListener = pageItemViewListener;
        mTouchConsumedHandler = touchConsumedHandler;
    }

    /**
     * Wraps the static HomeFragment check in an overridable method.
     */
    protected boolean holdsActiveScene(Scene scene) {
        return HomeFragment.holdsActiveScene(scene);
    }

    @Override
    public void onModelChanged() {
        // While another scene is active, the change is dropped rather than queued.
        if (holdsActiveScene(mScene)) {
            notifyContentChanged();
        }
    }

    @Override
    public void onModelItemChanged(Item item) {
        if (holdsActiveScene(mScene)) {
            // Every model item equal to the changed one gets its own notification by unique id, so
            // each of several equal items is refreshed.
            final List<Item> items = mModel.getItems();
            for (Item i : items) {
                if (i.equals(item)) {
                    notifyPageItemChanged(i.getUniqueId());
                }
            }
        }
    }

    @Override
    public void onModelOrderChanged() {
        // Nothing to do
    }

    @Override
    public int getItemCount() {
        return mModel.getCount();
    }

    @Override
    public PageItemView getItemView(int index) {
        PageItemView itemView = null;
        // A null model or an out-of-range index returns null instead of throwing.
        if (mModel != null && index >= 0 && index < mModel.getCount()) {
            ResourceItem resourceItem = mModel.getResource(index);
            Item item = mModel.getItem(index);
            itemView = PageItemViewFactory.getFactory().createPageItemView(item, resourceItem,
                    mScene, mPageItemViewListener);
            // If the factory returns null, that result is passed on without a listener or options.
            if (itemView != null) {
                addTouchOnScrollableConsumedListener(itemView);
                refreshItemViewOptions(itemView, isUninstallOptionEnabled(item));
            }

        }
        return itemView;
    }

    @Override
    public void updateItemView(PageItemView itemView, int index) {
        // Unlike getItemView there is no bounds check here, so the index must be valid for the
        // current model.
        ResourceItem resourceItem = mModel.getResource(index);
        Item item = mModel.getItem(index);
        PageItemViewFactory.getFactory().updatePageItemView(itemView, item, resourceItem);
        addTouchOnScrollableConsumedListener(itemView);
        refreshItemViewOptions(itemView, isUninstallOptionEnabled(item));
    }

    private void addTouchOnScrollableConsumedListener(PageItemView itemView) {
        // Only the two widget view types receive the handler; other views are left unchanged.
        if (itemView instanceof AppWidgetItemView) {
            AppWidgetItemView appWidgetItemView = (AppWidgetItemView) itemView;
            appWidgetItemView.setTouchOnScrollableConsumedListener(mTouchConsumedHandler);
        } else if (itemView instanceof AdvWidgetItemView) {
            AdvWidgetItemView advWidgetItemView = (AdvWidgetItemView) itemView;
            advWidgetItemView.setTouchOnScrollableConsumedListener(mTouchConsumedHandler);
        }
    }

    public void pickup(Item mItem) {
        mPickedUpItem = mItem;
    }

    public void dropItem(Item mDropedItem) {
        // Any drop clears the pickup, whatever item is passed.
        clearPickup();
    }

    public void clearPickup() {
        mPickedUpItem = null;
    }

    @Override
    public boolean isItemPickedUp(Item mItem) {
        // True if this items is the picked up item
        return mPickedUpItem != null && mPickedUpItem.equals(mItem);
    }

    @Override
    public void releaseView(PageItemView itemView) {
        if (itemView != null) {
            itemView.release();
        }
    }

    @Override
    public void getLocation(int index, PageLocation location) {
        Item item = mModel.getItem(index);
        ItemLocation itemLocation = item.getLocation();
        // Copies the page plus the grid column, row and spans into the caller's PageLocation. For
        // example, an item on page 1 at col 2, row 3 spanning 2 by 1 yields page 1, col 2, row 3,
        // colSpan 2, rowSpan 1.
        location.page = itemLocation.page;
        location.col = itemLocation.grid.col;
        location.row = itemLocation.grid.row;
        location.colSpan = itemLocation.grid.colSpan;
        location.rowSpan = itemLocation.grid.rowSpan;
    }

    @Override
    public int getDefaultPage() {
        // Integer.MAX_VALUE is returned while the model is not loaded; once it is loaded, the
        // model's home page id is returned.
        int page = Integer.MAX_VALUE;
        if (mModel.isLoaded()) {
            page = mModel.getHomePageId();
        }
        return page;
    }

    @Override
    public boolean isPageEmpty(int page) {
        return mModel.isPageEmpty(page);
    }

    @Override
    public int getHomePage() {
        return mModel.getHomePageId();
    }

    @Override
    public int getPageCount() {
        return mModel.getPageCount();
    }

    @Override
    public int getMinimumNumberOfPages() {
        return DesktopModel.getMinimumNumberOfPages();
    }

    @Override
    public int getMaximumNumberOfPages() {
        return mModel.getMaxNumberOfPages();
    }

    @Override
    public int[] getPages() {
        return mModel.getPages();
    }

    @Override
    public long getItemId(int index) {
        return mModel.getItem(index).getUniqueId();
    }

    @Override
    public int getIndex(long uniqueId) {
        int idx = -1;
        // Linear search by unique id that stops at the first match and returns -1 when the id is
        // absent.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == uniqueId) {
                idx = i;
                break;
            }
        }
        return idx;
    }

}
