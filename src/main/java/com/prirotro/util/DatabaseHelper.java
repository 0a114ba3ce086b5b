/*
 * Stores the saved cameras in a single SQLite table and offers static insert, update, delete and
 * query calls. Each call builds its own helper, opens the database, runs one statement and closes
 * the helper in a finally block, so no connection stays open between calls. The table is created
 * the first time the database file is opened.
 */
package com.prirotro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The saved cameras: TabCameras (_id, cam_name, cam_did, cam_pwd).
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "jcamera.db";
	private static final int DB_VERSION = 1;
	
	/**
	 * Private, so the database is reached only through the static methods below.
	 */
	private DatabaseHelper(Context ctx)
	{
		super(ctx, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs only when the database file does not yet exist. _id grows on every insert and is
		// the id that update and delete take.
		db.execSQL("CREATE TABLE TabCameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "cam_name TEXT, cam_did TEXT, cam_pwd TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
	public static long insert(Context ctx, String table, ContentValues values)
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		try
		{
			// Returns the new row id, or -1 when the insert fails.
			return helper.getWritableDatabase().insert(table, null, values);
		}
		finally
		{
			helper.close();
		}
	}
	
	public static int update(Context ctx, String table, ContentValues values, int id)
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		try
		{
			// The id is bound as a parameter. The result is the number of rows changed, which is 0
			// when no row has that id.
			return helper.getWritableDatabase().update(table, values, "_id=?", new String[] { String.valueOf(id) });
		}
		finally
		{
			helper.close();
		}
	}
	
	public static int delete(Context ctx, int id)
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		try
		{
			// Always deletes from TabCameras, whatever table the other calls are given. It returns
			// 0 when no row has that id.
			return helper.getWritableDatabase().delete("TabCameras", "_id=?", new String[] { String.valueOf(id) });
		}
		finally
		{
			helper.close();
		}
	}
	
	/**
	 * Every saved camera, one row each in the order of its row id.
	 */
	public static ArrayList<ContentValues> queryCameras(Context ctx)
	{
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		DatabaseHelper helper = new DatabaseHelper(ctx);
		try
		{
			// Sorted by _id ascending, so rows come back in insertion order. An empty table gives
			// an empty list.
			Cursor cursor = helper.getReadableDatabase().query("TabCameras", null, null, null, null, null, "_id");
			while (cursor.moveToNext())
			{
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, row);
				rows.add(row);
			}
			cursor.close();
		}
		finally
		{
			helper.close();
		}
		return rows;
	}
}
