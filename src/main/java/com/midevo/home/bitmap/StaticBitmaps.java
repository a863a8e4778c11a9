package com.midevo.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.midevo.home.resources.ResourceManager;

/**
 * This class holds and maintains static bitmaps in the memory.
 * If a bitmap with a certain resource ID is requested and there is no cached bitmap,
 * the bitmap will be loaded and cached based on the resource ID.
 * Nine-patch bitmaps are cached together with their padding rect.
 */
public class StaticBitmaps {

    private static final String TAG = StaticBitmaps.class.getName();
    /**
     * Keyed by resource ID only, so a bitmap cached by one ResourceManager is returned for later
     * calls that pass another. All access goes through the synchronized public methods.
     */
    private static final SparseArray<ImageData> sBitmapArray = new SparseArray<>();

    private StaticBitmaps() {
    }

    private static final class ImageData {
        final Rect rect;
        final Bitmap bitmap;

        private ImageData(Bitmap bitmap, Rect rect) {
            this.bitmap = bitmap;
            this.rect = rect;
        }
    }

    /**
     * Method to retrieve editable Bitmaps that can be modified and retrieved.
     * Note that performing a Bitmap copy might be slow in some cases, especially when the original
     * Bitmap size is big.
     *
     * @param resourceId The ID of the resource.
     * @return Bitmap copy of the bitmap in the static map with the given ID.
     * The original Bitmap in the map is intact. Null if the bitmap could not be loaded.
     * The image config of the copy will be ARGB_8888.
     */
    public static synchronized Bitmap getBitmapCopy(ResourceManager rm, int resourceId) {
        Bitmap bitmap = getOrCreateBitmap(rm, resourceId, null);
        if (bitmap != null) {
            // The copy is mutable, so callers can edit it without changing the cached shared
            // bitmap.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bitmap;
    }

    /**
     * Method to retrieve unedited Bitmaps. The retrieved Bitmaps should be used only for
     * drawing operations. The method also requires a Rect object in which the actual size of the
     * bitmap that is drawn is stored.
     *
     * @param resourceId The ID of the resource.
     * @param outRect Rect in which the area of the actual Bitmap that will be drawn is stored.
     * (The bitmap may contain some extra pixels used for padding the content.)
     * @return Bitmap without any modifications. Null if the bitmap could not be loaded.
     */
    public static synchronized Bitmap getNinePatchBitmap(ResourceManager rm,
            int resourceId, Rect outRect) {
        if (outRect == null) {
            throw new IllegalArgumentException("Rect must not be null");
        }
        return getOrCreateBitmap(rm, resourceId, outRect);
    }

    /**
     * Clear the Map holding the static bitmaps.
     */
    public static synchronized void clearAll() {
        sBitmapArray.clear();
    }

    /**
     * A plain cached entry has no rect, so outRect is left untouched when the same ID was first
     * loaded without nine-patch data.
     */
    private static Bitmap getFromCache(int resourceId, Rect outRect) {
        ImageData data = sBitmapArray.get(resourceId);
        Bitmap bitmap = null;
        if (data != null) {
            bitmap = data.bitmap;
            if (data.rect != null && outRect != null) {
                outRect.set(data.rect);
            }
        }
        return bitmap;
    }

    private static void addToCache(int resourceId, Bitmap bitmap, Rect outRect) {
        ImageData data = new ImageData(bitmap, outRect);
        sBitmapArray.put(resourceId, data);
    }

    private static Bitmap getOrCreateBitmap(ResourceManager rm, int resourceId, Rect outRect) {
        Bitmap bitmap = getFromCache(resourceId, outRect);

        if (bitmap == null) {
            // If bitmap is not in map, decode image according to resource ID and add it to map.
            if (outRect != null) {
                // There is also a rect -> 9-patch
                Rect innerRect = new Rect();
                bitmap = rm.getNinePatchBitmap(resourceId, innerRect);
                if (bitmap != null) {
                    addToCache(resourceId, bitmap, innerRect);
                    // The cache keeps its own rect instance; callers get a copy, so changing
                    // outRect cannot corrupt the cache.
                    outRect.set(innerRect);
                }
            } else {
                try {
                    bitmap = rm.getBitmap(resourceId);
                    // A null result from getBitmap is still cached, but reads treat it as a miss
                    // and load again.
                    addToCache(resourceId, bitmap, null);
                } catch (Exception e) {
                    Log.w(TAG, "getBitmap: resource not found!");
                }
            }
        }
        return bitmap;
    }

}
