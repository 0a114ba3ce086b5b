package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.UUID;

/**
 * STAND-IN for Baidu's push service, which is not served. startWork binds this install: it keeps
 * one user id and channel id per install and hands them to the app's receiver as an ACTION_BIND
 * broadcast (error 0, or 1 without an API key).
 */
public class PushManager
{
	public static void startWork(Context context, int loginType, String apiKey)
	{
		SharedPreferences prefs = context.getSharedPreferences("baidu_push_stub", Context.MODE_PRIVATE);
		String userId = prefs.getString("user_id", null);
		if (userId == null)
		{
			userId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("user_id", userId).commit();
		}
		Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_BIND);
		intent.setPackage(context.getPackageName());
		intent.putExtra("error", (apiKey == null || apiKey.isEmpty()) ? 1 : 0);
		intent.putExtra("app_id", apiKey);
		intent.putExtra("user_id", userId);
		intent.putExtra("channel_id", String.valueOf(Math.abs(userId.hashCode())));
		intent.putExtra("request_id", UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}
}
