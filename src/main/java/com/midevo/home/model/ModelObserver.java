package com.midevo.home.model;

import com.midevo.home.data.Item;

public interface ModelObserver {
    /**
     * Signals a general change that may affect any number of items.
     */
    public void onModelChanged();

    /**
     * Signals a change to this one item only, such as its loaded resources.
     */
    public void onModelItemChanged(Item item);

    /**
     * Called when the order of the items changes. The order comes in the list
     * returned by getItems().
     */
    public void onModelOrderChanged();
}
