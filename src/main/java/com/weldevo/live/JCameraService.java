package com.weldevo.live;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.prirotro.adpl.JniIntf;

/**
 * Keeps the P2P library up while the "push" setting is on, so that the device events keep
 * arriving when no screen is open.
 */
public class JCameraService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		JniIntf.native_initialize(3);
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
