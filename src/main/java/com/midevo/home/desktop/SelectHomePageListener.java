/*
 * Callback that receives the page number whose select-as-home-page control was clicked.
 */
package com.midevo.home.desktop;

public interface SelectHomePageListener {
    void onSelectAsHomePageClicked(int page);
}
