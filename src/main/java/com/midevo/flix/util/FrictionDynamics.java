package com.midevo.flix.util;

/**
 * Motion without a target whose velocity decays exponentially by a friction coefficient (per
 * second); it is at rest when the velocity falls below the at-rest velocity.
 */
public class FrictionDynamics extends Dynamics {

    protected float mFriction;

    public FrictionDynamics(float friction) {
        mFriction = friction;
    }

    public void setFriction(float friction) {
        mFriction = friction;
    }

    @Override
    public boolean isAtRest() {
        return Math.abs(mVelocity) < mVelocityTolerance;
    }

    @Override
    public boolean hasTarget() {
        return false;
    }

    @Override
    protected void onUpdate(int dt) {
        // Exact solution of dv/dt = -friction * v over the step: the value moves by the integral
        // of the decaying velocity.
        float decay = (float) Math.exp(-mFriction * dt / 1000.0f);
        // With zero friction the decay is 1 and the exact formula would divide by zero, so the
        // value moves linearly. Example: friction 2, dt 500 gives decay e^-1 ≈ 0.368 and a move of
        // v * 0.316.
        mValue += mFriction != 0 ? mVelocity * (1 - decay) / mFriction : mVelocity * dt / 1000.0f;
        mVelocity *= decay;
    }
}
