package com.midevo.flix.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.midevo.flix.debug.FlixUsageWarnings;
import com.midevo.flix.util.BitmapCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link Component} that paints a nine-patch image. All resources used by nine patch
 * images should reside in <code>res/drawable/</code> with the extension <code>.9.png</code>.
 * <p>
 * For information about how to use nine patch files, please go to <a href=
 * "http://developer.android.com/guide/developing/tools//draw9patch.html">http://developer.android.
 * com/guide/developing/tools//draw9patch.html</a>.
 */
public class NinePatchImage extends Component {

    protected Bitmap mBitmap;
    protected RectF mDrawingRect;
    protected NinePatch mNinePatch;
    protected Rect mNinePatchPadding;
    /**
     * 0 means the bitmap was not taken from a resource. Setting a bitmap directly resets it to 0.
     */
    protected int mResId; // If the image is from the resources.

    public NinePatchImage(Scene scene) {
        this(scene, null, null);
    }

    /**
     * Creates a {@link NinePatchImage} from a given nine-patch bitmap.
     * 
     * @param scene The scene to which to attach the component.
     * @param ninePatchBitmap The bitmap to use in the nine-patch rendering.
     * @see NinePatch
     */
    public NinePatchImage(Scene scene, Bitmap ninePatchBitmap) {
        this(scene, ninePatchBitmap, null);
    }

    /**
     * Creates a {@link NinePatchImage} from a resource id.
     * <p>
     * If a {@link BitmapCache} is attached to the target scene and this {@code resId} was previously registered
     * as a {@link NinePatchBitmapData}, then this {@link NinePatchImage} is created from the cached
     * {@link NinePatchBitmapData} data. Otherwise {@link #decodeNinePatch(Resources, int, Rect)} is called on the
     * resource with id {@code resId}.
     * 
     * @param scene The scene to which to attach the component.
     * @param resId Resource Id of a nine-patch image.
     * 
     * @see #decodeNinePatch(Resources, int, Rect)
     * @see NinePatchBitmapData
     * @see BitmapCache
     */
    public NinePatchImage(Scene scene, int resId) {
        super(scene);
        assertContext();

        Bitmap bitmap;
        Rect ninePatchPadding;
        BitmapCache.BitmapData resource = getResourceFromCache(scene, resId);
        // A cache entry of another type is ignored, because only NinePatchBitmapData carries the
        // padding.
        if (resource == null || !(resource instanceof NinePatchBitmapData)) {
            // Resource not found in BitmapCache or it was not a NinePatchBitmapData: lets decode it
            ninePatchPadding = new Rect();
            Resources resources = scene.getContext().getResources();
            bitmap = decodeNinePatch(resources, resId, ninePatchPadding);
        } else {
            bitmap = resource.getBitmap();
            ninePatchPadding = ((NinePatchBitmapData) resource).getNinePatchPadding();
        }

        // mResId is set after init, because init calls setNinePatchBitmap, which resets it to 0.
        init(bitmap, ninePatchPadding);
        mResId = resId;
    }

    /**
     * Creates a {@link NinePatchImage} from a bitmap and a padding.
     * <p>
     * If the padding is null, a zero rect padding will be used.
     * 
     * @param scene The scene to which to attach the component.
     * @param ninePatchBitmap The bitmap to use in the nine-patch rendering.
     * @param ninePatchPadding A {@link Rect} that specifies the nine-patch padding of the image.
     * @see NinePatch
     */
    public NinePatchImage(Scene scene, Bitmap ninePatchBitmap, Rect ninePatchPadding) {
        super(scene);
        init(ninePatchBitmap, ninePatchPadding);
    }

    /**
     * Padding is set before the bitmap so the inner margins are ready when the size is applied. A
     * null padding is replaced by an empty Rect, so setContentSize never sees null.
     */
    private void init(Bitmap ninePatchBitmap, Rect ninePatchPadding) {
        prepareForDrawing();

        mDrawingRect = new RectF();
        if (ninePatchPadding != null) {
            setNinePatchPadding(ninePatchPadding);
        } else {
            mNinePatchPadding = new Rect();
        }
        if (ninePatchBitmap != null) {
            setNinePatchBitmap(ninePatchBitmap);
            // Starts at the bitmap's own size. It can be stretched by setSize afterwards.
            setSize(ninePatchBitmap.getWidth(), ninePatchBitmap.getHeight());
        }
    }

