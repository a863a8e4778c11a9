/*
 * Resolves resource lookups through an optional id remapping table before passing them to
 * Android's Resources, and decodes bitmaps with optional per-id density and scaling options. Each
 * getter sends its id through getResId, so an id with no mapping is used unchanged.
 * loadConfiguration empties both tables, then records the configuration name, using a default
 * string resource when given null. The static helpers treat a resource that resolves to a
 * reference with data 0 as absent and return null instead of decoding it.
 */
package com.midevo.home.resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.midevo.flix.components.NinePatchImage;
import com.midevo.home.R;

/**
 * Manages overriding of resources.
 */
public class ResourceManager {

    private final Resources mResources;
    private String mConfig;
    /**
     * Maps a requested id to a substitute id; while this is null every id resolves to itself.
     */
    private SparseIntArray mResMap;
    /**
     * Per-id density and scaling that getBitmap(int) applies instead of a plain decode; keyed by
     * the requested id, not the remapped one.
     */
    private SparseArray<BitmapOptions> mBitmapOptions;

    private static class BitmapOptions {
        public int densityDpi;
        public float scaling;
    }

    public ResourceManager(Context context) {
        mResources = context.getResources();
    }

    /**
     * Empties the tables but keeps them allocated; a table that was never created is skipped.
     */
    public void clear() {
        if (mResMap != null) {
            mResMap.clear();
        }
        if (mBitmapOptions != null) {
            mBitmapOptions.clear();
        }
    }

    public Resources getResources() {
        return mResources;
    }

    public float getDimension(int id) {
        int resId = getResId(id);
        return mResources.getDimension(resId);
    }

    public int getDimensionPixelSize(int id)
            throws Resources.NotFoundException {
        int resId = getResId(id);
        return mResources.getDimensionPixelSize(resId);
    }

    public int getInteger(int id) {
        int resId = getResId(id);
        return mResources.getInteger(resId);
    }

    public boolean getBoolean(int id) {
        int resId = getResId(id);
        return mResources.getBoolean(resId);
    }

    public void getValue(int id, TypedValue outValue, boolean resolveRefs) {
        int resId = getResId(id);
        mResources.getValue(resId, outValue, resolveRefs);
    }

    /**
     * With options for this id, decoding goes through the density-aware overload; otherwise the
     * remapped id is decoded directly, and a null decode result becomes a NotFoundException naming
     * the id in hex.
     */
    public Bitmap getBitmap(int id)
            throws Resources.NotFoundException {
        BitmapOptions options = null;
        if (mBitmapOptions != null) {
            options = mBitmapOptions.get(id);
        }
        Bitmap bmp;
        if (options != null) {
            bmp = getBitmap(id, options.scaling, options.densityDpi);
        } else {
            int resId = getResId(id);
            bmp = BitmapFactory.decodeResource(mResources, resId);
            if (bmp == null) {
                throw new Resources.NotFoundException("resId=0x" + Integer.toHexString(resId));
            }
        }
        return bmp;
    }

    /**
     * Loads the drawable for the given density; anything that is not a BitmapDrawable is reported
     * as not found. With scaling 1.5, a 48x32 bitmap becomes Math.round(72) x Math.round(48) =
     * 72x48, filtered; at exactly 1 the drawable's own bitmap is returned.
     */
    public Bitmap getBitmap(int id, float scaling, int densityDpi)
            throws Resources.NotFoundException {
        int resId = getResId(id);
        Drawable d = mResources.getDrawableForDensity(resId, densityDpi);
        if (!(d instanceof BitmapDrawable)) {
            throw new Resources.NotFoundException("resId=0x" + Integer.toHexString(resId));
        }
        Bitmap bmp = ((BitmapDrawable) d).getBitmap();
        if (scaling != 1f) {
            int width = Math.round(bmp.getWidth() * scaling);
            int height = Math.round(bmp.getHeight() * scaling);
            bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        }
        return bmp;
    }

    public Bitmap getNinePatchBitmap(int id, Rect outPadding) {
        int resId = getResId(id);
        return NinePatchImage.decodeNinePatch(mResources, resId, outPadding);
    }

    public int getColor(int id) {
        int resId = getResId(id);
        return mResources.getColor(resId);
    }

    /**
     * SparseIntArray.get(id, id) returns the id itself when it has no entry.
     */
    private int getResId(int id) {
        return mResMap != null ? mResMap.get(id, id) : id;
    }

    /**
     * References are resolved first, so only a value that ends as a reference with data 0 counts
     * as a null resource.
     */
    public static boolean isNullResource(Resources res, int resId) {
        TypedValue value = new TypedValue();
        res.getValue(resId, value, true);
        return value.type == TypedValue.TYPE_REFERENCE && value.data == 0;
    }

    /**
     * Returns null for a null resource instead of calling the decoder with it.
     */
    public static Bitmap getBitmapFromPotentialNullResource(Resources res, int resId) {
        Bitmap bitmap = null;
        if (!isNullResource(res, resId)) {
            bitmap = BitmapFactory.decodeResource(res, resId);
        }
        return bitmap;
    }

    public static Bitmap getNinePatchBitmapFromPotentialNullResource(Resources res, int resId,
            Rect outPadding) {
        Bitmap bitmap = null;
        if (!isNullResource(res, resId)) {
            bitmap = NinePatchImage.decodeNinePatch(res, resId, outPadding);
        }
        return bitmap;
    }

    /**
     * Clearing first means remappings and bitmap options from the previous configuration no longer
     * apply.
     */
    public void loadConfiguration(String config) {
        clear();
        mConfig = config == null ? mResources.getString(R.string.configuration_default) : config;
    }

    public String getLoadedConfiguration() {
        return mConfig;
    }
}
