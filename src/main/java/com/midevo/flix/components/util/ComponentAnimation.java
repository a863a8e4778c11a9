/*
 * Drives the properties of one Component (position, scaling, Z rotation, alpha and descendant
 * alpha) as a set of child animations. Each property setter adds its child Animation only once,
 * stores the index that addAnimation returns, and on every call resets that animation's range.
 * Each child's onUpdate writes its interpolated value into the component. The set's own hooks
 * change visibility on start, hide or remove components on finish, and invalidate the component's
 * scene on each update. Setters return this, so calls can be chained.
 */
package com.midevo.flix.components.util;

import android.view.animation.Interpolator;

import com.midevo.flix.components.Component;
import com.midevo.flix.util.Animation;
import com.midevo.flix.util.AnimationSet;

import java.util.List;

public class ComponentAnimation extends AnimationSet {

    public static final String DEFAULT = null;

    /**
     * Target of every child animation and hook; all constructors assign it. It must be non-null
     * before any setter is called or the set runs.
     */
    protected Component mComponent;

    /**
     * Index of each property's child animation inside the set, or -1 while that property has no
     * animation yet. The getters pass these indices to getAnimation.
     */
    protected int mAnimX = -1;
    protected int mAnimY = -1;
    protected int mAnimZ = -1;
    protected int mAnimRotX  = -1;
    protected int mAnimRotY = -1;
    protected int mAnimRotZ = -1;
    protected int mAnimScaleX = -1;
    protected int mAnimScaleY = -1;
    protected int mAnimSize = -1;
    protected int mAnimAlpha = -1;
    protected int mAnimDescAlpha = -1;

    /**
     * Flags read only by onStart and onFinish; all default to false.
     */
    protected boolean mSetVisibleOnStart;
    protected boolean mSetInvisibleOnEnd;
    protected boolean mRemoveOnEnd;
    protected boolean mRemoveOnEndClearAll;

    /**
     * Extra components handled by the start and finish hooks; a null list is skipped.
     */
    protected List<Component> mSetOthersVisibleOnStart;
    protected List<Component> mSetOthersInvisibleOnEnd;
    protected List<Component> mRemoveOthersOnEnd;
    protected List<Component> mRemoveOthersOnEndClearAll;

    public ComponentAnimation(Component component) {
        setComponent(component);
    }

    public ComponentAnimation(Component component, long durationMilliseconds) {
        super(durationMilliseconds);
        setComponent(component);
    }

    public ComponentAnimation(Component component, long durationMilliseconds, long delayMilliseconds) {
        super(durationMilliseconds, delayMilliseconds);
        setComponent(component);
    }

    /**
     * Each axis is handled on its own, so Float.POSITIVE_INFINITY can keep either axis at its
     * current value.
     */
    public ComponentAnimation setPosition(float startX, float startY, float endX, float endY) {
        setX(startX, endX);
        setY(startY, endY);
        return this;
    }

    /**
     * Example: with the component at x=40, setX(Float.POSITIVE_INFINITY, 100) animates x from 40
     * to 100. Calling setX again reuses the same child animation and only replaces its range.
     */
    public ComponentAnimation setX(float startX, float endX) {
        // Infinity stands for the component's current value, read now when the setter is called,
        // not when the animation starts.
        if (startX == Float.POSITIVE_INFINITY) {
            startX = mComponent.getX();
        }
        if (endX == Float.POSITIVE_INFINITY) {
            endX = mComponent.getX();
        }
        // The child animation is created lazily on first use, so each property owns at most one
        // animation in the set.
        if (mAnimX == -1) {
            mAnimX = addAnimation(new Animation() {
                @Override
                public void onUpdate(float value, float delta) {
                    mComponent.setX(value);
                }
            });
        }
        // getX resolves mAnimX, which is assigned just above, so this range always lands on the X
        // animation.
        getX().setRange(startX, endX);
        return this;
    }

    public ComponentAnimation setY(float startY, float endY) {
        if (startY == Float.POSITIVE_INFINITY) {
            startY = mComponent.getY();
        }
        if (endY == Float.POSITIVE_INFINITY) {
            endY = mComponent.getY();
        }
        if (mAnimY == -1) {
            mAnimY = addAnimation(new Animation() {
                @Override
                public void onUpdate(float value, float delta) {
                    mComponent.setY(value);
                }
            });
        }
        getY().setRange(startY, endY);
        return this;
    }


