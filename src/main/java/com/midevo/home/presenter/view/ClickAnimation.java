/*
 * Animates a view's press-highlight alpha on the scene's task loop, in the range 0 to 150, while
 * the view redraws each step. Instances come from a static pool of up to four through the obtain
 * methods and go back with recycle, which clears the view, so a recycled animation must not be
 * started, cancelled or updated again.
 */
package com.midevo.home.presenter.view;

import android.support.v4.util.Pools;
import android.view.animation.Interpolator;

import com.midevo.flix.components.Scene;
import com.midevo.flix.util.Animation;
import com.midevo.home.presenter.HomeAnimationUtils;

public class ClickAnimation extends Animation {

    public static final Interpolator CLICK_PRESS_INTERPOLATOR =
            HomeAnimationUtils.getFastOutLinearInInterpolator();
    public static final Interpolator CLICK_RELEASE_INTERPOLATOR =
            HomeAnimationUtils.getLinearInterpolator();

    private static final Pools.SimplePool<ClickAnimation> sClickAnimationPool = new Pools.SimplePool<ClickAnimation>(
            4);

    protected ClickAnimationView mView;

    public interface ClickAnimationView {
        int getClickAlpha();

        void setClickAlpha(int alpha);

        void invalidate();

        void onClickAnimationFinish();

        Scene getScene();
    }

    public ClickAnimation(ClickAnimationView view) {
        mView = view;
    }

    @Override
    public void onUpdate(float value, float diff) {
        // The animated float is rounded because the view takes an integer alpha.
        mView.setClickAlpha(Math.round(value));
        mView.invalidate();
    }

    @Override
    public void onFinish() {
        mView.onClickAnimationFinish();
    }

    /**
     * The immediate invalidate redraws the view before the first animation step.
     */
    public void start() {
        mView.getScene().addTask(this);
        mView.invalidate();
    }

    public void cancel() {
        mView.getScene().removeTask(this);
    }

    public void recycle() {
        reset();
        mView = null;
        sClickAnimationPool.release(this);
    }

    /**
     * A pooled instance only has its view replaced; the init methods set its range, duration and
     * interpolator each time.
     */
    private static ClickAnimation obtain(ClickAnimationView view) {
        ClickAnimation animation = sClickAnimationPool.acquire();
        if (animation != null) {
            animation.mView = view;
        } else {
            animation = new ClickAnimation(view);
        }
        return animation;
    }

    public static ClickAnimation obtainPressAnimation(ClickAnimationView view) {
        ClickAnimation animation = obtain(view);
        initPressAnimation(animation);
        return animation;
    }

    public static ClickAnimation obtainReleaseAnimation(ClickAnimationView view) {
        ClickAnimation animation = obtain(view);
        initReleaseAnimation(animation);
        return animation;
    }

    public static ClickAnimation obtainCancelAnimation(ClickAnimationView view) {
        ClickAnimation animation = obtain(view);
        initCancelAnimation(animation);
        return animation;
    }


    /**
     * Release always starts from full press alpha, unlike cancel, which starts from the view's
     * current alpha.
     */
    private static void initReleaseAnimation(ClickAnimation anim) {
        anim.setRange(150f, 0);
        anim.setDuration(100L);
        anim.setInterpolator(CLICK_RELEASE_INTERPOLATOR);
    }

    /**
     * Starting from the current alpha lets a press resume a partly faded highlight without a jump.
     */
    private static void initPressAnimation(ClickAnimation anim) {
        float startAlpha = anim.mView.getClickAlpha();
        anim.setRange(startAlpha, 150f);
        anim.setDuration(80L);
        anim.setInterpolator(CLICK_PRESS_INTERPOLATOR);
    }

    private static void initCancelAnimation(ClickAnimation anim) {
        float startAlpha = anim.mView.getClickAlpha();
        anim.setRange(startAlpha, 0);
        anim.setDuration(80L);
        anim.setInterpolator(CLICK_RELEASE_INTERPOLATOR);
    }
}
