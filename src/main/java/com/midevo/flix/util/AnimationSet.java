package com.midevo.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Runs child animations together as one scheduler task. A child with a duration of its own runs
 * on its own timeline, offset by its delay from the start of the set; a child without one follows
 * the set's duration and interpolator. The set finishes when all children are done.
 */
public class AnimationSet extends Animation {

    protected final ArrayList<Animation> mAnimations = new ArrayList<Animation>();

    public AnimationSet() {
    }

    public AnimationSet(long duration) {
        super(duration);
    }

    public AnimationSet(long duration, long delay) {
        super(duration, delay);
    }

    /**
     * @return the index of the child, for {@link #getAnimation(int)}
     */
    public int addAnimation(Animation animation) {
        mAnimations.add(animation);
        // Children are never removed, so a returned index stays valid.
        return mAnimations.size() - 1;
    }

    public Animation getAnimation(int index) {
        return mAnimations.get(index);
    }

    @Override
    public void reset() {
        super.reset();
        for (int i = 0; i < mAnimations.size(); i++) {
            mAnimations.get(i).reset();
        }
    }

    @Override
    long getTotalDuration() {
        // Only children with a duration of their own stretch the set. A set duration of 0 and a
        // child with delay 100 and duration 300 give 400.
        long total = mDuration;
        for (int i = 0; i < mAnimations.size(); i++) {
            Animation child = mAnimations.get(i);
            long duration = child.getTotalDuration();
            if (duration > 0) {
                total = Math.max(total, child.mDelay + duration);
            }
        }
        return total;
    }

    @Override
    boolean step(long time, Interpolator fallback) {
        if (!mFinished && time >= mDelay) {
            // Own-timeline children get the time after the set's delay, and their own delay
            // applies on top of that through step.
            long setTime = time - mDelay;
            Interpolator interpolator = mInterpolator != null ? mInterpolator : fallback;
            // Following children move with the set's own duration, not the total. With a duration
            // of 0 they jump to their end at once.
            float progress = mDuration > 0 ? Math.min(1f, setTime / (float) mDuration) : 1f;
            for (int i = 0; i < mAnimations.size(); i++) {
                Animation child = mAnimations.get(i);
                if (child.getTotalDuration() > 0) {
                    child.step(setTime, null);
                } else {
                    // A child's own interpolator still wins over the set's.
                    child.update(progress, interpolator);
                }
            }
        }
        // The set itself finishes at the end of its longest child, after all children finished.
        return super.step(time, fallback);
    }

    @Override
    public void onAddedTo(Scheduler scheduler) {
        for (int i = 0; i < mAnimations.size(); i++) {
            mAnimations.get(i).onAddedTo(scheduler);
        }
    }

    @Override
    public void onRemovedFrom(Scheduler scheduler) {
        for (int i = 0; i < mAnimations.size(); i++) {
            mAnimations.get(i).onRemovedFrom(scheduler);
        }
    }
}
