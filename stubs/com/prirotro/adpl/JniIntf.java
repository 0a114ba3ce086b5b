package com.prirotro.adpl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.prirotro.widget.LiveView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the vendor's native P2P library, which can't be had. It simulates the cameras of a
 * devices file (system property "jniintf.devices", default stubs/devices.txt), one a line:
 * DID,password,name[,flags[,total MB[,free MB]]]. A session to a listed DID with its password
 * connects; any other fails, and a DID not of the form PREFIX-number-CHECK gets no session id.
 * Video frames are blank: snapshots and thumbnails are black JPEG files.
 * Answers come through the notifier Handlers as the real library sends them:
 * session what 0 connect and 2 auth (arg1 sid, arg2 > 0 ok), 4 ioctrl reply (arg2 type, obj result),
 * 5 video state (arg2 0x81 = first frame); search what 0 SearchInfo, 1 end;
 * register what 0 new user and 1 listen (arg1 0 ok with obj the id, -1 unknown user).
 */
public class JniIntf
{
	/** A recorded clip lasts this long, in ms. */
	static final int CLIP_DURATION = 60000;
	
	/** What the simulated cameras were sent, oldest first: "open did", "ptz sid cmd speed", "ioctrl ...". */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	
	static class Device
	{
		String did, pwd, name;
		int flags, total, free, record, pushServer;
	}
	
	static class Session
	{
		Device dev;
		boolean ok, streaming;
		int talk, channel, mode, preview;
		int playIdx = -1;
		long playStart, pausedAt;
	}
	
	private static Handler sSessionNotifier, sSearchNotifier, sRegisterNotifier, sSearching;
	private static String sDevicesPath = null;
	private static final Map<String, Device> sDevices = new LinkedHashMap<String, Device>();
	private static final Map<Integer, Session> sSessions = new HashMap<Integer, Session>();
	private static final Map<String, String> sUsers = new HashMap<String, String>();
	private static int sNextSid = 0;
	
	public static synchronized Handler get_session_notifier() { return sSessionNotifier; }
	public static synchronized void set_session_notifier(Handler h) { sSessionNotifier = h; }
	public static synchronized Handler get_search_notifier2() { return sSearchNotifier; }
	public static synchronized void set_search_notifier2(Handler h) { sSearchNotifier = h; }
	public static synchronized Handler get_register_notifier() { return sRegisterNotifier; }
	public static synchronized void set_register_notifier(Handler h) { sRegisterNotifier = h; }
	
	private static void post(Handler h, int what, int arg1, int arg2, Object obj)
	{
		if (h != null)
			h.obtainMessage(what, arg1, arg2, obj).sendToTarget();
	}
	
	/** Loads the devices file once per path; a device keeps its state while the path stays. */
	public static synchronized int native_initialize(int flags)
	{
		String path = System.getProperty("jniintf.devices", "stubs/devices.txt");
		if (path.equals(sDevicesPath))
			return 0;
		sDevicesPath = path;
		sDevices.clear();
		try (BufferedReader in = new BufferedReader(new FileReader(path)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				String[] f = line.trim().split("\\s*,\\s*");
				if (line.trim().isEmpty() || line.trim().startsWith("#") || f.length < 3)
					continue;
				Device dev = new Device();
				dev.did = f[0];
				dev.pwd = f[1];
				dev.name = f[2];
				dev.flags = f.length > 3 ? Integer.decode(f[3]) : 0;
				dev.total = f.length > 4 ? Integer.parseInt(f[4]) : 0;
				dev.free = f.length > 5 ? Integer.parseInt(f[5]) : dev.total;
				sDevices.put(dev.did.toUpperCase(), dev);
			}
		}
		catch (IOException e)
		{
			return -1;
		}
		return 0;
	}
	
	public static int native_media_initialize(Context ctx) { return 0; }
	public static int native_media_finalize() { return 0; }
	
	private static Device findDevice(String did)
	{
		return did == null ? null : sDevices.get(did.trim().toUpperCase());
	}
	
