package com.weldevo.live;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.prirotro.util.DatabaseHelper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers of the app's tests: saved cameras, the main screen, and a main loop that runs. */
public abstract class AppTestBase
{
	/** Cameras of stubs/devices.txt: with the right password, a wrong one, and an unknown DID. */
	static final String GOOD_DID = "WDL-000001-ABCDE";
	static final String WRONG_PWD_DID = "WDL-000002-FGHJK";
	static final String UNKNOWN_DID = "XYZ-999999-ZZZZZ";
	
	static long saveCamera(String name, String did, String pwd)
	{
		ContentValues values = new ContentValues();
		values.put("cam_name", name);
		values.put("cam_did", did);
		values.put("cam_pwd", pwd);
		return DatabaseHelper.insert(RuntimeEnvironment.getApplication(), "TabCameras", values);
	}
	
	static JCameraApp app()
	{
		return (JCameraApp)RuntimeEnvironment.getApplication();
	}
	
	static ActivityController<MainActivity> startMain()
	{
		return Robolectric.buildActivity(MainActivity.class).setup();
	}
	
	/** Runs the main loop until cond holds or ms pass; returns cond. */
	static boolean pumpUntil(BooleanSupplier cond, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		return cond.getAsBoolean();
	}
	
	static String rowText(ListView list, int pos)
	{
		View row = list.getAdapter().getView(pos, null, list);
		return ((TextView)row.findViewById(android.R.id.text1)).getText() + " | "
				+ ((TextView)row.findViewById(android.R.id.text2)).getText();
	}
}
