package com.midevo.home.deletearea;

import com.midevo.home.ui.pageview.PageItemView;

/**
 * Receives the page item view that was dropped on the delete area, before the drop-out animation
 * runs.
 */
public interface DeleteAreaListener {
    /**
     * Called to notify that a {@link PageItemView} has been dropped on delete area.
     * @param pageItemView the dropped {@link PageItemView} component.
     */
    void onDroppedOnDeleteArea(PageItemView pageItemView);
}
