package com.midevo.home.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Turns the picture of an item into a glowing outline of its shape, as used for drop hints.
 */
public class HolographicOutlineHelper {

    /**
     * Created for the density of the first context passed to obtain. Later contexts get the same
     * instance, whatever their density.
     */
    private static HolographicOutlineHelper sInstance;

    private final Paint mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mGlowBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private HolographicOutlineHelper(float density) {
        // The glow stays about within the 2dp of padding that callers leave around the shape.
        mGlowBlurPaint.setMaskFilter(new BlurMaskFilter(density, BlurMaskFilter.Blur.OUTER));
        // Same radius as the glow, but NORMAL blurs to both sides, so the erase below fades the
        // shape inward from its edge.
        mRimBlurPaint.setMaskFilter(new BlurMaskFilter(density, BlurMaskFilter.Blur.NORMAL));
        // DST_OUT removes the destination in proportion to the source's alpha and keeps it where
        // the source is transparent.
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Returns the shared helper, created for the display density of context on first use.
     */
    public static synchronized HolographicOutlineHelper obtain(Context context) {
        if (sInstance == null) {
            sInstance = new HolographicOutlineHelper(
                    context.getResources().getDisplayMetrics().density);
        }
        return sInstance;
    }

    /**
     * Replaces the content of srcDst with an outline of its alpha shape: a soft rim just inside the
     * edge in color and a blurred glow just outside it in outlineColor.
     *
     * @param srcDst A mutable bitmap with a transparent border wide enough for the glow.
     * @param srcDstCanvas The canvas to draw with; it is set to draw into srcDst.
     */
    public void applyMediumExpensiveOutlineWithBlur(Bitmap srcDst, Canvas srcDstCanvas, int color,
            int outlineColor) {
        // Same size and origin as srcDst, so it is drawn at 0,0.
        final Bitmap shape = srcDst.extractAlpha();
        final int[] glowOffset = new int[2];
        // A blurring paint makes the result larger than the source. The offset receives where its
        // top-left lies relative to the source.
        final Bitmap glow = shape.extractAlpha(mGlowBlurPaint, glowOffset);
        final int[] rimOffset = new int[2];
        final Bitmap blurredShape = shape.extractAlpha(mRimBlurPaint, rimOffset);

        // srcDst is the source of all three shapes and also the target, so they must be extracted
        // before the clear below.
        srcDstCanvas.setBitmap(srcDst);
        // Without the clear the original picture would show through the outline.
        srcDstCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Set on every call, because mDrawPaint belongs to the shared instance.
        mDrawPaint.setColor(color);
        srcDstCanvas.drawBitmap(shape, 0, 0, mDrawPaint);
        // Erasing with the blurred shape removes the solid middle fully but the edge only in
        // part, so a rim is left.
        srcDstCanvas.drawBitmap(blurredShape, rimOffset[0], rimOffset[1], mErasePaint);
        mDrawPaint.setColor(outlineColor);
        // Blur.OUTER leaves the inside empty, so the glow drawn last does not cover the rim.
        srcDstCanvas.drawBitmap(glow, glowOffset[0], glowOffset[1], mDrawPaint);

        // Only the temporary bitmaps are recycled; srcDst stays with the caller.
        shape.recycle();
        glow.recycle();
        blurredShape.recycle();
    }
}