	private static Session session(int sid)
	{
		Session s = sSessions.get(sid);
		return (s != null && s.ok) ? s : null;
	}
	
	public static synchronized int native_open_session(String did, String pwd)
	{
		received.add("open " + did);
		if (did == null || !did.trim().matches("[A-Za-z]+-\\d+-[A-Za-z]+"))
			return -1;
		int sid = sNextSid++;
		Session s = new Session();
		s.dev = findDevice(did);
		s.ok = s.dev != null && s.dev.pwd.equals(pwd);
		sSessions.put(sid, s);
		post(sSessionNotifier, 0, sid, s.dev != null ? 1 : -1, null);
		if (s.dev != null)
			post(sSessionNotifier, 2, sid, s.ok ? 1 : -1, null);
		return sid;
	}
	
	/** 1 while the session to that DID is up, -1 when it failed or is not there. */
	public static synchronized int native_check_session(int sid, String did)
	{
		Session s = session(sid);
		return (s != null && s.dev.did.equalsIgnoreCase(did)) ? 1 : -1;
	}
	
	public static synchronized int native_close_session(int sid, boolean force)
	{
		return sSessions.remove(sid) != null ? 0 : -1;
	}
	
	/** -1 none or failed, 1 connected, 2 streaming. */
	public static synchronized int native_get_session_info(int sid, SessionInfo info)
	{
		Session s = session(sid);
		if (s == null)
			return -1;
		if (info != null)
		{
			info.record = s.dev.record;
			info.flag = s.dev.flags;
			info.peerID = 0;
			info.framerate = s.streaming ? (s.channel == 0 ? 25 : 15) : 0;
			info.bitrate = s.streaming ? (s.channel == 0 ? 128000 : 64000) : 0;
		}
		return s.streaming ? 2 : 1;
	}
	
	/** With a view the video starts; without one it stops and a thumbnail is written at path. */
	public static synchronized int native_active(int sid, LiveView view, String path)
	{
		Session s = session(sid);
		if (s == null)
			return -1;
		s.streaming = view != null;
		if (view != null)
			post(sSessionNotifier, 5, sid, 0x81, null);
		else
		{
			s.talk = 0;
			if (path != null)
				writeFrame(path, 80);
		}
		return 0;
	}
	
