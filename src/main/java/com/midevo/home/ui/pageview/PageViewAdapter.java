package com.midevo.home.ui.pageview;

import com.midevo.home.data.Item;

/**
 * An interface for a PageViewAdapter providing the content of {@link PageView}s.
 */
public interface PageViewAdapter {

    /** Get the default presented page */
    int getDefaultPage();

    /** Get the designated home page*/
    int getHomePage();

    /** Get the indices of active pages*/
    int[] getPages();

    /** Get the index of the item with the specified id */
    int getIndex(long itemId);

    /** Provide a view for the specified item */
    PageItemView getItemView(int itemIndex);

    /** Update view */
    void updateItemView(PageItemView view, int itemIndex);

    /** Release a view */
    void releaseView(PageItemView view);

    /** Fill in a PageLocation */
    void getLocation(int itemIndex, PageLocation location);

    /**
     * Reports whether the item is currently picked up, for example while being dragged.
     */
    boolean isItemPickedUp(Item item);

    /**
     * Maps an item index in 0 to getItemCount() minus one to that item's id.
     */
    long getItemId(int itemIndex);

    int getItemCount();

    void registerObserver(PageViewObserver pageViewObserver);

    void unregisterObserver(PageViewObserver pageViewObserver);

    /**
     * Lower and upper bounds on the page count the view may show.
     */
    int getMinimumNumberOfPages();

    int getMaximumNumberOfPages();

    int getPageCount();

    /**
     * Tells whether the page at the given index holds no items.
     */
    boolean isPageEmpty(int page);
}
