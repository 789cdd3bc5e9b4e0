/*
 * Holds one collector's connection settings and ID ranges, and keeps static registries shared by
 * all callers that map collector IDs to instances and ID buckets to collector IDs. addCollDetails
 * indexes a collector by its ID, by its router start divided by 10000, and by its two interface
 * start values divided by 5000000 and 100000; removeCollDetails recomputes the same keys to undo
 * them. The lookup methods divide the queried ID the same way, so a collector's start fields must
 * be set before registering and left unchanged while it is registered, or removal misses the old
 * keys. Writers lock on collDetMap; readers take no lock.
 */
package com.adventnet.nfaee.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class CollectorDetails
{
	/**
	 * Values for the state field; a new instance starts as collEnabled.
	 */
	public static long collEnabled = 0;
	public static long collDisabled = 1;
	public static long collDeleted = 2;

	/**
	 * Process-wide flags, set through addtotalIntf and addtotalDPI and read through getIntefaceCnt
	 * and getDPICnt.
	 */
	private static boolean allintfmap = false;
	private static boolean alldpimap = false;
	private static LinkedHashMap  collDetMap = new LinkedHashMap();
	/**
	 * Keys are Long quotients of the router start by 10000, and values are collector IDs.
	 */
	private static HashMap rIDCollMap = new HashMap();
	/**
	 * Gets keys from two divisions, so a put whose quotient equals an existing key replaces that
	 * entry: idgen_start 10000000 and nwi_idgen_start 200000 both give key 2.
	 */
	private static HashMap infIDrangeCollMap = new HashMap();

	private long collID = -1;
	private String uniqID = "";
	private long router_start= -1;
	private long router_end= -1;
	private long idgen_start= -1;
	private long idgen_end= -1;
	private boolean collectorIntfCnt = false;
	private boolean isHttp = false;
	private String collectorIP = null;
	private String collectorName = null;
	/**
	 * Used by getServerURL when no other port is set.
	 */
	private long webPort =  443;
	private String username = null;
	private String passwd = null;
	private boolean hasProxy = false;
	private long state = collEnabled;
	private String apiKey = null;	
	private long nwi_idgen_start = -1;
	private long nwi_idgen_end = -1;
	private long lastCommunicationTime = -2;
	private boolean internalColl = false;
	private boolean collectorDPICnt = false;
	
	/**
	 * Sets only the connection fields, so the ID ranges stay at -1; if registered, Java's
	 * truncating division turns -1/10000 into bucket 0.
	 */
	public CollectorDetails(long collID, boolean isHttp,String collIP,String collName,long webPort)
	{
		this.collID = collID;
		this.isHttp = isHttp;
		this.collectorIP = collIP;
		this.collectorName = collName;
		this.webPort = webPort;
	}
	
	public CollectorDetails()
	{
	}
	/**
	 * Leaves isHttp, collectorIP, webPort and internalColl untouched; setPrimaryServerDetails
	 * supplies the connection part.
	 */
	public void setCollectorProperties(long collID, String uniqID,String collName,long state, long rStId,long rEdId,long idGStID,long idEdID,String uname,String passwd,boolean hasPxy,String apiKey,long nwi_idgen_start,
			long nwi_idgen_end,long lastCommunicationTime)
	{
		this.collID=collID;
		this.uniqID=uniqID;
		this.router_start = rStId;
		this.router_end = rEdId;
		this.idgen_start = idGStID;
		this.idgen_end = idEdID;
		this.collectorName = collName;
		this.username=uname;
		this.passwd=passwd;
		this.state=state;
		this.hasProxy=hasPxy;
		this.apiKey=apiKey;
		this.nwi_idgen_start=nwi_idgen_start;
		this.nwi_idgen_end=nwi_idgen_end;
		this.lastCommunicationTime=lastCommunicationTime;
	}	
	public void setPrimaryServerDetails(boolean isHttp,long webPort,String serverIP)
	{
		this.isHttp = isHttp;
		this.collectorIP = serverIP;
		this.webPort=webPort;

	}
	public static void addtotalIntf(boolean flag)
	{
		allintfmap = flag;
	}
	public static void addtotalDPI(boolean flag)
	{
		alldpimap = flag;
	}
	public void addcolIntf(boolean flag)
	{
		collectorIntfCnt = flag;
	}
	public void addcolDPI(boolean flag)
	{
		collectorDPICnt = flag;
	}
	public boolean getcolIntf()
	{
		return collectorIntfCnt;
	}
	public boolean getcolDPI()
	{
		return collectorDPICnt;
	}	
	/**
	 * A router start of 20000 gives key 2, so getCollIDforRouter(25000) later resolves to this
	 * collector; a second collector in the same bucket replaces the first in the index.
	 */
	public static void addCollDetails(CollectorDetails collDet)
	{
		synchronized(collDetMap)
		{
			collDetMap.put(collDet.getCollID(),collDet);
			rIDCollMap.put((collDet.getRouterStart()/10000),collDet.getCollID());
			infIDrangeCollMap.put((collDet.getIdGenStart()/5000000),collDet.getCollID());
			infIDrangeCollMap.put((collDet.getNWIIdGenStart()/100000),collDet.getCollID());
		}
	}
	/**
	 * An unknown ID returns quietly; the keys to drop come from the stored instance's current
	 * start fields.
	 */
	public static void removeCollDetails(Long collID)
	{
		if(!collDetMap.containsKey(collID))
		{
			return;
		}
		synchronized(collDetMap)
		{
		CollectorDetails collDet=(CollectorDetails)collDetMap.remove(collID);
		rIDCollMap.remove((collDet.getRouterStart()/10000));
		infIDrangeCollMap.remove((collDet.getIdGenStart()/5000000));
		infIDrangeCollMap.remove((collDet.getNWIIdGenStart()/100000));
		
		}
	}
	/**
	 * Returns null when no registered collector's router bucket matches.
	 */
	public static Long getCollIDforRouter(long rid)
	{
		return (Long)rIDCollMap.get(rid/10000);
	}
	/**
	 * Checks the coarse bucket first, then the fine one: infID 12000000 looks up key 2, and only
	 * if that is absent looks up key 120.
	 */
	public static Long getCollIDforInt(long infID)
	{
		Long collID = (Long)infIDrangeCollMap.get(infID/5000000);
		if(collID != null)
		{
			return collID;
		}
		return (Long)infIDrangeCollMap.get(infID/100000);
	}
	public static boolean getIntefaceCnt()
	{
		return allintfmap;
	}
	public static boolean getDPICnt()
	{
		return alldpimap;
	}
	/**
	 * Returns the map itself, so changes made through it affect the registry directly.
	 */
	public static LinkedHashMap getAllCollDetails()
	{
		return collDetMap;
	}
	/**
	 * Copies the values in insertion order into a new array; returns null rather than an empty
	 * array when no collector is registered.
	 */
	public static CollectorDetails[] getCollDetailsList()
	{
		Object[] values = collDetMap.values().toArray();
		if(values != null && values.length != 0)
		{
			CollectorDetails[] colldetlist = new CollectorDetails[values.length];
			System.arraycopy(values,0,colldetlist,0,values.length);
			return colldetlist;
		}
		return null;
	}
	public static CollectorDetails getCollDetails(long collID)
	{
		return (CollectorDetails)collDetMap.get(collID);
	}
	public void setState(long state)
	{
		this.state = state;
	}
	public long getState()
	{
		return this.state;
	}

	public void setCollID(long collID)
	{
		this.collID = collID;
	}
	public long getCollID()
	{
		return this.collID;
	}
	public void setISHttp(boolean isHttp)
	{
		this.isHttp = isHttp;
	}
	public boolean getISHttp()
	{
		return isHttp;
	}
	public void setCollectorIP(String collIP)
	{
		this.collectorIP = collIP;
	}
	public String getCollectorIP()
	{
		return collectorIP;
	}
	public void setCollectorName(String collName)
	{
		this.collectorName = collName;
	}
	public String getCollectorName()
	{
		return collectorName;
	}

	public void setWebPort(long webPort)
	{
		this.webPort=webPort;
	}
	public long getWebPort()
	{
		return this.webPort;
	}
	public void setUniqueID(String uniqID)
	{
		this.uniqID = uniqID;
	}
	public String getUniqueID()
	{
		return this.uniqID;
	}

	public void setHasProxy(boolean hsPxy)
	{
		this.hasProxy = hsPxy;
	}
	public boolean hasProxy()
	{
		return this.hasProxy;
	}
	public void setRouterStart(long router_start)
	{
		this.router_start = router_start;
	}	
	public long getRouterStart()
	{
		return this.router_start;
	}
	public void setRouterEnd(long router_end)
	{
		this.router_end = router_end;
	}	
	public long getRouterEnd()
	{
		return this.router_end;
	}
	public void setIdGenStart(long idgen_start)
	{
		this.idgen_start = idgen_start;
	}	
	public long getIdGenStart()
	{
		return this.idgen_start;
	}
	public void setIdGenEnd(long idgen_end)
	{
		this.idgen_end = idgen_end;
	}	
	public long getIdGenEnd()
	{
		return this.idgen_end;
	}
	public void setUserName(String username)
	{
		this.username = username;
	}
	public String getUserName()
	{
		return this.username;
	}
	public void setPassword(String passwd)
	{
		this.passwd = passwd;
	}
	public String getPassword()
	{
		return this.passwd;
	}
	public void setNWIIdGenStart(long nwi_idgen_start)
	{
		this.nwi_idgen_start = nwi_idgen_start;
	}	
	public long getNWIIdGenStart()
	{
		return this.nwi_idgen_start;
	}
	public void setNWIIdGenEnd(long nwi_idgen_end)
	{
		this.nwi_idgen_end = nwi_idgen_end;
	}	
	public long getNWIIdGenEnd()
	{
		return this.nwi_idgen_end;
	}
	public String getServerURL()
	{
				return (((isHttp) ? "http://" : "https://")+collectorIP+":"+webPort);
	}
	public String getApiKey()
	{
		return apiKey;
	}
	public void setApiKey(String api)
	{
		this.apiKey=api;
	}
	public void setInternalColl(boolean internalColl)
	{
		this.internalColl = internalColl;
	}
	public boolean isInternalColl()
	{
		return this.internalColl;
	}
	public long getLastCommunicationTime()
	{
		return lastCommunicationTime;
	}
	
	public void setLastCommunicationTime(long lastCommunicationTime)
	{
		this.lastCommunicationTime=lastCommunicationTime;
	}
    /**
     * Leaves out the username, password and API key.
     */
    public String toString()
    {
        return ("\n collector Id = "+this.collID+
                "\n Collector Name =  "+this.collectorName+
                "\n Router Start ID = "+this.router_start+
                "\n Router End ID = "+this.router_end+
                "\n Idgen Start ID = "+this.idgen_start+
                "\n Idgen End ID = "+this.idgen_end+
                "\n Primary Server detail ="+((isHttp) ? " http" : " https")+"//"+this.collectorIP+":"+this.webPort+
                "\n is Internal Collector = "+this.internalColl);
    }
	
}
