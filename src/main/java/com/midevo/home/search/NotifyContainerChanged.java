/*
 * Callback for reporting a full data change or inserted or removed position ranges.
 */
package com.midevo.home.search;

public interface NotifyContainerChanged {

    void dataSetChanged();

    void itemRangeInserted(int positionStart, int itemCount);

    void itemRangeRemoved(int positionStart, int itemCount);
}
