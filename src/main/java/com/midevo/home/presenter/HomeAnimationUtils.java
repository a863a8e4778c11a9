/*
 * Hands out shared interpolator instances and builds option bundles for launching activities. Each
 * interpolator getter creates its object on the first call and returns that same object
 * afterwards. makeLaunchAnimation picks a clip-reveal from the source bounds when the platform and
 * bounds allow it, and otherwise a custom enter and exit animation taken from resources.
 */
package com.midevo.home.presenter;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.midevo.flix.components.Scene;
import com.midevo.home.R;

/**
 * <p>
 * This class provides various utility methods for animations, eg a centralized
 * location for interpolators.
 */
public class HomeAnimationUtils {
    /**
     * These stay null until the matching getter first runs, so only interpolators that are
     * actually used get created.
     */
    private static Interpolator sFastOutSlowInInterpolator;
    private static Interpolator sFastOutLinearInInterpolator;
    private static Interpolator sLinearInterpolator;
    private static Interpolator sAccelerateInterpolator;
    private static Interpolator sDecelerateInterpolator;
    private static Interpolator sAccelerateDecelerateInterpolator;

    /**
     * All callers share one instance, which is only read while animating.
     */
    public static Interpolator getFastOutSlowInInterpolator() {
        if (sFastOutSlowInInterpolator == null) {
            sFastOutSlowInInterpolator = new FastOutSlowInInterpolator();
        }
        return sFastOutSlowInInterpolator;
    }

    public static Interpolator getFastOutLinearInInterpolator() {
        if (sFastOutLinearInInterpolator == null) {
            sFastOutLinearInInterpolator = new FastOutLinearInInterpolator();
        }
        return sFastOutLinearInInterpolator;
    }

    public static Interpolator getLinearInterpolator() {
        if (sLinearInterpolator == null) {
            sLinearInterpolator = new LinearInterpolator();
        }
        return sLinearInterpolator;
    }

    public static Interpolator getAccelerateInterpolator() {
        if (sAccelerateInterpolator == null) {
            sAccelerateInterpolator = new AccelerateInterpolator();
        }
        return sAccelerateInterpolator;
    }

    public static Interpolator getDecelerateInterpolator() {
        if (sDecelerateInterpolator == null) {
            sDecelerateInterpolator = new DecelerateInterpolator();
        }
        return sDecelerateInterpolator;
    }

    public static Interpolator getAccelerateDecelerateInterpolator() {
        if (sAccelerateDecelerateInterpolator == null) {
            sAccelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        }
        return sAccelerateDecelerateInterpolator;
    }

    /**
     * On API 23 or higher with bounds (left 100, top 200, right 300, bottom 400), the reveal
     * starts at (100, 200) with size 200 by 200; null bounds or an older API use the classic
     * animation.
     */
    public static Bundle makeLaunchAnimation(Scene scene, Rect sourceBounds) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sourceBounds != null
                ? makeRevealAnimation(scene, sourceBounds)
                : makeClassicAnimation(scene);
    }

    /**
     * The annotation matches the version check in makeLaunchAnimation, which is the only caller.
     */
    @TargetApi(23)
    private static Bundle makeRevealAnimation(Scene scene, Rect sourceBounds) {
        // Start position and size are given relative to the scene's view, from which the
        // clip-reveal opens.
        ActivityOptions options = ActivityOptions.makeClipRevealAnimation(scene.getView(),
                sourceBounds.left, sourceBounds.top, sourceBounds.width(), sourceBounds.height());
        return options.toBundle();
    }

    /**
     * Used when no source bounds are known or the platform is older than M.
     */
    private static Bundle makeClassicAnimation(Scene scene) {
        ActivityOptions options = ActivityOptions.makeCustomAnimation(scene.getContext(),
                R.anim.activity_enter, R.anim.activity_exit);
        return options.toBundle();
    }
}
