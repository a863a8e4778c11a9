/*
 * Describes where something sits on a page and keeps a static pool of instances for reuse instead
 * of new allocation. obtain hands out a pooled or new location, and recycle zeroes it and returns
 * it to the pool.
 */
package com.midevo.home.ui.pageview;

import java.util.ArrayList;

/**
 * Location on a page: the page, indices and spans on the page grid, and a z-order value.
 */
public class PageLocation {

    private static final ArrayList<PageLocation> mRecycledLocations = new ArrayList<>();

    public int zOrder;
    public int page;
    public int col;
    public int row;
    public int colSpan;
    public int rowSpan;

    private PageLocation() {
        init();
    }

    public static PageLocation obtain() {
        // Takes the last pooled location; all its fields are zero because recycle resets them.
        return mRecycledLocations.isEmpty() ? new PageLocation() : mRecycledLocations.remove(mRecycledLocations.size() - 1);
    }

    /**
     * The caller must stop using this instance after recycling, since obtain may hand it out
     * again.
     */
    public void recycle() {
        init();
        mRecycledLocations.add(this);
    }

    @Override
    public int hashCode() {
        // Any call throws, so locations cannot be used as keys in hash-based maps or sets.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PageLocation other = (PageLocation) obj;
        if (zOrder != other.zOrder)
            return false;
        if (page != other.page)
            return false;
        if (col != other.col)
            return false;
        if (colSpan != other.colSpan)
            return false;
        if (row != other.row)
            return false;
        if (rowSpan != other.rowSpan)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // zOrder is not included in the text.
        return "Page " + page + " (" + col + "," + row + "," + colSpan + "," + rowSpan + ")";
    }

    private void init() {
        zOrder = 0;
        page = 0;
        col = 0;
        row = 0;
        colSpan = 0;
        rowSpan = 0;

    }

}
