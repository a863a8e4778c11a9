/*
 * Builds a wiggle as a set of seven timed ComponentAnimation segments on one target. The target
 * scales up while tilting, swings back and forth with shrinking angles, then settles at zero
 * rotation and its starting scale. A running beginOffset places each segment right after the
 * previous one, except that the opening scale and the opening rotation share the same start and
 * length. Each rotation segment starts at the angle the previous one ended at, so the angle never
 * jumps.
 */
package com.midevo.home.ui.pageview;

import android.view.animation.Interpolator;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.util.AnimationSet;
import com.midevo.home.presenter.HomeAnimationUtils;

/**
 * Plays a wiggle animation on a given component. The target component is scaled and wiggled and
 * returned back to the initial state.
 */
public class WiggleAnimation extends AnimationSet {
    private static final long ANIMATION_1_DURATION = 200;
    private static final long ANIMATION_2_DURATION = 134;
    private static final long ANIMATION_3_DURATION = 118;
    private static final long ANIMATION_4_DURATION = 102;
    private static final long ANIMATION_5_DURATION = 167;
    private static final float STEP_1_ROTATION = 15f;
    private static final float STEP_2_ROTATION = -15f;
    private static final float STEP_3_ROTATION = 11f;
    private static final float STEP_4_ROTATION = -11f;
    private static final float STEP_5_ROTATION = 8f;
    private static final float STEP_6_ROTATION = -6f;

    private static final float SCALE_TO = 1.2f;

    public WiggleAnimation(Component target) {
        // The default peak is a scale of 1.2, 20 percent larger.
        this(target, SCALE_TO);
    }

    /**
     * scaleTo is the scale reached by the end of the first segment; no segment between #1 and #7
     * sets scale.
     */
    public WiggleAnimation(Component target, float scaleTo) {
        final Interpolator decelerateInterpolator =
                HomeAnimationUtils.getDecelerateInterpolator();
        final Interpolator accelerateInterpolator =
                HomeAnimationUtils.getAccelerateInterpolator();
        final Interpolator accelerateDecelerateInterpolator =
                HomeAnimationUtils.getAccelerateDecelerateInterpolator();

        // Start time of the next segment, growing by each duration: 0, 200, 334, 468, 586, 704,
        // 806, for a total length of 973.
        long beginOffset = 0;
        // Animation #1
        {
            ComponentAnimation animation = new ComponentAnimation(target, ANIMATION_1_DURATION,
                    beginOffset);
            animation.setInterpolator(accelerateInterpolator);
            animation.setScaling(1f, scaleTo);
            addAnimation(animation);
        }
        {
            ComponentAnimation rotateInAnimation = new ComponentAnimation(target,
                    ANIMATION_1_DURATION, beginOffset);
            rotateInAnimation.setInterpolator(accelerateInterpolator);
            rotateInAnimation.setRotationZ(0f, STEP_1_ROTATION);
            addAnimation(rotateInAnimation);
            // Added once, after the parallel pair, so segment #2 starts at 200 rather than 400.
            beginOffset += ANIMATION_1_DURATION;
        }

        // Animation #2
        {
            ComponentAnimation animation = new ComponentAnimation(target, ANIMATION_2_DURATION,
                    beginOffset);
            animation.setInterpolator(accelerateDecelerateInterpolator);
            // Angles alternate sign and shrink: 15, -15, 11, -11, 8, -6, then 0.
            animation.setRotationZ(STEP_1_ROTATION, STEP_2_ROTATION);
            addAnimation(animation);
            beginOffset += ANIMATION_2_DURATION;
        }

        // Animation #3
        {
            // Reuses the second duration, as #5 reuses the third, so the swings shorten in pairs:
            // 134, 134, 118, 118, 102.
            ComponentAnimation animation = new ComponentAnimation(target, ANIMATION_2_DURATION,
                    beginOffset);
            animation.setInterpolator(accelerateDecelerateInterpolator);
            animation.setRotationZ(STEP_2_ROTATION, STEP_3_ROTATION);
            addAnimation(animation);
            beginOffset += ANIMATION_2_DURATION;
        }

        // Animation #4
        {
            ComponentAnimation animation = new ComponentAnimation(target, ANIMATION_3_DURATION,
                    beginOffset);
            animation.setInterpolator(accelerateDecelerateInterpolator);
            animation.setRotationZ(STEP_3_ROTATION, STEP_4_ROTATION);
            addAnimation(animation);
            beginOffset += ANIMATION_3_DURATION;
        }

        // Animation #5
        {
            ComponentAnimation animation = new ComponentAnimation(target, ANIMATION_3_DURATION,
                    beginOffset);
            animation.setInterpolator(accelerateDecelerateInterpolator);
            animation.setRotationZ(STEP_4_ROTATION, STEP_5_ROTATION);
            addAnimation(animation);
            beginOffset += ANIMATION_3_DURATION;
        }

        // Animation #6
        {
            ComponentAnimation animation = new ComponentAnimation(target, ANIMATION_4_DURATION,
                    beginOffset);
            animation.setInterpolator(accelerateDecelerateInterpolator);
            animation.setRotationZ(STEP_5_ROTATION, STEP_6_ROTATION);
            addAnimation(animation);
            beginOffset += ANIMATION_4_DURATION;
        }

        // Animation #7
        {
            ComponentAnimation animation = new ComponentAnimation(target, ANIMATION_5_DURATION,
                    beginOffset);
            // The opening accelerates, the swings accelerate and decelerate, and this settle
            // decelerates into rest.
            animation.setInterpolator(decelerateInterpolator);
            animation.setRotationZ(STEP_6_ROTATION, 0f);
            // Scale returns from scaleTo to 1 over the same 167 as the final rotation.
            animation.setScaling(scaleTo, 1f);
            addAnimation(animation);
        }
    }
}
