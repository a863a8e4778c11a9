/*
 * Single callback notified when an item receives a long press.
 */
package com.midevo.home.desktop.cui;

public interface CuiPresenterListener {
    void onLongPressItem();
}
