package com.weldevo.live;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The Wi-Fi network the phone is connected to, which SmartConfig hands to the camera.
 */
public class WifiManagerUtil
{
	private final WifiManager mWifiManager;
	
	public WifiManagerUtil(Context ctx)
	{
		mWifiManager = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * The connected network's SSID without quotes, or "" when there is none.
	 */
	public String getSSID()
	{
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = (info != null) ? info.getSSID() : null;
		if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid))
			return "";
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}
	
	/**
	 * The security of the connected network, as its scan result gives it ("" when unknown).
	 */
	public String getCurrentEncryptString()
	{
		String ssid = getSSID();
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null)
		{
			for (ScanResult result : results)
			{
				if (ssid.equals(result.SSID))
					return result.capabilities;
			}
		}
		return "";
	}
}