	private static boolean writeFrame(String path, int quality)
	{
		Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(path)))
		{
			return frame.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	public static synchronized int native_snapshot(int sid, int quality, String path)
	{
		Session s = session(sid);
		return (s != null && s.streaming && writeFrame(path, quality)) ? 0 : -1;
	}
	
	public static synchronized int native_set_recv_mode(int sid, int channel, int mode)
	{
		Session s = session(sid);
		if (s == null)
			return -1;
		s.channel = channel;
		s.mode = mode;
		received.add("recv " + sid + " " + channel + " " + mode);
		return 0;
	}
	
	public static synchronized int native_set_preview_mode(int sid, int mode)
	{
		Session s = session(sid);
		if (s == null)
			return -1;
		s.preview = mode;
		return 0;
	}
	
	public static synchronized int native_get_talk(int sid)
	{
		Session s = session(sid);
		return s == null ? -1 : s.talk;
	}
	
	public static synchronized int native_set_talk(int sid, boolean enable, boolean speaker)
	{
		Session s = session(sid);
		if (s == null)
			return -1;
		s.talk = enable ? 1 : 0;
		received.add("talk " + sid + " " + s.talk);
		return 0;
	}
	
	public static synchronized int native_ptz_control(int sid, int cmd, int speed)
	{
		if (session(sid) == null)
			return -1;
		received.add("ptz " + sid + " " + cmd + " " + speed);
		return 0;
	}
	
	/** ioctrl 23 device info, 24/25 record start/stop, 54 push server; the reply is what 4. */
	public static synchronized int native_post_ioctrl(int sid, int type, int param1, int param2)
	{
		Session s = session(sid);
		if (s == null)
			return -1;
		if (type == 24 && s.dev.free > 0)
			s.dev.record = 1;
		else if (type == 25)
			s.dev.record = 0;
		else if (type == 54)
			s.dev.pushServer = param1;
		received.add("ioctrl " + sid + " " + type + " " + param1);
		post(sSessionNotifier, 4, sid, type, Integer.valueOf(0));
		return 0;
	}
	
	public static int native_send_ioctrl(int sid, int type, int param1, int param2)
	{
		return native_post_ioctrl(sid, type, param1, param2);
	}
	
	public static synchronized int native_get_device_info(int sid, DeviceInfo info)
	{
		Session s = session(sid);
		if (s == null)
			return -1;
		info.totalSpace = s.dev.total;
		info.freeSpace = s.dev.free;
		return 0;
	}
	
	/** mode 0 start, 1 stop, 2 pause, 3 resume. */
	public static synchronized int native_play_event(int sid, int idx, int mode, LiveView view)
	{
		Session s = session(sid);
		if (s == null || idx < 0)
			return -1;
		long now = System.currentTimeMillis();
		if (mode == 0)
		{
			s.playIdx = idx;
			s.playStart = now;
			s.pausedAt = 0;
		}
		else if (mode == 1)
			s.playIdx = -1;
		else if (mode == 2 && s.pausedAt == 0)
			s.pausedAt = now;
		else if (mode == 3 && s.pausedAt != 0)
		{
			s.playStart += now - s.pausedAt;
			s.pausedAt = 0;
		}
		received.add("play " + sid + " " + idx + " " + mode);
		return 0;
	}
	
	public static synchronized int native_playback_elapse(int sid)
	{
		Session s = session(sid);
		if (s == null || s.playIdx < 0)
			return -1;
		long end = s.pausedAt != 0 ? s.pausedAt : System.currentTimeMillis();
		return (int)Math.min(end - s.playStart, CLIP_DURATION);
	}
	
	public static synchronized int native_playback_duration(int sid)
	{
		Session s = session(sid);
		return (s == null || s.playIdx < 0) ? -1 : CLIP_DURATION;
	}
	
	/** Every listed camera answers at once; the end (what 1) comes after timeout ms. */
	public static synchronized int native_search_start(int timeout)
	{
		return announce(true, timeout);
	}
	
	private static int announce(boolean found, int timeout)
	{
		sSearching = sSearchNotifier;
		if (sSearching == null)
			return -1;
		for (Device dev : sDevices.values())
		{
			SearchInfo info = new SearchInfo();
			info.did = dev.did;
			info.name = dev.name;
			if (found)
				post(sSearching, 0, 0, 0, info);
		}
		sSearching.sendEmptyMessageDelayed(1, timeout);
		return 0;
	}
	
	public static synchronized int native_search_stop()
	{
		if (sSearching != null)
			sSearching.removeMessages(1);
		return 0;
	}
	
	/** The cameras join the phone's Wi-Fi and answer; with no SSID none can. */
	public static synchronized int native_smart_config_start(String ssid, String pwd, String encrypt, int timeout)
	{
		return announce(ssid != null && !ssid.isEmpty(), timeout);
	}
	
	public static int native_smart_config_stop()
	{
		return native_search_stop();
	}
	
	public static synchronized int native_register_user(String uniqueId, String pwd)
	{
		String id = String.format("U%08X", uniqueId.hashCode());
		sUsers.put(id, pwd);
		post(sRegisterNotifier, 0, 0, 0, id);
		return 0;
	}
	
	public static synchronized int native_listen(String id, String pwd)
	{
		boolean known = pwd != null && pwd.equals(sUsers.get(id));
		post(sRegisterNotifier, 1, known ? 0 : -1, 0, known ? id : null);
		return 0;
	}
	
	public static synchronized int native_push_data(String did, String content)
	{
		received.add("push " + did + " " + content);
		return findDevice(did) != null ? 0 : -1;
	}
}
