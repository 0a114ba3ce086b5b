package com.weldevo.live;

/**
 * A camera of the list. uniqueId is its TabCameras row id; sessionId is -1 while no session is
 * open. state: 0 no session, 1 connecting, 2 failed, 3 online.
 */
public class JCamera
{
	private String name = null;
	private String DID = null;
	private String password = null;
	private long uniqueId = -1;
	private int sessionId = -1;
	private int state = 0;
	private int flag = 0;
	private boolean updated = false;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDID()
	{
		return DID;
	}
	
	public void setDID(String did)
	{
		this.DID = did;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public void setUniqueId(long id)
	{
		this.uniqueId = id;
	}
	
	public int getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(int sid)
	{
		this.sessionId = sid;
	}
	
	public int getState()
	{
		return state;
	}
	
	public void setState(int state)
	{
		this.state = state;
	}
	
	public int getFlag()
	{
		return flag;
	}
	
	public void setFlag(int flag)
	{
		this.flag = flag;
	}
	
	public void setUpdated(boolean updated)
	{
		this.updated = updated;
	}
	
	/**
	 * The label used as alias and as snapshot folder: the name, or the DID when unnamed.
	 */
	public String getIdStr()
	{
		if (name != null && name.trim().length() > 0)
			return name;
		return DID;
	}
}
