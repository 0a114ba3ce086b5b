package com.prirotro.adpl;

/**
 * A Wi-Fi network that the camera sees. Encrypt: 1 open, 2 WEP, 3..6 the WPA and WPA2 kinds.
 * State 1 marks the network the camera is connected to.
 */
public class WLANInfo
{
	private static final String[] ENCRYPT_NAMES = {
		"OPEN", "WEP", "WPA-PSK TKIP", "WPA-PSK AES", "WPA2-PSK TKIP", "WPA2-PSK AES"
	};
	private String mSSID = null;
	private int mEncrypt = 0;
	private int mMode = 0;
	private int mSignal = 0;
	private int mState = 0;
	
	public String GetSSID()
	{
		return mSSID;
	}
	
	public void SetSSID(String ssid)
	{
		mSSID = ssid;
	}
	
	public int GetEncrypt()
	{
		return mEncrypt;
	}
	
	public void SetEncrypt(int encrypt)
	{
		mEncrypt = encrypt;
	}
	
	public void SetMode(int mode)
	{
		mMode = mode;
	}
	
	public void SetSignal(int signal)
	{
		mSignal = signal;
	}
	
	public int GetState()
	{
		return mState;
	}
	
	public void SetState(int state)
	{
		mState = state;
	}
	
	public String GetEncryptStr()
	{
		if (mEncrypt >= 1 && mEncrypt <= ENCRYPT_NAMES.length)
			return ENCRYPT_NAMES[mEncrypt - 1];
		return "";
	}
}
