package com.midevo.home.ui.pageview;

/**
 * Receives scroll progress and page count changes from a group of pages.
 */
public interface PageViewGroupListener {

    /**
     * Called each time the group scrolls the displayed pages.
     */
    void onScroll(float offset, float magnitude, float rate);

    /**
     * Called when the total number of pages, managed by the grid, changes.
     */
    void onNbrPagesChanged(int numberOfPages, float newSelectedPageIndex);

}