    public ComponentAnimation setZ(float startZ, float endZ) {
        if (startZ == Float.POSITIVE_INFINITY) {
            startZ = mComponent.getZ();
        }
        if (endZ == Float.POSITIVE_INFINITY) {
            endZ = mComponent.getZ();
        }
        if (mAnimZ == -1) {
            mAnimZ = addAnimation(new Animation() {
                @Override
                public void onUpdate(float value, float delta) {
                    mComponent.setZ(value);
                }
            });
        }
        getZ().setRange(startZ, endZ);
        return this;
    }

    /**
     * Both axes get the same range, but they remain two separate child animations with their own
     * indices.
     */
    public ComponentAnimation setScaling(float startScaling, float endScaling) {
        setScalingX(startScaling, endScaling);
        setScalingY(startScaling, endScaling);
        return this;
    }

    public ComponentAnimation setScalingX(float startScalingX, float endScalingX) {
        if (startScalingX == Float.POSITIVE_INFINITY) {
            startScalingX = mComponent.getScalingX();
        }
        if (endScalingX == Float.POSITIVE_INFINITY) {
            endScalingX = mComponent.getScalingX();
        }
        if (mAnimScaleX == -1) {
            mAnimScaleX = addAnimation(new Animation() {
                @Override
                public void onUpdate(float value, float delta) {
                    // The current Y scaling is read back so that this animation changes only X. An
                    // X and a Y scaling animation can then both run without overwriting each
                    // other's axis.
                    mComponent.setScaling(value, mComponent.getScalingY());
                }
            });
        }
        getScalingX().setRange(startScalingX, endScalingX);
        return this;
    }

    public ComponentAnimation setScalingY(float startScalingY, float endScalingY) {
        if (startScalingY == Float.POSITIVE_INFINITY) {
            startScalingY = mComponent.getScalingY();
        }
        if (endScalingY == Float.POSITIVE_INFINITY) {
            endScalingY = mComponent.getScalingY();
        }
        if (mAnimScaleY == -1) {
            mAnimScaleY = addAnimation(new Animation() {
                @Override
                public void onUpdate(float value, float delta) {
                    mComponent.setScaling(mComponent.getScalingX(), value);
                }
            });
        }
        getScalingY().setRange(startScalingY, endScalingY);
        return this;
    }

    public ComponentAnimation setRotationZ(float startDegrees, float endDegrees) {
        if (startDegrees == Float.POSITIVE_INFINITY) {
            startDegrees = mComponent.getRotationZ();
        }
        if (endDegrees == Float.POSITIVE_INFINITY) {
            endDegrees = mComponent.getRotationZ();
        }
        if (mAnimRotZ == -1) {
            mAnimRotZ = addAnimation(new Animation() {
                @Override
                public void onUpdate(float value, float delta) {
                    // The X and Y rotations are passed through unchanged, so only the Z rotation
                    // follows the animated value.
                    mComponent.setRotation(mComponent.getRotationX(), mComponent.getRotationY(),
                            value);
                }
            });
        }
        getRotationZ().setRange(startDegrees, endDegrees);
        return this;
    }

    public ComponentAnimation setAlpha(float startAlpha, float endAlpha) {
        if (startAlpha == Float.POSITIVE_INFINITY) {
            startAlpha = mComponent.getAlpha();
        }
        if (endAlpha == Float.POSITIVE_INFINITY) {
            endAlpha = mComponent.getAlpha();
        }
        if (mAnimAlpha == -1) {
            mAnimAlpha = addAnimation(new Animation() {
                @Override
                public void onUpdate(float value, float delta) {
                    mComponent.setAlpha(value);
                }
            });
        }
        getAlpha().setRange(startAlpha, endAlpha);
        return this;
    }

    /**
     * Same pattern as setAlpha, but the value goes to setDescendantAlpha instead of the
     * component's own alpha.
     */
    public ComponentAnimation setDescendantAlpha(float startAlpha, float endAlpha) {
        if (startAlpha == Float.POSITIVE_INFINITY) {
            startAlpha = mComponent.getDescendantAlpha();
        }
        if (endAlpha == Float.POSITIVE_INFINITY) {
            endAlpha = mComponent.getDescendantAlpha();
        }
        if (mAnimDescAlpha == -1) {
            mAnimDescAlpha = addAnimation(new Animation() {
                @Override
                public void onUpdate(float value, float delta) {
                    mComponent.setDescendantAlpha(value);
                }
            });
        }
        getDescendantAlpha().setRange(startAlpha, endAlpha);
        return this;
    }

