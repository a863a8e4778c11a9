package com.midevo.home.data;

import android.content.Intent;
import android.os.UserHandle;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An item that is represented on the homescreen.
 *
 */
public abstract class Item {
    private final long mUniqueId;
    /**
     * Integer.MIN_VALUE marks an item that has not been stored; any storage id of 0 or more counts
     * as stored.
     */
    private long mStorageId = Integer.MIN_VALUE;
    private ItemLocation mLocation;
    protected String mPageViewName;

    /**
     * The counter starts at -1 and counts down, so unique ids are negative: -1, -2, -3 and so on.
     */
    private final static AtomicLong sIdCounter = new AtomicLong(-1);

    public Item() {
        mUniqueId = generateUniqueId();
    }

    protected Item(Item item) {
        this();
        // The location is copied instead of shared, so moving the copy leaves the source
        // untouched.
        mLocation = ItemLocation.copy(item.mLocation);
        mPageViewName = item.mPageViewName;
    }

    /**
     * Generates the next unique id based on an atomic counter.
     *
     * This value is always consistent for an item within a session.
     *
     * @return an id
     */
    private static long generateUniqueId() {
        // getAndDecrement is atomic, so items created on different threads never share an id
        // within the process.
        return sIdCounter.getAndDecrement();
    }

    /**
     * Gets an id based on an atomic counter.
     *
     * This value is always consistent for an item within a session.
     *
     * @return an id used to reference this particular item instance
     */
    public final long getUniqueId() {
        return mUniqueId;
    }

    /**
     * Gets the storage id of the item
     *
     * @return The storageId
     */
    public final long getStorageId() {
        return mStorageId;
    }

    /**
     * Sets the storage id of the item
     *
     * @param storageId unique id in the Home database
     */
    public void setStorageId(long storageId) {
        mStorageId = storageId;
    }

    /**
     * Indicates if the item has been stored
     *
     * @return true if the storage id is valid
     */
    public boolean isStored() {
        return mStorageId >= 0;
    }

    public String getPageViewName() {
        return mPageViewName;
    }

    public void setPageViewName(String name) {
        mPageViewName = name;
    }

    /**
     * Retrieves the item-specific intent.
     *
     * @return Intent to launch this item, or null if not defined.
     */
    public abstract Intent getIntent();

    /**
     * Retrieves the item-specific package.
     *
     * @return String containing the items package name, or null if not defined.
     */
    public abstract String getPackageName();

    /**
     * Retrieves the item-specific user handle.
     *
     * @return User handle
     */
    public abstract UserHandle getUser();

    public ItemLocation getLocation() {
        return mLocation;
    }

    public void setLocation(ItemLocation loc) {
        mLocation = loc;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName())
                .append(" [id=").append(mUniqueId)
                .append(' ').append(getPageViewLocationString())
                .append(']');
        return builder.toString();
    }

    protected String getPageViewLocationString() {
        StringBuilder builder = new StringBuilder();
        builder.append(mPageViewName)
                .append('@').append(mLocation != null ? mLocation.toString() : " null ");
        return builder.toString();
    }
}
