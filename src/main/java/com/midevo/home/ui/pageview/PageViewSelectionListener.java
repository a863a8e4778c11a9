/*
 * Callback reporting the index of the page that became selected.
 */
package com.midevo.home.ui.pageview;

public interface PageViewSelectionListener {
    void onPageViewSelected(int index);
}
