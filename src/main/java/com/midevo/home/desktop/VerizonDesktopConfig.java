/*
 * Holds a desktop's page count and item list. The list is exposed through a read-only view, so it
 * cannot be changed through getItems, but the list passed in stays shared with the caller.
 */
package com.midevo.home.desktop;

import com.midevo.home.data.Item;

import java.util.Collections;
import java.util.List;

/**
 * Represents a config of the desktop.
 */
public class VerizonDesktopConfig {
    private final int mNumberOfPages;
    private final List<Item> mItems;


    public VerizonDesktopConfig(List<Item> items, int numberOfPages) {
        mItems = Collections.unmodifiableList(items);
        mNumberOfPages = numberOfPages;
    }

    public List<Item> getItems() {
        return mItems;
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    @Override
    public String toString() {
        return "DesktopConfig [numberOfPages=" + mNumberOfPages + ", items=" + mItems + "]";
    }
}