    /**
     * Sets the bitmap to use.
     * 
     * @see NinePatch
     * @param bitmap A nine-patch image
     * @throws IllegalArgumentException If the given bitmap is not a nine-patch image.
     */
    public void setNinePatchBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mResId = 0;
        if (bitmap != null) {
            final byte[] chunk = bitmap.getNinePatchChunk();
            // Plain bitmaps have no chunk and are rejected with an exception. mBitmap has already
            // been replaced at that point.
            if (!NinePatch.isNinePatchChunk(chunk)) {
                throw new IllegalArgumentException("Bitmap is not a nine-patch");
            }
            mNinePatch = new NinePatch(bitmap, chunk, null);
            // The NinePatch keeps its own paint reference, so setPaint has to push any new paint
            // to it.
            mNinePatch.setPaint(mPaint);
        }
    }

    /**
     * Sets the bitmap to use.
     * <p>
     * Note: this method decodes the bitmap with id {@code resId} from the resources and
     * thus might be a bit slow. For faster creation of NinePatchImages, decode the bitmap with
     * decodeNinePatch and use {@link #NinePatchImage(Scene, Bitmap, Rect)}
     * 
     * @see NinePatch
     * @param resId Resource id of a nine-patch image
     * @throws IllegalArgumentException If the specified resource cannot be decoded or is not a
     *             nine-patch bitmap.
     */
    public void setNinePatchBitmap(int resId) {
        Rect rect = new Rect();
        Resources resources = mScene.getContext().getResources();
        Bitmap bitmap = decodeNinePatch(resources, resId, rect);

        // decodeNinePatch throws rather than returning null, so this check never skips the update.
        if (bitmap != null) {
            setNinePatchPadding(rect);
            setNinePatchBitmap(bitmap);
        }
    }

    /**
     * Gets the bitmap.
     * 
     * @return mBitmap
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Sets the padding of the component. Use if not initialized using {@link #decodeNinePatch(Resources, int, Rect)}
     * or when setting the bitmap with  {@link #setNinePatchBitmap(android.graphics.Bitmap)}.
     * 
     * @param padding Your own copy of a rect. This must not be null.
     */
    public void setNinePatchPadding(Rect padding) {
        setInnerMargin(padding.left, padding.top, padding.right , padding.bottom);
        // The padding is stored by reference, not copied. Callers must not change it afterwards.
        mNinePatchPadding = padding;
    }

    /**
     * Specifies the width and the height of the content, that is the internal size is set to the border plus the
     * specified dimensions.
     * 
     * @param width The new width of the component, minus the borders.
     * @param height The new height of the component, minus the borders.
     */
    public void setContentSize(float width, float height) {
        // For example, padding 4/3/4/3 with content 100x20 gives a component size of 108x26.
        setSize(mNinePatchPadding.left + width + mNinePatchPadding.right, mNinePatchPadding.top + height
                + mNinePatchPadding.bottom);
    }

    @Override
    public void setPaint(Paint paint) {
        super.setPaint(paint);
        if (mNinePatch != null) {
            mNinePatch.setPaint(mPaint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // The nine-patch stretches to fill the current size, whatever that size is.
            mDrawingRect.set(0, 0, mWidth, mHeight);
            mNinePatch.draw(canvas, mDrawingRect);
        } else {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    protected BitmapCache.BitmapData getResourceFromCache(Scene scene, int resId) {
        BitmapCache images = scene.getBitmapCache();
        return images != null ? images.getData(resId) : null;
    }

    /**
     * Decode the nine-patch image and its padding from a resource with a given id.
     * 
     * @param resources A resources instance.
     * @param resId Resource id of a nine-patch image. It MUST be a nine-patch image.
     * @param outPadding An out parameter for returning the padding of the nine-patch image.
     * @return A Bitmap instance decoded from the resources,
     * @see NinePatchImage#decodeNinePatch(Resources, int, Rect, BitmapFactory.Options)
     */
    public static Bitmap decodeNinePatch(Resources resources, int resId, Rect outPadding) {
        return decodeNinePatch(resources, resId, outPadding, null);
    }

    /**
     * Decode the nine-patch image and its padding from a resource with a given id.
     * 
     * @param resources A resources instance.
     * @param resId Resource id of a nine-patch image. It MUST be a nine-patch image.
     * @param outPadding An out parameter for returning the padding of the nine-patch image.
     * @param options If not-null, decode will use the params of this options parameter in the decoding process.
     * @return A Bitmap instance decoded from the resources.
     * @throws IllegalArgumentException If the resource could not be decoded.
     */
    public static Bitmap decodeNinePatch(Resources resources, int resId, Rect outPadding,
            BitmapFactory.Options options) {
        Bitmap bitmap = null;
        TypedValue value = new TypedValue();
        // openRawResource fills value, which decodeResourceStream uses to pick the density for
        // scaling.
        InputStream is = resources.openRawResource(resId, value);
        if (outPadding == null) {
            // A scratch Rect is used so the decoder always has somewhere to write the padding.
            outPadding = new Rect();
        }
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        try {
            bitmap = BitmapFactory.decodeResourceStream(resources, value, is, outPadding, options);
            is.close();
        } catch (IOException e) {
            // We can ignore this, bitmap is null
        }

        // Both a decode failure and an IOException end up throwing here, so the method never
        // returns null.
        if (bitmap != null) {
            return bitmap;
        } else {
            throw new IllegalArgumentException("Invalid bitmap resource: 0x" + Integer.toHexString(resId));
        }
    }

    protected static class NinePatchBitmapData extends BitmapCache.BitmapData {
        protected Rect mNinePatchPadding;

        public Rect getNinePatchPadding() {
            return mNinePatchPadding;
        }
    }
}
