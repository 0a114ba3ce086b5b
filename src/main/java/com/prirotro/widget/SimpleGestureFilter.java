/*
 * Wraps a GestureDetector that calls back into this object and forwards each gesture it recognises
 * to a single listener. A view passes its touches to onTouchEvent, which drops them while the mode
 * is 0 and otherwise feeds them to the detector. The detector then calls onFling, onDoubleTap or
 * onSingleTapConfirmed, and these report a swipe direction or a tap.
 */
package com.prirotro.widget;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns touches into swipes (1 up, 2 down, 3 left, 4 right), double taps and single taps.
 * Mode 0 ignores every touch; any other mode reports them.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener
{
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;
	public static final int MODE_DISABLED = 0;
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;
	
	public interface SimpleGestureListener
	{
		void onSwipe(int direction);
		void onDoubleTap();
		void onSingleTapUp();
	}
	
	private final GestureDetector mDetector;
	private final SimpleGestureListener mListener;
	private int mMode = MODE_DISABLED;
	
	public SimpleGestureFilter(Activity context, SimpleGestureListener listener)
	{
		mDetector = new GestureDetector(context, this);
		mListener = listener;
	}
	
	public void setMode(int mode)
	{
		mMode = mode;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns false in mode 0, so the view's own touch handling runs instead.
		return mMode != MODE_DISABLED && mDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e)
	{
		// Claiming the down event makes the view report it as consumed. The view then keeps
		// receiving the move and up events that a fling or tap needs.
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// The detector may supply no start event, and in that case no swipe is reported.
		if (e1 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// The longer axis decides the direction. For example, dx -150, dy 40 and velocityX -800
		// give a left swipe, while dx 80 fails the 100-pixel minimum and reports nothing.
		if (Math.abs(dx) > Math.abs(dy))
		{
			if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY)
				return false;
			mListener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
		}
		else
		{
			if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY)
				return false;
			// Screen y grows downward, so a negative dy means an upward swipe.
			mListener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
		}
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		mListener.onDoubleTap();
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		// Confirmed taps arrive only after the double-tap timeout, so a double tap does not also
		// report two single taps.
		mListener.onSingleTapUp();
		return true;
	}
}
