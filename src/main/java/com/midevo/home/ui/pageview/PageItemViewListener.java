package com.midevo.home.ui.pageview;

/**
 * Listener for {@link PageItemView} interactions.
 */
public interface PageItemViewListener {

    /**
     * Called when the view is clicked.
     */
    void onClicked(PageItemView view);

    /**
     * Called when the view is long pressed.
     *
     * @param localX
     *            The X position of the press point.
     * @param localY
     *            The Y position of the press point.
     */
    void onLongPress(PageItemView view, float localX, float localY);

}
