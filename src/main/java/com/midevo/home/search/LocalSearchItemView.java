/*
 * TextView for local search results that tints its top compound drawable while pressed, animating
 * an int property named "clickAlpha". setPressed starts a press animation to 150 and a release
 * animation back to 0, each 80 ms. The release is skipped while the view must stay pressed or
 * after a cancelled touch. onTouchEvent records cancellation and animates back from the current
 * value, and setStayPressed(false) removes the tint at once. ObjectAnimator finds setClickAlpha
 * and getClickAlpha by that property name, so both must keep their names.
 */
package com.midevo.home.search;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.midevo.home.presenter.view.ClickAnimation;
import com.midevo.home.presenter.view.ClickColorFilterCache;

public class LocalSearchItemView extends TextView {

    /**
     * Current tint strength, 0 to 150; zero means no color filter.
     */
    private int mClickAlpha;
    private boolean mStayPressed;
    private boolean mTouchCancelled;
    private ObjectAnimator mClickAnimator;

    public LocalSearchItemView(Context context) {
        this(context, null);
    }

    public LocalSearchItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalSearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false lets the view skip an offscreen layer when its alpha changes.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Compared before calling super, since super updates isPressed.
        boolean pressedChanged = pressed != isPressed();
        super.setPressed(pressed);
        if (pressedChanged) {
            if (pressed) {
                animatePress();
            } else if (!mStayPressed && !mTouchCancelled) {
                // Release the view only when not staying pressed and not cancelled
                animateRelease();
            }
        }
    }

    private void animateRelease() {
        if (mClickAnimator != null) {
            mClickAnimator.cancel();
        }
        // Jumps to full tint before fading to 0, so even a short tap shows the whole release fade.
        setClickAlpha(150);
        mClickAnimator = getReleaseAnimator();
        mClickAnimator.start();
    }

    private void animatePress() {
        if (mClickAnimator != null) {
            mClickAnimator.cancel();
        }
        mClickAnimator = getPressAnimator();
        mClickAnimator.start();
    }

    /**
     * Unlike animateRelease, fades out from whatever tint the press animation had reached.
     */
    private void animateCancel() {
        if (mClickAnimator != null) {
            mClickAnimator.cancel();
        }
        mClickAnimator = getReleaseAnimator();
        mClickAnimator.start();
    }

    private ObjectAnimator getPressAnimator() {
        // With one target value the animator reads its start through getClickAlpha.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "clickAlpha", 150);
        objectAnimator.setDuration(80L);
        objectAnimator.setInterpolator(ClickAnimation.CLICK_PRESS_INTERPOLATOR);
        return objectAnimator;
    }

    private ObjectAnimator getReleaseAnimator() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "clickAlpha", 0);
        objectAnimator.setDuration(80L);
        objectAnimator.setInterpolator(ClickAnimation.CLICK_RELEASE_INTERPOLATOR);
        return objectAnimator;
    }

    /**
     * Only a real change acts; turning it off cancels any animation and clears the tint without
     * fading.
     */
    public void setStayPressed(boolean stayPressed) {
        if (mStayPressed != stayPressed) {
            mStayPressed = stayPressed;
            if (!stayPressed) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                setClickAlpha(0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event overwrites the flag, so a later non-cancel event such as a new ACTION_DOWN
        // clears it.
        mTouchCancelled = event.getAction() == MotionEvent.ACTION_CANCEL;
        if (mTouchCancelled) {
            animateCancel();
        }
        return super.onTouchEvent(event);
    }

    public void setClickAlpha(int clickAlpha) {
        if (clickAlpha != mClickAlpha) {
            mClickAlpha = clickAlpha;
            // Index 1 of the compound drawables is the top drawable, which this view expects to be
            // set.
            Drawable icon = getCompoundDrawables()[1];

            if (clickAlpha > 0) {
                // Nonzero values take a filter from ClickColorFilterCache keyed by the alpha; 0
                // removes the filter.
                ColorFilter colorFilter = ClickColorFilterCache.getColorFilter(clickAlpha);
                icon.setColorFilter(colorFilter);
            } else {
                icon.setColorFilter(null);
            }
        }
    }

    public int getClickAlpha() {
        return mClickAlpha;
    }
}
