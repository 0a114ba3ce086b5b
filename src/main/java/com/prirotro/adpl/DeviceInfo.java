package com.prirotro.adpl;

/**
 * The device's storage as the reply to ioctrl 23 gives it, filled by JniIntf.native_get_device_info.
 * Sizes are in megabytes; a total of zero means no memory card.
 */
public class DeviceInfo
{
	int totalSpace = 0;
	int freeSpace = 0;
	
	public int getTotalSpace()
	{
		return totalSpace;
	}
	
	public boolean isMemoryFull()
	{
		return freeSpace <= 0;
	}
}
