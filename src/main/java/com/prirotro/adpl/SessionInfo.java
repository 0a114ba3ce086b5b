package com.prirotro.adpl;

/**
 * The state of an open session, filled by JniIntf.native_get_session_info. The bitrate is in bytes
 * per second; a peer id above zero means the stream goes through a relay server.
 */
public class SessionInfo
{
	int record = 0;
	int flag = 0;
	int peerID = 0;
	int bitrate = 0;
	int framerate = 0;
	
	public int getRecord()
	{
		return record;
	}
	
	public int getFlag()
	{
		return flag;
	}
	
	public int getPeerID()
	{
		return peerID;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public int getFramerate()
	{
		return framerate;
	}
}
