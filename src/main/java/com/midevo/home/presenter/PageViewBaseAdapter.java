package com.midevo.home.presenter;

import com.midevo.home.ItemViewOptionChecker;
import com.midevo.home.data.Item;
import com.midevo.home.model.ModelObserver;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageViewAdapter;
import com.midevo.home.ui.pageview.PageViewObservable;
import com.midevo.home.ui.pageview.PageViewObserver;

/**
 * The {@link PageViewBaseAdapter} is a base page view adapter. It takes care
 * of keeping track of observers and notifying them of changes. It also holds
 * an instance of an item view option checker to be used to add item view
 * options to PageItemViews.
 */
public abstract class PageViewBaseAdapter implements ModelObserver, PageViewAdapter {

    /**
     * Observer bookkeeping is delegated, so subclasses only call the notify methods.
     */
    private final PageViewObservable mObservable = new PageViewObservable();
    protected ItemViewOptionChecker mItemViewOptionChecker;

    public void notifyContentChanged() {
        mObservable.notifyContentChanged();
    }

    public void notifyPageItemChanged(long itemId) {
        mObservable.notifyPageItemChanged(itemId);
    }

    public void notifyPageItemOrderChanged() {
        mObservable.notifyPageItemOrderChanged();
    }

    @Override
    public void registerObserver(PageViewObserver obs) {
        mObservable.registerObserver(obs);
    }

    @Override
    public void unregisterObserver(PageViewObserver obs) {
        mObservable.unregisterObserver(obs);
    }

    /**
     * Set the {@link ItemViewOptionChecker} to the {@link PageViewBaseAdapter}.
     * The item view option checker will be used by the adapter to add item view
     * options to PageItemViews.
     *
     * @param checker The checker to use.
     */
    public void setItemViewOptionChecker(ItemViewOptionChecker checker) {
        // Setting or clearing the checker triggers a full content change, so every item view
        // rebuilds its badges.
        mItemViewOptionChecker = checker;
        onItemViewOptionCheckerChanged();
    }

    private void onItemViewOptionCheckerChanged() {
        notifyContentChanged();
    }

    public boolean hasItemViewOptionChecker() {
        return mItemViewOptionChecker != null;
    }

    /**
     * Without a checker the delete badge is always removed; the unavailable badge is removed only
     * when the delete badge is added.
     */
    protected void refreshItemViewOptions(PageItemView view, boolean uninstallOptionEnabled) {
        if (view != null) {
            if (mItemViewOptionChecker != null) {
                if (uninstallOptionEnabled) {
                    view.removeUnavailableBadge();
                    view.addDeleteBadge();
                } else {
                    view.removeDeleteBadge();
                }
            } else {
                view.removeDeleteBadge();
            }
        }
    }

    /**
     * False whenever no checker is set; otherwise true if the item can be uninstalled or disabled.
     */
    public boolean isUninstallOptionEnabled(Item item) {
        return mItemViewOptionChecker != null
                && (mItemViewOptionChecker.isUninstallable(item) || mItemViewOptionChecker
                        .isDisableable(item));
    }
}
