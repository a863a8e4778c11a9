package com.midevo.home.desktop;

import com.midevo.home.ui.pageview.PageView;

/**
 * Notification when the deletePage button has been clicked
 */
public interface DeletePageListener {

    /**
     * Notifies that the delete page button has been clicked.
     * @param sender The pageView that associated with the delete page button.
     */
    public void onDeletePageClicked(PageView sender);

}
