package com.weldevo.live;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the app's screens. Each instance is added to the static activityList on create and
 * removed on destroy, so exitCurrentApp can finish them all. It owns one loading dialog, which is
 * dismissed on pause and destroy. It offers helpers for the title, the progress bars and
 * bottom-bar buttons, and routes button clicks by view id to onMenuItemSelected for subclasses.
 * When a screen stops while the app's process is no longer in the foreground, all camera
 * connections are dropped.
 */
public class BaseActivity extends Activity implements View.OnClickListener
{
	public static ArrayList<Activity> activityList = new ArrayList<Activity>();
	protected ProgressDialog mLoadingDialog = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        activityList.add(this);
    }
    
	@Override
	protected void onPause()
	{
		// Dismissed before pausing so it does not outlive the window. The field is nulled, so the
		// next ShowLoadingDialog builds a new dialog.
		DismissLoadingDialog();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// drop all camera connections once the app goes to the background
		if ( !isAppOnForeground() ) 
		{
			JCameraApp app = (JCameraApp)getApplication();
			if ( app != null )
				app.disconnectAll();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DismissLoadingDialog();
		activityList.remove(this);
	}
	
    protected void setWindowText(String text) 
    {
    	TextView title = (TextView)findViewById(R.id.top_title);
    	if (title != null)
    		title.setText(text);
    }
    
    protected void setWindowText(int resid) 
    {
    	TextView title = (TextView)findViewById(R.id.top_title);
    	if (title != null)
    		title.setText(resid);
    }
    
    protected void showIndeterminateProgressbar(boolean visible)
    {
    	ProgressBar bar = (ProgressBar)findViewById(R.id.progress_bar);
    	if (bar != null)
    		bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    protected void showCenterProgressbar(boolean visible)
    {
    	ProgressBar bar = (ProgressBar)findViewById(R.id.progress_bar_center);
    	if (bar != null)
    		bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void addMenuItem(int ctl_id, int image_id)
    {
    	LinearLayout btm_bar = (LinearLayout)findViewById(R.id.bottom_bar);
    	if (btm_bar != null)
    	{
			ImageButton ib = new ImageButton(this);
			// This id is what onClick passes on to onMenuItemSelected.
			ib.setId(ctl_id);		    			
			ib.setClickable(true);
			ib.setOnClickListener(this);
			ib.setImageResource(image_id);	    			
			ib.setBackgroundResource(R.drawable.gradient_selector);
			
			// Zero width with weight 1 splits the bar evenly; with three buttons, each takes a
			// third.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT);
			layout.gravity = Gravity.CENTER;
			layout.weight = 1.0f;
			btm_bar.addView(ib, layout);
    	}
    }
	
	protected void back()
	{
		finish();
	}
	
	@Override
	public void onClick(View v)
	{
		onMenuItemSelected(v.getId());
	}
	
    public boolean onMenuItemSelected(int id)
    {
    	// Handles nothing by default; subclasses override it to act on their button ids.
    	return false;
    }
    
    public void exitCurrentApp(boolean keepinbackground)
    {
		if (activityList.size()>0)
		{
			// finish only requests closing, and each activity leaves the list later in its own
			// onDestroy, so the loop does not change the list it is walking.
			for(Activity activity : activityList)
				activity.finish();
		}
		// Runs before any process kill so the app's cleanup happens first.
		JCameraApp.finalizeApp(this, keepinbackground);
		if (!keepinbackground)
			android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    public boolean isAppOnForeground()
    {
    	boolean isForeground = false;
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null)
        {
	        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) 
	        {
	            // Only this app's own process counts, and only at foreground importance. A null
	            // process list, or any lower importance, gives false, so moving between this app's
	            // own screens keeps the connections open.
	            if (appProcess.processName.equals(packageName) && 
	            		appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
	            {
	            	isForeground = true;
	                break;
	            }
	        }
        }
        return isForeground;
    }

    void ShowLoadingDialog(int msg)
	{
		// An existing dialog is shown again unchanged, so msg only takes effect when a new dialog
		// is created.
		if (mLoadingDialog == null)
			mLoadingDialog = DialogUtil.showDialog(this, getResources().getString(msg));
		else
			mLoadingDialog.show();
	}
	
	void DismissLoadingDialog()
	{
		if (mLoadingDialog != null)
		{
			DialogUtil.dismissDialog(mLoadingDialog);
			mLoadingDialog = null;
		}
	}
}
