package com.midevo.home.configuration;

import com.midevo.home.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a layer of the home screen configuration.
 */
public abstract class Config {

    /**
     * The live item list. equals and hashCode read its contents, so changing it after a Config is
     * used as a hash key changes its hash.
     */
    protected final List<Item> mItems = new ArrayList<Item>();
    protected boolean mIsConfigDone;

    /**
     * Adds a list of items to the config.
     *
     * @param items the items to be added
     */
    public void addItems(final List<Item> items) {
        // Appends in order and keeps duplicates. A null list throws NullPointerException.
        mItems.addAll(items);
    }

    /**
     * Returns a list of items.
     *
     * @return the list of items backing this config.
     */
    public List<Item> getItems() {
        // Returns the backing list itself, so a caller's changes alter this config and its
        // equality.
        return mItems;
    }

    public void setConfigDone(boolean success) {
        mIsConfigDone = success;
    }

    public boolean isConfigDone() {
        return mIsConfigDone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares only items and the done flag, so two different Config subclasses with equal
        // items and flag are equal here.
        if (!(o instanceof Config)) {
            return false;
        }
        Config config = (Config) o;
        if (mIsConfigDone != config.mIsConfigDone) {
            return false;
        }
        if (!mItems.equals(config.mItems)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = mItems.hashCode();
        result = 31 * result + (mIsConfigDone ? 1 : 0);
        return result;
    }
}
