/*
 * Advances a scroll position by one time step: velocity is pulled by the snap factor times the
 * distance to the limit, position moves by velocity times dt milliseconds, then friction damps
 * velocity. The returned state code describes the motion.
 */
package com.callelin.feeds;

import com.callelin.widget.Dynamics;

/**
 * A class derived from {@link com.callelin.widget.Dynamics} that provides
 * a simple out-of-bounds damped spring.
 */
public final class SimpleDynamics extends Dynamics {
    private float mFrictionFactor;
    private float mSnapToFactor;
    
    public SimpleDynamics(float frictionFactor, float snapToFactor) {
        mFrictionFactor = frictionFactor;
        mSnapToFactor = snapToFactor;
    }
    
    protected int onUpdate(int dt, int snapState) {
        int state;
        float deltaP = getDistanceToLimit();
        // In snap state 2 past the stop point, velocity is zeroed and state 3 returned; otherwise
        // states follow distance and velocity.
        if ( snapState == 2 && (deltaP > -leftSnapStopPoint)) {
        	mVelocity = 0f;
        	state = 3;
        } else {
            mVelocity += mSnapToFactor * deltaP;
            if (deltaP >= 0) {
                state = 0;
            } else if (mVelocity > 0){
                state = 1;
            } else {
            	state = 2;
            }
        } 
        mPosition += mVelocity * dt / 1000.0f;
        mVelocity *= mFrictionFactor;
        return state;
    }

}
