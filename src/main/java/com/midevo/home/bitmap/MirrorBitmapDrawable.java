/*
 * Paints a bitmap with a faded, flipped copy of it either to the right or below. The constructor
 * stores the mirror side and reflection size before calling setBitmap, which reads them to trim
 * fully clear trailing columns or rows, render the flipped copy at half resolution, scale it back
 * up and fade it with a gradient. draw and the intrinsic size getters then use the sizes and
 * reflection bitmap that setBitmap filled in.
 */
package com.midevo.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws a bitmap together with a fading reflection of it, placed either to the
 * right of or below the bitmap.
 */
public class MirrorBitmapDrawable extends Drawable {
    final Paint mScalePaint = new Paint();
    final Paint mReflectionPaint = new Paint();

    private Bitmap mBitmap;
    private Bitmap mReflectionBitmap;
    private int mSourceWidth;
    private int mSourceHeight;
    private int mWidth;
    private int mHeight;
    private int mRealWidth;
    private int mRealHeight;
    private boolean mMirror = true;
    private int mMirrorPosition = 0;
    private int mReflectionSize = 0;

    /**
     * Mirror on the right of the drawable.
     */
    public static final int MIRROR_RIGHT = 1;

    /**
     * Mirror on the bottom of the drawable.
     */
    public static final int MIRROR_BOTTOM = 0;

    /**
     * Mirror drawable constructor.
     *
     * @param b The bitmap to be processed for reflection.
     * @param mirrorPosition The position where the mirror will be located ( either right or bottom)
     * @param mirrorSize The size of the reflection in pixels
     */
    public MirrorBitmapDrawable(Bitmap b, int mirrorPosition, int mirrorSize) {
        mScalePaint.setFilterBitmap(true);
        // DST_IN keeps the reflection's pixels only as far as the gradient drawn over them is
        // opaque, which is what makes the reflection fade out.
        mReflectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mMirrorPosition = mirrorPosition;
        mReflectionSize = mirrorSize;
        // Must run after the two fields above are set, since setBitmap reads both.
        setBitmap(b);
    }

