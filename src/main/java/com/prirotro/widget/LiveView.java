package com.prirotro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The surface the native library draws the video into; its touches go to the gesture filter.
 */
public class LiveView extends View
{
	private SimpleGestureFilter mDetector = null;
	
	public LiveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setGestureDetector(SimpleGestureFilter detector)
	{
		mDetector = detector;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mDetector != null && mDetector.onTouchEvent(event))
			return true;
		return super.onTouchEvent(event);
	}
}
