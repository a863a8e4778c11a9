package com.midevo.home.tip;

import android.util.SparseArray;

import com.midevo.home.data.TipItem;

/**
 * This class keeps track of registered {@link TipItem}s by tip id.
 */
public final class TipManager {
    /**
     * This instance is created eagerly; access to the array is not synchronized, so callers should
     * stay on one thread.
     */
    private static final TipManager sInstance = new TipManager();
    private final SparseArray<TipItem> mTipItems = new SparseArray<TipItem>();

    private TipManager() {
    }

    public static TipManager getInstance(){
        return sInstance;
    }

    /**
     * Register a TipItem. If a TipItem was registered with the same id, it will be overwritten.
     * @param tipId - The tip id linked to a TipItem.
     * @param item - TipItem to register.
     */
    public void registerTipItem(int tipId, TipItem item) {
        // A tip id maps to one item, so registering an id again replaces the earlier item.
        mTipItems.put(tipId, item);
    }

    /**
     * Unregister a TipItem. If the item was not registered, this method doesn't do anything.
     * @param item The item to unregister.
     */
    public void unregisterTipItem(TipItem item) {
        // Looks the item up by identity with a linear scan; if it was registered under several
        // ids, only the first match is removed.
        int index = mTipItems.indexOfValue(item);
        if (index >= 0) {
            mTipItems.removeAt(index);
        }
    }

    /**
     * Returns the TipItem that was registered with the specified id. If no item was registered, return null.
     * @param tipId The tip id.
     * @return The TipItem.
     */
    public TipItem getTipItem(int tipId) {
        return mTipItems.get(tipId);
    }
}
