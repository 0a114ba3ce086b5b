/*
 * Drives one camera command from a screen. onCreate picks the camera; goingToDo opens or reuses
 * its native session, records the pending action and shows progress. A Timer posts message 100 to
 * mHandler about once a second, and each tick runs onTimer on the handler's thread. onTimer polls
 * the session and, once it reports ready, hands the action to doAction and clears it. A message 4
 * from the native notifier ends the action. mHandler is the shared session notifier while this
 * screen is active, and is removed on destroy only if it is still the registered one.
 */
package com.weldevo.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;

import com.prirotro.adpl.JniIntf;

import java.util.Timer;
import java.util.TimerTask;

public class ActionActivity extends BaseActivity
{
	protected JCameraApp mApp = null;
	protected JCamera mCamera = null;
	protected int mPos = 0;
	protected final Intent mIntent = new Intent();
	protected final Bundle mBundle = new Bundle();
	/**
	 * Pending action code, where 0 means none; onTimer clears it after passing it to doAction.
	 */
	protected int mActionToDo = 0;
	/**
	 * While non-zero, endAction leaves the progress indicator visible.
	 */
	protected int mActionFlags = 0;
	protected boolean mShowProgress = false;
	protected Timer mTimer = null;
	protected TimerTask mTimerTask = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	
		mApp = (JCameraApp)getApplication();
    	// The "focused" extra is the camera's list position; a missing extra gives 0.
    	mPos = getIntent().getIntExtra("focused", 0);
    	// position -1 refers to the camera being imported
    	if (mPos == -1)
    		mCamera = mApp.getImportCamera();
    	else
    		mCamera = mApp.GetCamera(mPos);
    }

	@Override
	protected void onPause()
	{		
		super.onPause();
		
		stopTimer();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		startTimer(1000, 1000);
		// Registers again on every resume because another screen may have replaced the notifier
		// while this one was paused.
		if (JniIntf.get_session_notifier() != mHandler)
			JniIntf.set_session_notifier(mHandler);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		stopTimer();
		// Clears the notifier only if it is still ours, so a screen that registered its own
		// handler later keeps receiving session events.
		if (JniIntf.get_session_notifier() == mHandler)
			JniIntf.set_session_notifier(null);
		mTimerTask = null;
		mHandler = null;
	}
	
	public void startTimer(long delay, long interval)
	{
		// Does nothing while a timer exists, so goingToDo's 500 ms start has no effect if
		// onResume's timer is already running.
		if (mTimer == null)
		{
			mTimer = new Timer();
			if ( mTimerTask == null )
			{
				mTimerTask = new TimerTask() 
				{
					@Override
					public void run() 
					{
						Message message = new Message();
						message.what = 100;
						// Runs on the Timer's background thread; sending message 100 moves onTimer
						// onto the handler's thread.
						mHandler.sendMessage(message);
					}
				};
			}

			mTimer.schedule(mTimerTask, delay, interval);
		}
	}
	  
	public void stopTimer()
	{
		if (mTimer != null) 
		{
			// A cancelled TimerTask cannot be scheduled again, so the task is dropped as well and
			// startTimer builds a fresh one.
			mTimer.cancel();
			mTimer = null;
			mTimerTask = null;
		}     
	}
	
	/**
	 * Created while the activity is constructed, so it handles messages on the main thread. For
	 * codes 0 to 4, arg1 carries the session id, and messages for another session are discarded.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case 0:
			case 1:
			case 2:
			case 3:
				if (mCamera != null && mCamera.getSessionId() != msg.arg1)
					return;
				break;
			case 4:
				// action result for the current session
				if (mCamera != null && mCamera.getSessionId() != msg.arg1)
					return;
				// arg2 and the Integer in obj become endAction's two parameters, so obj must hold
				// an Integer for this code.
				endAction(msg.arg2, (Integer)msg.obj);
				break;
			case 100:
				onTimer();
				break;
			}
		}
	};
	
	void activeIfNecessary()
	{
		if (mCamera != null)
		{
			int sid = mCamera.getSessionId();
			// A negative id means no session yet, and a negative check result means the existing
			// session is no longer valid; either way a new one is opened from the DID and
			// password.
			if (sid < 0 || JniIntf.native_check_session(sid, mCamera.getDID()) < 0)
				sid = JniIntf.native_open_session(mCamera.getDID(), mCamera.getPassword());
			if (mCamera.getSessionId() != sid)
				mCamera.setSessionId(sid);
		}
	}
	
	void goingToDo(int action)
	{
		if (mCamera != null)
		{
			if (JniIntf.get_session_notifier() != mHandler)
				JniIntf.set_session_notifier(mHandler);
			activeIfNecessary();
			mActionToDo = action;
			// Progress visibility doubles as the "action in flight" flag that onTimer checks.
			ShowProcessDialog(true);
			startTimer(500, 1000);
		}
	}
	
	void ShowProcessDialog(boolean bShow)
	{
		if (mShowProgress != bShow)
		{
			showIndeterminateProgressbar(bShow);
			mShowProgress = bShow;
		}
	}
	
	/**
	 * Hook for subclasses that runs the command once the session is ready; this version does
	 * nothing.
	 */
	boolean doAction(int action)
	{
		return false;
	}
	
	void endAction(int wparam, int lparam)
	{
		if (mActionFlags == 0)
			ShowProcessDialog(false);
	}
	
	void cancelAction()
	{
		ShowProcessDialog(false);
		stopTimer();
	}
	
	void onTimer()
	{
		if (mShowProgress && mCamera != null)
		{
			// A negative result means the connection failed, a positive one means the session is
			// ready, and zero means still connecting, so the next tick tries again.
			int result = JniIntf.native_get_session_info(mCamera.getSessionId(), null);
			if (result < 0)
				ShowMessageBox(R.string.connect_fail, true);
			else if (result > 0 && mActionToDo > 0)
			{
				doAction(mActionToDo);
				mActionToDo = 0;
			}
		}
	}

	void ShowMessageBox(int msg, boolean hideProcess)
	{
		if (hideProcess)
			ShowProcessDialog(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, null);
		// show() creates and displays the dialog, which has to happen before findViewById can find
		// the message view and center it.
		AlertDialog dialog = builder.show();
		TextView text = (TextView) dialog.findViewById(android.R.id.message);
		text.setGravity(Gravity.CENTER);
		dialog.show();		
	}

	void ShowExitMessage(int msg)
	{
		ShowProcessDialog(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{				
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				ActionActivity.this.back();				
			}
		});
		AlertDialog dialog = builder.show();
		TextView text = (TextView) dialog.findViewById(android.R.id.message);
		text.setGravity(Gravity.CENTER);
		dialog.show();		
	}
}
