/*
 * Gathers small helpers used across the app. They cover debug logging under one tag, DID
 * comparison, typed access to the private "settings" preferences, and random ids. They also build
 * the paths of snapshot and thumbnail files under an app folder on external storage. The
 * preference setters use commit, which writes synchronously, so a value is stored by the time they
 * return.
 */
package com.prirotro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Util
{
	private static final String TAG = "CameraLive";
	private static final String PREFS_NAME = "settings";
	
	public static void trace(String msg)
	{
		Log.d(TAG, msg);
	}
	
	/**
	 * A null DID equals only another null. Otherwise surrounding spaces and letter case are
	 * ignored, so " AbC1 " equals "abc1".
	 */
	public static boolean CompareDID(String did1, String did2)
	{
		if (did1 == null || did2 == null)
			return did1 == did2;
		return did1.trim().equalsIgnoreCase(did2.trim());
	}
	
	private static SharedPreferences getPrefs(Context ctx)
	{
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public static int getSharedInt(Context ctx, String key)
	{
		return getSharedInt(ctx, key, 0);
	}
	
	public static int getSharedInt(Context ctx, String key, int def)
	{
		return getPrefs(ctx).getInt(key, def);
	}
	
	public static void setSharedInt(Context ctx, String key, int value)
	{
		getPrefs(ctx).edit().putInt(key, value).commit();
	}
	
	public static String getSharedString(Context ctx, String key)
	{
		// A missing key reads as an empty string, not null.
		return getPrefs(ctx).getString(key, "");
	}
	
	public static void setSharedString(Context ctx, String key, String value)
	{
		getPrefs(ctx).edit().putString(key, value).commit();
	}
	
	public static long getSharedLong(Context ctx, String key)
	{
		return getPrefs(ctx).getLong(key, 0);
	}
	
	public static void setSharedLong(Context ctx, String key, long value)
	{
		getPrefs(ctx).edit().putLong(key, value).commit();
	}
	
	/**
	 * A new random id for this install, with the suffix appended.
	 */
	public static String getUniqueID(Context ctx, String suffix)
	{
		// Each call gives a different value: the 32 hex digits of a random UUID with its dashes
		// removed, followed by the suffix.
		return UUID.randomUUID().toString().replace("-", "") + suffix;
	}
	
	public static long getSystemTick()
	{
		return System.currentTimeMillis();
	}
	
	public static int GetLoWord(int value)
	{
		// Keeps the low 16 bits, so 0x12345678 gives 0x5678. The result is never negative.
		return value & 0xFFFF;
	}
	
	/**
	 * The camera's snapshot folder (dirOnly), or a new file name in it for each call.
	 */
	public static String getSnapshotPath(String appDir, String idStr, boolean dirOnly)
	{
		String dir = new File(new File(Environment.getExternalStorageDirectory(), appDir), idStr).getPath();
		if (dirOnly)
			return dir;
		// The name is the local time to the millisecond, so calls made in different milliseconds
		// give different files.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(dir, name + ".jpg").getPath();
	}
	
	/**
	 * The thumbnail folder (dirOnly), or the camera's one thumbnail file in it.
	 */
	public static String getThumbnailPath(String appDir, String idStr, boolean dirOnly)
	{
		File dir = new File(new File(Environment.getExternalStorageDirectory(), appDir), "thumbnail");
		// All cameras' thumbnails sit in one shared folder, one file per idStr, so each new write
		// replaces the previous thumbnail.
		return dirOnly ? dir.getPath() : new File(dir, idStr + ".jpg").getPath();
	}
	
	public static boolean createDirIfNotExists(String path)
	{
		File dir = new File(path);
		// Returns true if the folder already exists or was created along with its parents. Returns
		// false if the path is a file or creation fails.
		return dir.isDirectory() || dir.mkdirs();
	}
}
