/*
 * Shows a hint bitmap whose opacity fades between 0 and 0.5 over at most 900 ms. animateIn and
 * animateOut share one fade animation scheduled on the scene. A request that reverses a running
 * fade starts from the current alpha instead of jumping, and asking again for the fade already
 * scheduled is ignored. The optional listener hears only when an out fade finishes, and reset
 * unschedules the fade and restores the image to its starting state with this view hidden.
 */
package com.midevo.home.desktop;

import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.util.Animation;

public class HintView extends Component {

    public interface HintAnimationListener {
        void onOutAnimationFinish(HintView hintView);
    }

    private static final class AnimationType {
        static final int IN_ANIMATION = 0;
        static final int OUT_ANIMATION = 1;
    }

    private static class HintFadeAnimation extends Animation {

        private final Component mComponent;
        private int mAnimationType;

        public HintFadeAnimation(Component component) {
            mComponent = component;

            setInterpolator(new DecelerateInterpolator(2.5f));
        }

        @Override
        public void onUpdate(float value, float delta) {
            mComponent.setAlpha(value);
            // Each step writes the interpolated value straight into the image's alpha and asks the
            // scene to redraw it.
            mComponent.getScene().invalidateComponent(mComponent);
        }

        public int getAnimationType() {
            return mAnimationType;
        }

        public void setAnimationType(int animationType) {
            mAnimationType = animationType;
        }
    }

    private final Image mImageView;
    private final HintFadeAnimation mAnimation;
    private HintAnimationListener mHintAnimationListener;

    public HintView(Scene scene, float width, float height) {
        super(scene);

        mImageView = new Image(mScene);
        mImageView.setAlpha(0.5f);
        addChild(mImageView);

        mAnimation = new HintFadeAnimation(mImageView);
        Animation.Listener animationListener = new Animation.Listener() {
            @Override
            public void onStart(Animation animation) {
            }
            @Override
            public void onFinish(Animation animation) {
                // In fades finish silently; only the end of an out fade is reported.
                if (mHintAnimationListener != null
                    && mAnimation.getAnimationType() == AnimationType.OUT_ANIMATION) {
                    mHintAnimationListener.onOutAnimationFinish(HintView.this);
                }
            }
        };
        mAnimation.addListener(animationListener);

        setSize(width, height);
    }

    public void reset() {
        setVisible(false);
        // Unschedules the fade before resetting it, so a running fade stops writing alpha once the
        // image is cleared.
        mScene.removeTask(mAnimation);
        mAnimation.reset();
        mImageView.setBitmap(null);
        mImageView.setAlpha(0.5f);
        mImageView.setPosition(0, 0);
    }

    public void animateIn() {
        runAnimation(AnimationType.IN_ANIMATION);
    }

    public void animateOut() {
        runAnimation(AnimationType.OUT_ANIMATION);
    }

    private void runAnimation(int animationType) {
        float fromAlpha = 0.0f;
        float toAlpha = 0.0f;
        long duration = 0;

        boolean taskExists = mScene.getScheduler().hasTask(mAnimation);
        int currentAnimationType = mAnimation.getAnimationType();
        boolean sameAnimationTypeRunning =
                taskExists && currentAnimationType == animationType;

        // Asking again for the fade already scheduled changes nothing, so repeated animateIn calls
        // do not restart it.
        if (!sameAnimationTypeRunning) {
            if (animationType == AnimationType.IN_ANIMATION) {
                toAlpha = 0.5f;
                if (taskExists
                    && mAnimation.isRunning()
                    && currentAnimationType == AnimationType.OUT_ANIMATION) {
                    fromAlpha = mAnimation.getValue();
                    // Reversing a running out fade starts from its current alpha and lasts
                    // getProgress() times 900 ms; at progress 0.4 the in fade lasts (long)(0.4 *
                    // 900) = 360 ms.
                    duration = (long)(mAnimation.getProgress() * 900);
                } else {
                    fromAlpha = 0.0f;
                    duration = 900;
                }
            } else if (animationType == AnimationType.OUT_ANIMATION) {
                toAlpha = 0.0f;
                duration = 900;
                if (taskExists
                    && mAnimation.isRunning()
                    && currentAnimationType == AnimationType.IN_ANIMATION) {
                    // An out fade always runs the full 900 ms, even when it starts from a partial
                    // alpha taken from a running in fade.
                    fromAlpha = mAnimation.getValue();
                } else {
                    fromAlpha = 0.5f;
                }
            }

            mAnimation.reset();
            mAnimation.setRange(fromAlpha, toAlpha);
            mAnimation.setDuration(duration);
            mAnimation.setAnimationType(animationType);

            mImageView.setAlpha(fromAlpha);
            mScene.invalidateComponent(mImageView);

            // A task still held by the scheduler is reused with its new range; it is added only
            // when the scheduler does not hold it.
            if (!taskExists) {
                mScene.addTask(mAnimation);
            }
        }
    }

    public void setBitmap(Bitmap hintBitmap) {
        mImageView.setBitmap(hintBitmap);
    }

    public void setAnimationListener(HintAnimationListener listener) {
        mHintAnimationListener = listener;
    }

    @Override
    public void setAlpha(float alpha) {
        // Alpha is applied to the image child only, not to this component.
        mImageView.setAlpha(alpha);
    }

    public Component getImage() {
        return mImageView;
    }
}
