package com.midevo.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * A time based tween run as a scheduler task. After an optional delay it maps the elapsed part of
 * its duration through an optional {@link Interpolator} into its range (0 to 1 by default) and
 * hands the value to {@link #onUpdate(float, float)} on every update. The task removes itself
 * when done; {@link #reset()} rewinds it so the same object can run again.
 */
public class Animation implements Scheduler.ExtendedTask {

    protected long mDuration;
    protected long mDelay;
    protected Interpolator mInterpolator;
    protected float mStart;
    protected float mEnd = 1;
    protected float mValue;
    protected float mProgress;
    protected boolean mRunning;
    protected boolean mFinished;
    protected final ArrayList<Listener> mListeners = new ArrayList<Listener>();

    /** Scheduler time of the first update, or -1 until that update. */
    private long mFirstUpdateTime = -1;

    public Animation() {
    }

    public Animation(long duration) {
        mDuration = duration;
    }

    public Animation(long duration, long delay) {
        mDuration = duration;
        mDelay = delay;
    }

    public Animation setDuration(long milliseconds) {
        mDuration = milliseconds;
        return this;
    }

    public Animation setDelay(long milliseconds) {
        mDelay = milliseconds;
        return this;
    }

    public Animation setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    public Animation setRange(float start, float end) {
        mStart = start;
        mEnd = end;
        return this;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Rewinds the animation; the next update starts it again from the beginning. Duration, delay,
     * range, interpolator and listeners are kept.
     */
    public void reset() {
        // mValue is left as is; the next start sets it back to the range start.
        mFirstUpdateTime = -1;
        mRunning = false;
        mFinished = false;
        mProgress = 0;
    }

    /** True from the start (after the delay) until the animation has finished. */
    public boolean isRunning() {
        return mRunning;
    }

    /** The last value handed to {@link #onUpdate(float, float)}. */
    public float getValue() {
        return mValue;
    }

    /** The elapsed part of the duration, 0 to 1, before interpolation. */
    public float getProgress() {
        return mProgress;
    }

    protected float interpolate(float start, float end, float fraction) {
        return start + (end - start) * fraction;
    }

    @Override
    public boolean onUpdate(long now) {
        // The timeline starts at the first update, so the delay counts from there, not from when
        // the task was added.
        if (mFirstUpdateTime == -1) {
            mFirstUpdateTime = now;
        }
        return step(now - mFirstUpdateTime, null);
    }

    /**
     * Advances the animation to the given time since its timeline began (the delay included).
     *
     * @return false once the animation has finished
     */
    boolean step(long time, Interpolator fallback) {
        if (!mFinished && time >= mDelay) {
            long duration = getTotalDuration();
            // For example, with delay 100 and duration 200, time 200 gives progress 0.5 and time
            // 300 or later gives 1. A duration of 0 or less jumps straight to 1 once the delay is
            // over.
            float progress = duration > 0 ? Math.min(1f, (time - mDelay) / (float) duration) : 1f;
            update(progress, fallback);
            // Done at the end even if onFinish reset (recycled) the animation.
            return progress < 1f;
        }
        // Before the delay the task stays scheduled; once finished it reports false.
        return !mFinished;
    }

    long getTotalDuration() {
        return mDuration;
    }

    /**
     * Moves the animation to a progress, starting it first if needed and finishing it at 1. The
     * fallback interpolator is used when this animation has none of its own.
     */
    void update(float progress, Interpolator fallback) {
        // Updates after the finish are ignored until reset.
        if (mFinished) {
            return;
        }
        if (!mRunning) {
            mRunning = true;
            // This makes the first delta measured from the range start.
            mValue = mStart;
            onStart();
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onStart(this);
            }
        }
        mProgress = progress;
        // The animation's own interpolator wins over the fallback.
        Interpolator interpolator = mInterpolator != null ? mInterpolator : fallback;
        float value = interpolate(mStart, mEnd,
                interpolator != null ? interpolator.getInterpolation(progress) : progress);
        // The delta is the change since the previous update, so the deltas add up to end - start.
        float delta = value - mValue;
        mValue = value;
        onUpdate(value, delta);
        if (progress >= 1f) {
            // Flags are set before onFinish, so onFinish and listeners may call reset to run the
            // object again.
            mRunning = false;
            mFinished = true;
            onFinish();
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onFinish(this);
            }
        }
    }

    /**
     * Called on every update.
     *
     * @param value the interpolated value within the range
     * @param delta the change of the value since the previous update
     */
    public void onUpdate(float value, float delta) {
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    @Override
    public void onAddedTo(Scheduler scheduler) {
    }

    @Override
    public void onRemovedFrom(Scheduler scheduler) {
    }

    public interface Listener {
        void onStart(Animation animation);

        void onFinish(Animation animation);

        class Adapter implements Listener {
            @Override
            public void onStart(Animation animation) {
            }

            @Override
            public void onFinish(Animation animation) {
            }
        }
    }
}
