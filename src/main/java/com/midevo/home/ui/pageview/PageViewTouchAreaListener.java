/*
 * Receives clicks, long presses and secondary clicks with local and raw screen coordinates; long
 * press reports whether it was handled.
 */
package com.midevo.home.ui.pageview;

public interface PageViewTouchAreaListener {
    void onClick(float x, float y, float rawX, float rawY);
    boolean onLongPress(float x, float y, float rawX, float rawY);
    void onSecondaryClick(float x, float y, float rawX, float rawY);
}
