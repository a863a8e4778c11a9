package com.midevo.flix.util;

public class SpringDynamics extends Dynamics {

	protected float mDamping;

	/** Default is 0.75. A ratio less than 1 is under-damping, equal to 1 critical and more than 1 over-damping. */
	protected float mDampingRatio;

	protected float mStiffness;

	public SpringDynamics() {
		this(100.0f, 0.75f);
	}

	/**
	 * Constructs a new instance with the specified spring (i.e. spring stiffness and damping).
	 * @param stiffness The stiffness of the spring.
	 * @param dampingRatio The damping ratio of the spring.
	 */
	public SpringDynamics(final float stiffness, final float dampingRatio) {
		setSpring(stiffness, dampingRatio);
	}

	/**
	 * Sets the spring (i.e. spring stiffness and damping).
	 * @param stiffness The stiffness of the spring.
	 * @param dampingRatio The damping ratio of the spring.
	 */
	public void setSpring(final float stiffness, final float dampingRatio) {
		mStiffness = stiffness;
		mDampingRatio = dampingRatio;
		// Critical damping is 2*sqrt(k) for unit mass, so the ratio scales it; k=100 and ratio
		// 0.75 give 2*0.75*10 = 15.
		mDamping = 2.0f * dampingRatio * (float) Math.sqrt(stiffness);
	}

	@Override
	public boolean isAtRest() {
		final boolean closeEnough = Math.abs(mValue - mTarget) < mDistanceTolerance;
		boolean atRest = true;
		// An overdamped or critically damped spring never overshoots, so distance alone decides
		// rest; an underdamped one must also be slow, or it would stop while swinging through the
		// target.
		if (mDampingRatio < 1.0f) {
			final boolean stillEnough = Math.abs(mVelocity) < mVelocityTolerance;
			atRest = stillEnough && closeEnough;
		} else {
			atRest = closeEnough;
		}
		return atRest;
	}

	@Override
	public boolean hasTarget() {
		return true;
	}

	@Override
	protected void onUpdate(final int dt) {
		// Velocity Verlet: the position uses the old acceleration, then velocity is averaged over
		// the accelerations before and after the move. dt is milliseconds, e.g. 16 gives 0.016 s.
		float fdt = dt / 1000.0f;
		float at = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
		mValue += mVelocity * fdt + 0.5f * at * fdt * fdt;
		mVelocity += 0.5f * at * fdt;
		float atdt = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
		mVelocity += 0.5f * atdt * fdt;
	}
}
