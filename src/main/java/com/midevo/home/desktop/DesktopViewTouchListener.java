/*
 * Callbacks for clicks, secondary clicks, long presses and downward swipes on the desktop view.
 */
package com.midevo.home.desktop;

public interface DesktopViewTouchListener {
    void onClick(float x, float y);

    void onSecondaryClick(float x, float y);

    boolean onLongPress(float x, float y);

    void onDownSwipe();
}
