/*
 * Judges fling gestures against fixed distance, off-path and speed limits, rejecting flings that
 * drift too far vertically and consuming every other fling.
 */
package omd.android;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

    class TabSwipeListener extends GestureDetector.SimpleOnGestureListener
    {
	/**
	 * Limits are compared against MotionEvent coordinates in pixels, and against GestureDetector
	 * velocities in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private ViewFlipper viewFlipper;
	
	private Animation slideRightIn;
	private Animation slideRightOut;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// A fling whose vertical travel exceeds 250 is returned as not handled, before any
		// horizontal test runs.
		if ( Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH )
			return false;

		// right to left swipe
		try
		{
			// Leftward when the start X exceeds the end X by more than 120 and the horizontal
			// speed, sign ignored, is above 200.
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{}
			
			// left to right swipe
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{}
			
			return true;
		}
		catch
		(Exception e) {}
		return true;
	}
    }
