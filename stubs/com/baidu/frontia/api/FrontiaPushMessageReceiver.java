package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * STAND-IN for Baidu's push SDK receiver, which is not served. The push stand-in
 * (com.baidu.android.pushservice.PushManager) delivers its answers as broadcasts to the app's
 * receiver: ACTION_BIND with the ids, ACTION_MESSAGE with a message ("message", "custom_content").
 */
public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver
{
	public static final String ACTION_BIND = "com.baidu.android.pushservice.action.BIND";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Only bind and message broadcasts are dispatched here; the other callbacks, which the
		// real SDK calls for unbind, tags and notification clicks, are never called.
		if (ACTION_BIND.equals(intent.getAction()))
			onBind(context, intent.getIntExtra("error", 0), intent.getStringExtra("app_id"),
					intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"),
					intent.getStringExtra("request_id"));
		else if (ACTION_MESSAGE.equals(intent.getAction()))
			onMessage(context, intent.getStringExtra("message"), intent.getStringExtra("custom_content"));
	}
	
	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);
	
	public abstract void onUnbind(Context context, int errorCode, String requestId);
	
	public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);
	
	public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);
	
	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);
	
	public abstract void onMessage(Context context, String message, String customContentString);
	
	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);
}
