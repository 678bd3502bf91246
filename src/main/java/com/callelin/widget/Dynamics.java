package com.callelin.widget;

/**
 * Position and velocity of a scrolled strip over time. Positions outside the min/max limits are
 * pulled back by the subclass's onUpdate; the left snap stop point is where a snap back ends.
 */
public abstract class Dynamics {
	/** Longest step integrated at once, so a stalled frame does not make the strip jump. */
	private static final int MAX_TIMESTEP = 50;

	protected float mPosition;
	protected float mVelocity;
	protected float mMaxPosition = Float.MAX_VALUE;
	protected float mMinPosition = -Float.MAX_VALUE;
	protected float leftSnapStopPoint;
	protected long mLastTime;

	public void setState(float position, float velocity, long now) {
		mPosition = position;
		mVelocity = velocity;
		mLastTime = now;
	}

	public float getPosition() {
		return mPosition;
	}

	public float getVelocity() {
		return mVelocity;
	}

	/** At rest when slow enough and within the limits, allowing the given tolerances. */
	public boolean isAtRest(float velocityTolerance, float positionTolerance) {
		boolean still = Math.abs(mVelocity) < velocityTolerance;
		// The tolerance widens both limits. With max 100 and tolerance 2, position 101.5 still
		// counts as inside.
		boolean inside = mPosition - positionTolerance < mMaxPosition && mPosition + positionTolerance > mMinPosition;
		return still && inside;
	}

	public void setMaxPosition(float maxPosition) {
		mMaxPosition = maxPosition;
	}

	/** Integer.MIN_VALUE removes the lower limit. */
	public void setMinPosition(float minPosition) {
		// Integer.MIN_VALUE converts to a float exactly, so a caller passing it as a float still
		// matches.
		mMinPosition = minPosition == Integer.MIN_VALUE ? -Float.MAX_VALUE : minPosition;
	}

	public void setSnapStopPoint(float snapStopPoint) {
		leftSnapStopPoint = snapStopPoint;
	}

	/** Advances to now and returns the new snap state from onUpdate. */
	public int update(long now, int snapState) {
		// Caps the step: a 400 ms gap between frames advances only 50 ms.
		int dt = (int) Math.min(now - mLastTime, MAX_TIMESTEP);
		int state = onUpdate(dt, snapState);
		// Set only after onUpdate, so a subclass still sees the previous time while it updates.
		mLastTime = now;
		return state;
	}

	/** Distance back inside the limits: negative above the maximum, positive below the minimum. */
	protected float getDistanceToLimit() {
		// With max 100 and position 130 this gives -30; with min 0 and position -10 it gives 10.
		if (mPosition > mMaxPosition)
			return mMaxPosition - mPosition;
		if (mPosition < mMinPosition)
			return mMinPosition - mPosition;
		return 0;
	}

	protected abstract int onUpdate(int dtMillis, int snapState);
}
