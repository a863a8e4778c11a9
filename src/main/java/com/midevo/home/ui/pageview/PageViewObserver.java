/*
 * Callbacks for changed page content, one changed item by id, or reordered items.
 */
package com.midevo.home.ui.pageview;

public interface PageViewObserver {

    void onContentChanged();
    void onPageItemChanged(long id);
    void onPageItemOrderChanged();
}