    /**
     * Replaces the target for later updates. The child animations read mComponent on every update,
     * so they follow the new component.
     */
    public void setComponent(Component component) {
        mComponent = component;
    }

    public Component getComponent() {
        return mComponent;
    }

    public Animation getX() {
        return getAnimation(mAnimX);
    }
    public Animation getY() {
        return getAnimation(mAnimY);
    }
    public Animation getZ() {
        return getAnimation(mAnimZ);
    }
    public Animation getScalingX() {
        return getAnimation(mAnimScaleX);
    }
    public Animation getScalingY() {
        return getAnimation(mAnimScaleY);
    }
    public Animation getRotationZ() {
        return getAnimation(mAnimRotZ);
    }
    public Animation getAlpha() {
        return getAnimation(mAnimAlpha);
    }
    public Animation getDescendantAlpha() {
        return getAnimation(mAnimDescAlpha);
    }

    public ComponentAnimation setVisibleOnStart(boolean setVisibleOnStart) {
        mSetVisibleOnStart = setVisibleOnStart;
        return this;
    }

    public ComponentAnimation setInvisibleOnEnd(boolean setInvisibleOnEnd) {
        mSetInvisibleOnEnd = setInvisibleOnEnd;
        return this;
    }

    /**
     * Removes without clearing descendants.
     */
    public ComponentAnimation setRemoveOnEnd(boolean removeOnEnd) {
        return setRemoveOnEnd(removeOnEnd, false);
    }

    /**
     * The two flags are stored separately, and onFinish checks each one on its own. For example,
     * setRemoveOnEnd(false, true) still clears all descendants at the end, without removing the
     * component.
     */
    public ComponentAnimation setRemoveOnEnd(boolean removeOnEnd, boolean alsoClearAllDescendants) {
        mRemoveOnEnd = removeOnEnd;
        mRemoveOnEndClearAll = alsoClearAllDescendants;
        return this;
    }

    /**
     * Narrows the return type so that a chain keeps access to the ComponentAnimation setters.
     */
    @Override
    public ComponentAnimation setDuration(long milliseconds) {
        return (ComponentAnimation) super.setDuration(milliseconds);
    }

    @Override
    public ComponentAnimation setDelay(long milliseconds) {
        return (ComponentAnimation) super.setDelay(milliseconds);
    }

    @Override
    public ComponentAnimation setInterpolator(Interpolator interpolator) {
        return (ComponentAnimation) super.setInterpolator(interpolator);
    }

    @Override
    public void onStart() {
        if (mSetVisibleOnStart) {
            mComponent.setVisible(true);
        }

        if (mSetOthersVisibleOnStart != null) {
            for (int i = 0; i < mSetOthersVisibleOnStart.size(); i++) {
                mSetOthersVisibleOnStart.get(i).setVisible(true);
            }
        }
    }

    @Override
    public void onFinish() {
        if (mSetInvisibleOnEnd) {
            mComponent.setVisible(false);
        }

        if (mSetOthersInvisibleOnEnd != null) {
            for (int i = 0; i < mSetOthersInvisibleOnEnd.size(); i++) {
                mSetOthersInvisibleOnEnd.get(i).setVisible(false);
            }
        }

        if (mRemoveOnEnd) {
            mComponent.removeFromScene();
        }

        // Checked independently of mRemoveOnEnd, so descendants can be cleared even when the
        // component itself stays in the scene.
        if (mRemoveOnEndClearAll) {
            mComponent.clearAllDescendants();
        }
        
        if (mRemoveOthersOnEnd != null) {
            for (int i = 0; i < mRemoveOthersOnEnd.size(); i++) {
                mRemoveOthersOnEnd.get(i).removeFromScene();
            }
        }

        if (mRemoveOthersOnEndClearAll != null) {
            for (int i = 0; i < mRemoveOthersOnEndClearAll.size(); i++) {
                mRemoveOthersOnEndClearAll.get(i).clearAllDescendants();
            }
        }
    }

    @Override
    public void onUpdate(float position, float fraction) {
        mComponent.getScene().invalidate();
    }

}
