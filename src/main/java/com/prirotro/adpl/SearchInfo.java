package com.prirotro.adpl;

/**
 * A camera that answered a LAN search or a SmartConfig broadcast; the native library fills it.
 */
public class SearchInfo
{
	String did = null;
	String name = null;
	
	public String getDID()
	{
		return did;
	}
	
	public String getName()
	{
		return name;
	}
}
