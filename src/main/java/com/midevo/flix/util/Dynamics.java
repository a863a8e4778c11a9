package com.midevo.flix.util;

/**
 * Physics driven motion of one value, with a velocity and, for some kinds, a target. Each
 * {@link #update(long)} advances it by the time passed since the previous update.
 */
public abstract class Dynamics {

    /** Longest single physics step in milliseconds; longer frames are split into such steps. */
    private static final int MAX_STEP = 16;

    protected float mValue;
    protected float mVelocity;
    protected float mTarget;
    protected float mDelta;
    protected float mDistanceTolerance = 0.001f;
    protected float mVelocityTolerance = 0.01f;
    protected long mLastTime = -1;

    public void setValue(float value) {
        mValue = value;
    }

    public float getValue() {
        return mValue;
    }

    public void setVelocity(float velocity) {
        mVelocity = velocity;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public void setTarget(float target) {
        mTarget = target;
    }

    public float getTarget() {
        return mTarget;
    }

    public float getDistanceToTarget() {
        return mTarget - mValue;
    }

    /** The change of the value in the last update. */
    public float getDelta() {
        return mDelta;
    }

    public void setAtRestDistance(float distance) {
        mDistanceTolerance = distance;
    }

    public void setAtRestVelocity(float velocity) {
        mVelocityTolerance = velocity;
    }

    /**
     * Restarts the timing, so the next update takes no time step. Value, velocity and target are
     * kept.
     */
    public void reset() {
        mLastTime = -1;
        mDelta = 0;
    }

    public void update(long now) {
        // The first update after creation or reset takes no step. A negative gap, with time
        // running back, takes none either.
        int dt = mLastTime == -1 ? 0 : (int) (now - mLastTime);
        mLastTime = now;
        float startValue = mValue;
        while (dt > 0) {
            // A 40 ms gap runs as steps of 16, 16 and 8, keeping each physics step small whatever
            // the frame rate.
            int step = Math.min(dt, MAX_STEP);
            onUpdate(step);
            dt -= step;
        }
        // Covers all steps of this update, not just the last one.
        mDelta = mValue - startValue;
    }

    public abstract boolean isAtRest();

    public abstract boolean hasTarget();

    /**
     * Advances value and velocity by one step.
     *
     * @param dt the step in milliseconds
     */
    protected abstract void onUpdate(int dt);
}
