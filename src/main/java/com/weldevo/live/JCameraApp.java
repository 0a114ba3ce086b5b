/*
 * Keeps state for the whole process: the shared camera list, a scratch camera used while adding
 * one, and the recorded events list. LoadCameraListIfNecessary fills the camera list from the
 * database. saveCameraIndex stores the list's order as comma-separated row ids in the
 * "camera_index" preference. disconnectAll closes every open native session, and finalizeApp also
 * stops JCameraService unless asked to keep it. showNotification matches a push message to a
 * listed camera and posts a notification that opens its live view.
 */
package com.weldevo.live;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.prirotro.adpl.JniIntf;
import com.prirotro.util.DatabaseHelper;
import com.prirotro.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the camera list that every screen shares, the camera being added and the recorded events
 * that LiveActivity plays back.
 */
public class JCameraApp extends Application
{
	/** Push channels: 0 Baidu push, 1 GCM, 2 the P2P library's own. */
	private static final String[] PUSH_APP_IDS = { "bdpush", "gcm", "p2p" };
	private static final String NOTIFY_CHANNEL = "events";
	
	/** A recorded event: its index on the device, its start in seconds and its channel. */
	public static class Event
	{
		public final int idx;
		public final long time;
		public final int channel;
		
		public Event(int idx, long time, int channel)
		{
			this.idx = idx;
			this.time = time;
			this.channel = channel;
		}
	}
	
	private final ArrayList<JCamera> mCameras = new ArrayList<JCamera>();
	private final ArrayList<Event> mEvents = new ArrayList<Event>();
	private JCamera mImportCamera = new JCamera();
	
	public ArrayList<JCamera> GetCameraList()
	{
		// The list is returned by reference, so a screen that changes it changes the one every
		// screen shares.
		return mCameras;
	}
	
	public JCamera GetCamera(int pos)
	{
		// Out-of-range positions give null rather than throwing.
		return (pos >= 0 && pos < mCameras.size()) ? mCameras.get(pos) : null;
	}
	
	public JCamera getImportCamera()
	{
		return mImportCamera;
	}
	
	public void cleanImortCamera()
	{
		// The import camera is replaced, not cleared, so a caller still holding the old object
		// keeps its values.
		mImportCamera = new JCamera();
	}
	
	/**
	 * Loads TabCameras when the list is empty, in the order that saveCameraIndex kept; rows it
	 * does not name follow in the order of their ids.
	 */
	public void LoadCameraListIfNecessary()
	{
		// A list that already holds cameras is not reloaded, so rows added to the table later
		// appear only after ClearCameraList.
		if (!mCameras.isEmpty())
			return;
		final List<String> order = Arrays.asList(Util.getSharedString(this, "camera_index").split(","));
		ArrayList<JCamera> loaded = new ArrayList<JCamera>();
		for (ContentValues row : DatabaseHelper.queryCameras(this))
		{
			JCamera camera = new JCamera();
			camera.setUniqueId(row.getAsLong("_id"));
			camera.setName(row.getAsString("cam_name"));
			camera.setDID(row.getAsString("cam_did"));
			camera.setPassword(row.getAsString("cam_pwd"));
			loaded.add(camera);
		}
		// The sort is stable, so cameras with equal ranks keep the id order of the query.
		loaded.sort((a, b) -> Integer.compare(rank(order, a), rank(order, b)));
		mCameras.addAll(loaded);
	}
	
	private static int rank(List<String> order, JCamera camera)
	{
		int i = order.indexOf(String.valueOf(camera.getUniqueId()));
		// Ids missing from the saved order rank after all saved ones. With order 7,3, camera 7
		// ranks 0, camera 3 ranks 1 and camera 9 ranks 2.
		return i >= 0 ? i : order.size();
	}
	
	public void saveCameraIndex()
	{
		StringBuilder index = new StringBuilder();
		for (JCamera camera : mCameras)
		{
			if (index.length() > 0)
				index.append(',');
			// Writes the current list order, for example 7,3,9, which LoadCameraListIfNecessary
			// reads back.
			index.append(camera.getUniqueId());
		}
		Util.setSharedString(this, "camera_index", index.toString());
	}
	
	public void ClearCameraList()
	{
		mCameras.clear();
	}
	
	public void disconnectAll()
	{
		for (JCamera camera : mCameras)
		{
			// Setting the id to -1 after closing means a second call does not close the same
			// session again.
			if (camera.getSessionId() >= 0)
			{
				JniIntf.native_close_session(camera.getSessionId(), true);
				camera.setSessionId(-1);
			}
		}
	}
	
	public static void finalizeApp(Context ctx, boolean keepinbackground)
	{
		((JCameraApp)ctx.getApplicationContext()).disconnectAll();
		// Sessions are closed in either case; only the service's lifetime depends on the flag.
		if (!keepinbackground)
			ctx.stopService(new Intent(ctx, JCameraService.class));
	}
	
	public static String getPushAppID(int appid)
	{
		// Valid ids are 0 to 2. Any other value throws ArrayIndexOutOfBoundsException.
		return PUSH_APP_IDS[appid];
	}
	
	public static Uri getNotificationResource(Context ctx)
	{
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}
	
	/**
	 * Posts a notification for the listed camera whose DID the message names ("did"); its tap
	 * opens that camera's live view.
	 */
	public static void showNotification(Context ctx, int appid, JSONObject message, String title)
	{
		JCameraApp app = (JCameraApp)ctx.getApplicationContext();
		// The list is loaded first, because a push can arrive before any screen has filled it.
		app.LoadCameraListIfNecessary();
		String did = message.optString("did");
		JCamera camera = null;
		for (JCamera c : app.mCameras)
		{
			if (Util.CompareDID(c.getDID(), did))
			{
				camera = c;
				break;
			}
		}
		// A message whose DID is not in the list posts nothing.
		if (camera == null)
			return;
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists does no harm, so this runs for every
		// notification.
		nm.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL,
				ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		Intent intent = new Intent(ctx, LiveActivity.class);
		intent.putExtra("guest", camera.getDID());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its DID
		// extra with the latest one.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(ctx, NOTIFY_CHANNEL)
				.setSmallIcon(R.drawable.record_normal)
				.setContentTitle(title != null ? title : ctx.getString(R.string.app_name))
				.setContentText(camera.getIdStr())
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		// Every notification uses the same id, so each new one replaces the one before it.
		nm.notify(R.string.app_name, notification);
	}
	
	public ArrayList<Event> GetEventList()
	{
		return mEvents;
	}
	
	public int getEventIdx(int cursor)
	{
		// Out-of-range cursors give -1 for the index, and the time and channel getters below give
		// 0.
		return (cursor >= 0 && cursor < mEvents.size()) ? mEvents.get(cursor).idx : -1;
	}
	
	public long getEventTime(int cursor)
	{
		return (cursor >= 0 && cursor < mEvents.size()) ? mEvents.get(cursor).time : 0;
	}
	
	public int getEventChannel(int cursor)
	{
		return (cursor >= 0 && cursor < mEvents.size()) ? mEvents.get(cursor).channel : 0;
	}
}
