/*
 * A component that draws a bitmap, given either directly or as a resource id. A resource id is
 * first looked up in the scene's BitmapCache and decoded only on a miss, and a failed decode
 * throws. With auto-size enabled, setting a bitmap resizes the component to it. After every bitmap
 * or size change, updateImageBounds decides whether onDraw stretches the bitmap into a destination
 * rectangle or draws it unscaled at the origin.
 */
package com.midevo.flix.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.midevo.flix.debug.FlixUsageWarnings;
import com.midevo.flix.util.BitmapCache;

public class Image extends Component {
    protected Bitmap mBitmap;
    protected Rect mBitmapSourceBounds;
    /**
     * Destination rectangle (0, 0, width, height) used when the size differs from the bitmap's;
     * null means the bitmap is drawn at the origin.
     */
    protected RectF mImageBounds;
    protected boolean mAutoSizeToBitmap;
    /**
     * Resource id of the current bitmap, or 0 when the bitmap came from a Bitmap object or was
     * cleared.
     */
    protected int mResId;

    public Image(Scene scene) {
        this(scene, (Bitmap) null);
    }

    public Image(Scene scene, Bitmap bitmap) {
        super(scene);
        // Auto-size is switched on before the bitmap is set, so the initial size comes from the
        // bitmap, or 0 by 0 for null.
        prepareForDrawing();
        setAutoSizeToBitmap(true);
        setBitmap(bitmap);
    }

    public Image(Scene scene, int resId) {
        super(scene);
        prepareForDrawing();
        setAutoSizeToBitmap(true);
        setBitmap(resId);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // Cleared here; the resource overload sets it again after this call returns.
        mResId = 0;
        if (mAutoSizeToBitmap) {
            if (bitmap != null) {
                setSize(bitmap.getWidth(), bitmap.getHeight());
            } else {
                setSize(0, 0);
            }
        }
        updateImageBounds();
    }

    public void setBitmap(int resId) {
        setBitmap(resId, null);
    }

    public void setBitmap(int resId, BitmapFactory.Options options) {
        // An id of 0 is treated as no resource and clears the bitmap.
        if (resId == 0) {
            setBitmap((Bitmap) null);
        } else {
            assertContext();
            // A cache hit skips decoding; on a miss, decodeResource throws
            // IllegalArgumentException rather than returning null.
            Bitmap bitmap = getResourceFromCache(mScene, resId);
            if (bitmap == null) {
                Resources resources = mScene.getContext().getResources();
                bitmap = decodeResource(resources, resId, options);
            }
            setBitmap(bitmap);
            // Must follow setBitmap(Bitmap), which resets mResId to 0.
            mResId = resId;
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // A new size can change whether the bitmap needs scaling, so the bounds are re-evaluated.
        updateImageBounds();
    }

    public void setAutoSizeToBitmap(boolean enable) {
        mAutoSizeToBitmap = enable;
    }

    protected void updateImageBounds() {
        // For a 100x50 bitmap in a 200x50 component, the bounds become (0, 0, 200, 50) and the
        // bitmap is stretched; equal sizes with no source region reset the bounds to null.
        if (mBitmap != null && (mWidth != mBitmap.getWidth() || mHeight != mBitmap.getHeight())) {
            if (mImageBounds == null) {
                mImageBounds = new RectF(0, 0, mWidth, mHeight);
            } else {
                mImageBounds.set(0, 0, mWidth, mHeight);
            }
        } else if (mBitmapSourceBounds == null) {
            // No scaling and no source region, so the bitmap is drawn as is.
            mImageBounds = null;
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            if (mImageBounds != null) {
                // A null source rectangle makes Canvas draw the whole bitmap into the bounds.
                canvas.drawBitmap(mBitmap, mBitmapSourceBounds, mImageBounds, mPaint);
            } else {
                canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            }
        } else {
            // A missing bitmap raises a usage warning instead of an exception.
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    protected Bitmap getResourceFromCache(Scene scene, int resId) {
        BitmapCache bitmapCache = scene.getBitmapCache();
        // A scene without a cache yields null, so the caller falls back to decoding.
        return (bitmapCache != null ? bitmapCache.get(resId) : null);
    }

    protected Bitmap decodeResource(Resources resources, int resId, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("Invalid bitmap resource: 0x" + Integer.toHexString(resId));
        }
        return bitmap;
    }

    @Override
    public String toShortString() {
        return super.toShortString() + ": " + mBitmap;
    }
}
