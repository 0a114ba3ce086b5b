package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * STAND-IN for Google Cloud Messaging, which is not served. register hands out one registration id
 * per install and sender.
 */
public class GoogleCloudMessaging
{
	private final Context mContext;
	
	private GoogleCloudMessaging(Context context)
	{
		mContext = context.getApplicationContext();
	}
	
	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}
	
	/**
	 * Real GCM asks Google's servers; this stub only returns a random id stored locally.
	 */
	public String register(String... senderIds) throws IOException
	{
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
			throw new IOException("INVALID_SENDER");
		SharedPreferences prefs = mContext.getSharedPreferences("gcm_stub", Context.MODE_PRIVATE);
		String key = "reg_id_" + senderIds[0];
		String id = prefs.getString(key, null);
		if (id == null)
		{
			id = "gcm-" + UUID.randomUUID();
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}
}
