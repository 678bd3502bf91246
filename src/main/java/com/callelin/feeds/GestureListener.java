/*
 * Records the direction of the current horizontal scroll in two public flags. A move counts only
 * when it passes 10 density-independent pixels; for example, at density 2.0 the threshold is 20
 * px.
 */
package com.callelin.feeds;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {

	public boolean rightToLeft = false;
	public boolean leftToRight = false;

	private final int SWIPE_MIN_DISTANCE;

	public GestureListener(Context context)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		SWIPE_MIN_DISTANCE = (int) (10 * scale);
	}


	@Override
	public boolean onScroll(MotionEvent e1,	MotionEvent e2, float distanceX, float distanceY)
	{
		rightToLeft = e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE;
		leftToRight = e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE;
		return false;
	}
}
