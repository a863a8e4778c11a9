/*
 * Draws a text badge into a bitmap on a shared nine-patch background, sizing the bitmap to the
 * text. The typeface and background drawable are static and loaded once by the first instance, and
 * every badge later resizes and draws that same drawable.
 */
package com.midevo.home.presenter.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.home.R;

public class BadgeView extends Image {
    /**
     * Text stays opaque for 90% of the gradient and fades to transparent over the last 10%, ending
     * at the right padding edge.
     */
    private final static float[] POSITIONS = new float[] {0f, 0.9f, 1f};
    private final static int[] COLORS = new int[] {0xffffffff, 0xffffffff, 0x00ffffff};
    private static Typeface sFont;
    private static Drawable sBgDrawable;

    private final Paint mTextPaint;
    private final int mPaddingLeft;
    private final int mPaddingRight;
    private final float mTextHeight;
    private String mText;

    public BadgeView(Scene scene) {
        super(scene);
        Resources res = scene.getContext().getResources();

        initSharedResources(res);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(sFont);
        mTextPaint.setColor(res.getColor(R.color.badge_text_color));
        mTextPaint.setTextSize(res.getDimension(R.dimen.badge_text_size));

        Rect paddingRect = new Rect();
        sBgDrawable.getPadding(paddingRect);
        mPaddingLeft = paddingRect.left;
        mPaddingRight = paddingRect.right;

        // Ascent is negative, so this is descent minus the ascent's size; with ascent -20 and
        // descent 5 it is -15, and a 30 px badge places the baseline at (30 + 15) / 2 = 22.5.
        mTextHeight = mTextPaint.getFontMetrics().ascent + mTextPaint.getFontMetrics().descent;
    }

    private static void initSharedResources(Resources resources) {
        // Both are loaded together, so checking them together loads them at most once.
        if (sFont == null && sBgDrawable == null) {
            sFont = Typeface.create(resources.getString(R.string.TypefaceProducerSemibold), Typeface.BOLD);
            sBgDrawable = resources.getDrawable(R.drawable.badge_bg);
        }
    }

    /**
     * null clears the bitmap and the stored text, so setting the same text afterwards redraws it.
     * Example: text 40 px wide with 8 px padding each side gives 56 px, or the drawable's minimum
     * width if that is larger.
     */
    public void setBadgeText(String text) {
        if (text == null) {
            setBitmap(null);
        } else {
            if (text.equals(mText)) {
                return;
            }
            int h = sBgDrawable.getMinimumHeight();
            int minimumBgWidth = sBgDrawable.getMinimumWidth();

            int w = (int) (mTextPaint.measureText(text) + mPaddingLeft + mPaddingRight);
            w = Math.max(w, minimumBgWidth);
            setSize(w, h);
            sBgDrawable.setBounds(0, 0, w, h);

            float xPosText = (w - mTextPaint.measureText(text)) / 2f;
            // When centring would put the text left of the left padding, it is pinned there and
            // faded out at the right edge instead of overflowing.
            if (xPosText < mPaddingLeft) {
                xPosText = mPaddingLeft;
                mTextPaint.setShader(new LinearGradient(0f, 0f, w - mPaddingRight, 0f,
                        COLORS, POSITIONS, Shader.TileMode.CLAMP));
            } else {
                mTextPaint.setShader(null);
            }
            float yPosText = (h - mTextHeight) / 2;

            try {
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                sBgDrawable.draw(canvas);
                canvas.drawText(text, xPosText, yPosText, mTextPaint);
                setBitmap(bitmap);
            } catch (Exception e) {
                Log.e("Badge", "Failed to create bitmap");
            }
        }
        mText = text;
    }
}
