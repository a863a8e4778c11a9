/*
 * Holds a fixed number of slots, each empty (null) or holding one element. add fills the lowest
 * empty slot and fails when every slot is taken. Slots keep their positions: removing an element
 * clears its slot instead of shifting later ones. size reports capacity, not the occupied count,
 * and iteration walks a snapshot of the non-null elements in slot order without supporting
 * removal.
 */
package com.midevo.home.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class LimitedSlotList<V> implements Iterable<V> {

    private final int mMaxSize;
    private final ArrayList<V> mList;

    /**
     * Pre-filling with null lets ArrayList.set work for every index, since set throws beyond the
     * current size.
     */
    public LimitedSlotList(int maxSize) {
        mMaxSize = maxSize;
        mList = new ArrayList<V>(maxSize);
        for (int i = 0; i < maxSize; i++) {
            mList.add(null);
        }
    }

    /**
     * An out-of-range index returns null, just like an empty slot, rather than throwing.
     */
    public V get(int index) {
        if (index < 0 || index >= mMaxSize) {
            return null;
        }
        return mList.get(index);
    }

    public boolean add(V elem) {
        // Example: with slots [a, null, c], add(d) fills slot 1; with no null slot it returns
        // false.
        final int index = getAvailableIndex();
        if (index == -1) {
            return false;
        }
        return set(index, elem);
    }

    public boolean set(int index, V elem) {
        if (index < 0 || index >= mMaxSize) {
            return false;
        }

        mList.set(index, elem);
        return true;
    }

    public boolean remove(V elem) {
        // indexOf matches with equals and clears only the first matching slot; duplicates in later
        // slots stay.
        final int index = getIndex(elem);
        if (index != -1) {
            mList.set(index, null);
            return true;
        }
        return false;
    }

    public V remove(int index) {
        if (index < 0 || index >= mMaxSize) {
            return null;
        }

        // Returns the previous occupant of the slot, which is null if the slot was already empty.
        return mList.set(index, null);
    }

    public int size() {
        return mMaxSize;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {

            // The snapshot is taken when the iterator is created, so later set or remove calls do
            // not affect an iteration already in progress.
            private final Iterator<V> mIterator = get().iterator();

            @Override
            public boolean hasNext() {
                return mIterator.hasNext();
            }

            @Override
            public V next() {
                return mIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private Collection<V> get() {
        ArrayList<V> list = new ArrayList<V>();
        for (int index = 0; index < mMaxSize; index++) {
            V v = get(index);
            if (v != null) {
                list.add(v);
            }
        }
        return list;
    }

    private int getAvailableIndex() {
        for (int index = 0; index < mMaxSize; index++) {
            if (get(index) == null) {
                return index;
            }
        }
        return -1;
    }

    private int getIndex(V elem) {
        return mList.indexOf(elem);
    }
}