    /**
     * @param b The bitmap to be processed for reflection.
     */
    public void setBitmap(Bitmap b) {
        mBitmap = b;
        if (b != null) {
            mSourceWidth = b.getWidth();
            mSourceHeight = b.getHeight();
            if (mMirrorPosition == MIRROR_RIGHT) {
                /* Mirror on right */
                mRealWidth = mSourceWidth - getEmptyColumns(b);
                // The reflection starts right after the last visible column, so trailing clear
                // columns in the source are covered by it rather than leaving a gap.
                mWidth = mRealWidth + mReflectionSize;
                mHeight = mSourceHeight;

                Matrix m = new Matrix();
                m.setScale(-.5f, .5f);
                // A source point x ends up at 0.5 * (mRealWidth - x), so the trimmed right edge
                // lands at 0 and the left edge at mRealWidth / 2; with mRealWidth 40, x = 40 maps
                // to 0 and x = 0 maps to 20.
                m.preTranslate(-mRealWidth, 0.0f);
                Bitmap reflectedBitmap = Bitmap.createBitmap(mReflectionSize / 2,
                        mSourceHeight / 2, Bitmap.Config.ARGB_8888);
                Canvas reflectedCanvas = new Canvas(reflectedBitmap);

                reflectedCanvas.drawBitmap(b, m, mScalePaint);
                // Scaling the half-size render back up to full size with filtering softens the
                // reflection; the half-size bitmap is then recycled.
                mReflectionBitmap = Bitmap.createScaledBitmap(reflectedBitmap, mReflectionSize,
                                mSourceHeight, true);
                reflectedBitmap.recycle();

                // Alpha goes from 0x40 beside the bitmap to 0 at mReflectionSize, so the
                // reflection starts at about a quarter opacity.
                Shader rs = new LinearGradient(0.0f, 0.0f, mReflectionSize, 0.0f, 0x40000000,
                        0x0, Shader.TileMode.REPEAT);
                mReflectionPaint.setShader(rs);
                reflectedCanvas.setBitmap(mReflectionBitmap);
                reflectedCanvas.drawRect(0, 0, mReflectionSize, mSourceHeight, mReflectionPaint);

            } else {
                /* Mirror on bottom */
                mRealHeight = mSourceHeight - getEmptyRows(b);
                mWidth = mSourceWidth;
                mHeight = mRealHeight + mReflectionSize;

                Matrix m = new Matrix();
                m.setScale(.5f, -.5f);
                // Same mapping as the right-side case, applied vertically: y = mRealHeight lands
                // at 0.
                m.preTranslate(0.0f, -mRealHeight);
                Bitmap reflectedBitmap = Bitmap.createBitmap(mSourceWidth / 2, mReflectionSize / 2,
                        Bitmap.Config.ARGB_8888);
                Canvas reflectedCanvas = new Canvas(reflectedBitmap);

                reflectedCanvas.drawBitmap(b, m, mScalePaint);
                mReflectionBitmap = Bitmap.createScaledBitmap(reflectedBitmap, mSourceWidth,
                                mReflectionSize, true);
                reflectedBitmap.recycle();

                Shader rs = new LinearGradient(0.0f, 0.0f, 0.0f, mReflectionSize, 0x40000000, 0x0,
                        Shader.TileMode.CLAMP);
                mReflectionPaint.setShader(rs);
                reflectedCanvas.setBitmap(mReflectionBitmap);
                reflectedCanvas.drawRect(0, 0, mSourceWidth, mReflectionSize, mReflectionPaint);
            }
        } else {
            // A null bitmap gives zero intrinsic size, and draw then paints nothing.
            mSourceWidth = mSourceHeight = mWidth = mHeight = 0;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }

        if (mMirror) {
            if (mMirrorPosition == MIRROR_RIGHT) {
                // Mirror on the right
                canvas.drawBitmap(mBitmap, 0, 0, null);
                // Both bitmaps are drawn from the canvas origin, so bounds set through setBounds
                // do not move them.
                canvas.drawBitmap(mReflectionBitmap, mRealWidth, 0, null);
            } else {
                // Mirror on the bottom
                canvas.drawBitmap(mBitmap, 0, 0, null);
                canvas.drawBitmap(mReflectionBitmap, 0, mRealHeight, null);
            }
        } else {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    /**
     * Alpha and color filters are ignored by this drawable.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the reflection is partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Includes the reflection; createMirrorBitmap sizes its output bitmap from these values.
        return mMirror ? mWidth : mSourceWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mMirror ? mHeight : mSourceHeight;
    }

    /**
     * Counts columns from the right edge whose pixels all have alpha of 60 or less, stopping at
     * the first column with a more opaque pixel; a 50-wide bitmap whose last 10 columns are clear
     * gives 10, and a fully clear one gives its full width.
     */
    private static int getEmptyColumns(Bitmap b) {
        int lastColumnWidth = 0;
        int width = b.getWidth();
        int height = b.getHeight();
        int alphaThreshold = 60;
        for (int x = width - 1; x >= 0; x--) {
            for (int y = 0; y < height; y++) {
                // Masks and shifts out the alpha byte as a value from 0 to 255.
                if (((b.getPixel(x, y) & 0xff000000) >>> 24) > alphaThreshold) {
                    return lastColumnWidth;
                }
            }
            lastColumnWidth++;
        }
        return lastColumnWidth;
    }

    /**
     * Row counterpart of getEmptyColumns, reading one row at a time into p.
     */
    private static int getEmptyRows(Bitmap b) {
        int sourceWidth = b.getWidth();
        int lastRowWidth = 0;
        int[] p = new int[sourceWidth];

        int alphThreshold = 60;
        for (int i = b.getHeight() - 1; i >= 0; i--) {
            b.getPixels(p, 0, sourceWidth, 0, i, sourceWidth, 1);
            for (int a : p) {
                if (((a & 0xff000000) >>> 24) > alphThreshold) {
                    return lastRowWidth;
                }
            }
            lastRowWidth++;
        }
        return lastRowWidth;
    }

}
