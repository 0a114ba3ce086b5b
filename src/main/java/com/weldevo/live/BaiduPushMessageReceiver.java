package com.weldevo.live;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Baidu push callbacks and relays them. Bind and unbind results are posted to the Handler
 * registered through setPushNotifierHandler. In each message, what is PUSH_ACTION_BIND or
 * PUSH_ACTION_UNBIND, arg1 is the error code and, for bind, obj is the push user id. Pass-through
 * messages are parsed as JSON and shown as a notification through JCameraApp. If no handler is
 * registered, bind and unbind results are dropped.
 */
public class BaiduPushMessageReceiver extends FrontiaPushMessageReceiver
{
	public static final int PUSH_ACTION_BIND = 0;
	public static final int PUSH_ACTION_UNBIND = 1;
	/**
	 * Static, so the screen that registers it gets results from receiver instances the system
	 * creates on its own.
	 */
	private static Handler mPushNotifierHandler = null;
	
	/**
	 * Replaces any earlier handler; passing null stops delivery.
	 */
	public static synchronized void setPushNotifierHandler(Handler notifier)
	{
		mPushNotifierHandler = notifier;
	}
	
	public static synchronized Handler getPushNotifierHandler()
	{
		return mPushNotifierHandler;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.baidu.frontia.api.FrontiaPushMessageReceiver#onBind(android.content.Context, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 * 绑定接口返回值
	 * userId 单播推送用户id
   	 * channelId 单播推送专用的 百度推送channel_id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId)
	{
		if (mPushNotifierHandler != null)
			mPushNotifierHandler.obtainMessage(PUSH_ACTION_BIND, errorCode, 0, userId).sendToTarget();
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.frontia.api.FrontiaPushMessageReceiver#onDelTags(android.content.Context, int, java.util.List, java.util.List, java.lang.String)
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
            List<String> successTags, List<String> failTags, String requestId)
	{
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.frontia.api.FrontiaPushMessageReceiver#onListTags(android.content.Context, int, java.util.List, java.lang.String)
	 */
	@Override
	public void onListTags(Context context, int errorCode,
			List<String> tags, String requestId)
	{

	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.frontia.api.FrontiaPushMessageReceiver#onMessage(android.content.Context, java.lang.String, java.lang.String)
	 * 接收透传消息
	 * context 上下文
     * message 原始内容
     * customContentString 自定义内容
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString)
	{
		boolean isJsonFmt = message != null;
		// isEmpty also treats null as empty, so the flag stays true only for a non-empty message.
		isJsonFmt &= !TextUtils.isEmpty(message);
		if (isJsonFmt)
		{
			try
			{
				JSONObject customJson = new JSONObject(message);
				// The whole message body is taken as the JSON payload for the notification.
				JCameraApp.showNotification(context, 0, customJson, null);
			} 
			catch (JSONException e)
			{
				// Text that is not a JSON object is logged, and no notification appears.
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.baidu.frontia.api.FrontiaPushMessageReceiver#onNotificationClicked(android.content.Context, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString)
	{

	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.frontia.api.FrontiaPushMessageReceiver#onSetTags(android.content.Context, int, java.util.List, java.util.List, java.lang.String)
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
            List<String> successTags, List<String> failTags, String requestId)
	{
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.baidu.frontia.api.FrontiaPushMessageReceiver#onUnbind(android.content.Context, int, java.lang.String)
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId)
	{
		if (mPushNotifierHandler != null)
			mPushNotifierHandler.obtainMessage(PUSH_ACTION_UNBIND, errorCode, 0).sendToTarget();
	}

}
