package com.midevo.flix.util;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * Decoded bitmaps of a scene, by resource id. Components look here before decoding a resource
 * themselves.
 */
public class BitmapCache {

    protected final SparseArray<BitmapData> mData = new SparseArray<BitmapData>();

    public void put(int resId, Bitmap bitmap) {
        // Each put makes a new entry. It replaces any earlier entry for the id, together with
        // whatever a subclass stored in it.
        BitmapData data = new BitmapData();
        data.mBitmap = bitmap;
        mData.put(resId, data);
    }

    /**
     * @return the cached bitmap, or null if the resource is not cached
     */
    public Bitmap get(int resId) {
        BitmapData data = mData.get(resId);
        return data != null ? data.mBitmap : null;
    }

    /**
     * @return the cache entry, or null if the resource is not cached
     */
    public BitmapData getData(int resId) {
        // Unlike get, this tells a cached null bitmap apart from no entry.
        return mData.get(resId);
    }

    /**
     * One cached bitmap; subclasses add what else was decoded with it.
     */
    public static class BitmapData {
        protected Bitmap mBitmap;

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }
}
