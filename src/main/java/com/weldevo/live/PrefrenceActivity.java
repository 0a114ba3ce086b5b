/*
 * Shows a read-only list of labelled values in one of two modes, chosen by the "view" extra: the
 * app's name and version, or the current camera's name and DID followed by its storage. The camera
 * mode runs in two steps through ActionActivity. onCreate adds the rows it already knows and calls
 * goingToDo(1); doAction handles action 1 by sending the request; endAction reads the device's
 * answer and appends the storage row. Bit 1 of mActionFlags links the steps, so only an answer to
 * a request this screen actually sent adds a row.
 */
package com.weldevo.live;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.prirotro.adpl.DeviceInfo;
import com.prirotro.adpl.JniIntf;
import com.prirotro.widget.GroupedTextView;

/**
 * View 10: the camera's name, DID and storage, which the device reports on ioctrl 23.
 * View 25: the app's name and version.
 */
public class PrefrenceActivity extends ActionActivity
{
	/**
	 * Values of the "view" intent extra; any other value, or no extra, gives the app-info mode.
	 */
	public static final int PREF_VIEW_TYPE_MORE = 10;
	public static final int PREF_VIEW_TYPE_APPINFO = 25;
	
	/**
	 * Row ids handed to addLabelTextView, by which a row can later be found with findViewById; the
	 * two modes share VIEW_CTLID_NAME.
	 */
	public static final int VIEW_CTLID_NAME = 1;
	public static final int VIEW_CTLID_DID = 2;
	public static final int VIEW_CTLID_STORAGE = 3;
	public static final int VIEW_CTLID_VERSION = 4;
	
	private GroupedTextView groupedView;
	/**
	 * One DeviceInfo, reused and filled in place by native_get_device_info each time an answer
	 * arrives.
	 */
	private DeviceInfo mDeviceInfo = new DeviceInfo();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group1withapply);
		groupedView = (GroupedTextView)findViewById(R.id.grouped_view);
		findViewById(R.id.apply).setVisibility(View.GONE);
		// The camera mode also needs mCamera, so a MORE request with no current camera falls back
		// to the app info.
		if (getIntent().getIntExtra("view", PREF_VIEW_TYPE_APPINFO) == PREF_VIEW_TYPE_MORE && mCamera != null)
		{
			setWindowText(R.string.menu_item_more);
			groupedView.addLabelTextView(VIEW_CTLID_NAME, R.string.system_name, mCamera.getName(), false, null);
			groupedView.addLabelTextView(VIEW_CTLID_DID, R.string.did, mCamera.getDID(), false, null);
			goingToDo(1);
		}
		else
		{
			setWindowText(R.string.app_info);
			// Stays "" when the package lookup fails, so the version row is still added, with an
			// empty value.
			String version = "";
			try
			{
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			groupedView.addLabelTextView(VIEW_CTLID_NAME, R.string.system_name, getString(R.string.app_name), false, null);
			groupedView.addLabelTextView(VIEW_CTLID_VERSION, R.string.version, version, false, null);
		}
	}
	
	@Override
	boolean doAction(int action)
	{
		// Clears the flags first, then sets bit 1 only when the send returns a non-negative
		// result; after a failed send endAction ignores any later 23 answer. True is returned
		// either way.
		if (action == 1)
		{
			mActionFlags = 0;
			if (JniIntf.native_send_ioctrl(mCamera.getSessionId(), 23, 0, 0) >= 0)
				mActionFlags |= 1;
		}
		return true;
	}
	
	@Override
	void endAction(int IOTYP, int result)
	{
		// Clearing the bit before reading means a second 23 answer to the same request adds no
		// second storage row.
		if (IOTYP == 23 && (mActionFlags & 1) != 0)
		{
			mActionFlags &= (~1);
			if (JniIntf.native_get_device_info(mCamera.getSessionId(), mDeviceInfo) >= 0)
			{
				String storage;
				// A total of zero or less is checked first, so a device with no storage never
				// shows as full; otherwise a total of 16384 gives "16384 MB".
				if (mDeviceInfo.getTotalSpace() <= 0)
					storage = getString(R.string.no_storage);
				else if (mDeviceInfo.isMemoryFull())
					storage = getString(R.string.sdmemfull);
				else
					storage = mDeviceInfo.getTotalSpace() + " MB";
				groupedView.addLabelTextView(VIEW_CTLID_STORAGE, R.string.storage, storage, false, null);
			}
		}
		// Every IOTYP, handled here or not, is still passed on to the base class.
		super.endAction(IOTYP, result);
	}
}
