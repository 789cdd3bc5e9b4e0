/*
 * Holds one collector's settings (ids, name, credentials, primary and secondary server address,
 * state) and a static registry of all collectors shared across instances. addCollDetails stores a
 * collector under its id and indexes it by router-id block (start/10000) and idgen block
 * (start/5000000). getCollIDforRouter and getCollIDforInt use those blocks to map an id back to a
 * collector id. removeCollDetails clears all three entries.
 */
package com.adventnet.nfaee.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class CollectorDetails
{	
	/**
	 * State codes held in state; new instances start as collEnabled (0).
	 */
	public static int collEnabled = 0;
	public static int collDisabled = 1;
	public static int collDeleted = 2;
	private static boolean allintfmap = false;
	/**
	 * Keyed by Integer collector id, kept in insertion order; also the lock used when registering
	 * or removing.
	 */
	private static LinkedHashMap collDetMap = new LinkedHashMap();
	/**
	 * Key is routerStart/10000. A start of 20000 gives key 2, so getCollIDforRouter(25123) also
	 * gives 2 and finds that collector. A later collector in the same block replaces the mapping.
	 */
	private static HashMap rIDCollMap = new HashMap();
	/**
	 * Key is idgenStart/5000000. A start of 10000000 gives key 2, and interface id 12345678 gives
	 * 2 as well.
	 */
	private static HashMap infIDrangeCollMap = new HashMap();
	private int collID = -1;
	private String uniqID = "";
	private int router_start = -1;
	private int router_end = -1;
	private int idgen_start = -1;
	private int idgen_end = -1;
	private boolean collectorIntfCnt = false;
	private boolean isHttp = false;
	private String collectorIP = null;
	private String collectorName = null;
	private int webPort = 443;
	private String username = null;
	private String passwd = null;
	private boolean hasProxy = false;
	private int state =  collEnabled;
	private String apiKey = null;
	private String secCollIP = null;
	private int secWebPort = 443;
	private boolean secIshttp = false;
	private boolean internalColl=false;

	/**
	 * Leaves the router and idgen ranges at -1 and the unique id empty.
	 */
	public CollectorDetails(int collID,boolean isHttp,String collIP,String collName,int webPort)
	{
		this.collID = collID ;
		this.isHttp = isHttp;
		this.collectorIP = collIP;
		this.collectorName = collName;
		this.webPort = webPort;
	}

	public CollectorDetails(){}

	/**
	 * Does not change the primary or secondary server address, port or scheme.
	 */
	public void setCollectorProperties(int collID,String uniqID,String collName,int state,int rStId,int rEdId,int idGStID,int idEdID,String uname,String passwd,boolean hasPxy,String apiKey)
	{
		this.collID = collID ;
		this.uniqID = uniqID;
		this.router_start = rStId;
		this.router_end = rEdId;
		this.idgen_start = idGStID;
		this.idgen_end = idEdID;
		this.collectorName = collName;
		this.username = uname;
		this.passwd =passwd;
		this.state = state;
		this.hasProxy = hasPxy;
		this.apiKey=apiKey;
	}

	public void setPrimaryServerDetails(boolean isHttp,int webPort,String serverIP)
	{
		this.isHttp = isHttp;
		this.collectorIP = serverIP;
		this.webPort = webPort;
	}
	
	public void setSecondaryDetails(boolean isHttp,int webPort,String serverIP)
	{
		this.secCollIP = serverIP;
		this.secWebPort = webPort;
		this.secIshttp = isHttp;
	}

	public static void addtotalIntf(boolean flag)
	{
		allintfmap=flag;
	}

	public void addcolIntf(boolean flag)
	{
		collectorIntfCnt = flag;
	}

	public boolean getcolIntf()
	{
		return collectorIntfCnt;
	}

	/**
	 * Block keys come from the router and idgen starts at this moment, so set those first.
	 * Changing them later leaves the old keys in place. The default -1 gives key 0 by integer
	 * division.
	 */
	public static void addCollDetails(CollectorDetails collDet) 
	{
		synchronized(collDetMap)
		{
			collDetMap.put(collDet.getCollID(),collDet);
			rIDCollMap.put((collDet.getRouterStart()/10000),collDet.getCollID());
			infIDrangeCollMap.put( (collDet.getIdGenStart()/5000000),collDet.getCollID());
		}
	}

	/**
	 * An unknown id returns with no change; the block keys are recomputed from the stored object's
	 * current starts.
	 */
	public static void removeCollDetails(Integer collID)
	{
		if(collDetMap.containsKey(collID) == false)
		{
			return;
		}
		synchronized(collDetMap)
		{
			CollectorDetails collDet = (CollectorDetails)collDetMap.remove(collID);
			rIDCollMap.remove((collDet.getRouterStart()/10000));
			infIDrangeCollMap.remove((collDet.getIdGenStart()/5000000));
		}
	}

	/**
	 * The long is divided first and then cast to int, matching the int keys stored by
	 * addCollDetails.
	 */
	public static Integer getCollIDforRouter(long rid)
	{
		return (Integer) rIDCollMap.get((int)(rid/10000L));
	}

	public static Integer getCollIDforInt(long infID)
	{
		return (Integer) infIDrangeCollMap.get((int)(infID/5000000));
	}

	public static boolean getIntefaceCnt()
	{
		return allintfmap;
	}

	/**
	 * Returns the live registry map, not a copy.
	 */
	public static LinkedHashMap getAllCollDetails()
	{
		return collDetMap;
	}

	/**
	 * Returns null, not an empty array, when no collector is registered; otherwise a snapshot in
	 * registration order.
	 */
	public static CollectorDetails[] getCollDetailsList()
	{
		Object[] values = collDetMap.values().toArray();
		if(values == null || values.length == 0)
		{
			return null;
		}
		CollectorDetails[] colldetlist = new CollectorDetails[values.length];
		System.arraycopy(values, 0, colldetlist, 0, values.length);
		return colldetlist;
	}

	public static CollectorDetails getCollDetails(int collID)
	{
		return (CollectorDetails) collDetMap.get(collID);
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return this.state;
	}

	public void setCollID(int collID)
	{
		this.collID = collID;
	}

	public int getCollID()
	{
		return collID;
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
		return this.collectorIP;
	}

	public void setCollectorName(String collName)
	{
		this.collectorName = collName;
	}

	public String getCollectorName()
	{
		return this.collectorName;
	}

	public void setWebPort(int webPort)
	{
		this.webPort = webPort;
	}

	public int getWebPort()
	{
		return webPort;
	}

	public void setUniqueID(String uniqID)
	{
		this.uniqID = uniqID;
	}

	public String getUniqueID()
	{
		return uniqID;
	}

	public void setHasProxy(boolean hsPxy)
	{
		this.hasProxy = hsPxy;
	}

	public boolean hasProxy()
	{
		return hasProxy;
	}

	public void setRouterStart(int router_start)
	{
		this.router_start = router_start;
	}

	public int getRouterStart()
	{
		return router_start;
	}

	public void setRouterEnd(int router_end)
	{
		this.router_end = router_end;
	}

	public int getRouterEnd()
	{
		return router_end;
	}

	public void setIdGenStart(int idgen_start)
	{
		this.idgen_start = idgen_start;
	}

	public int getIdGenStart()
	{
		return idgen_start;
	}

	public void setIdGenEnd(int idgen_end)
	{
		this.idgen_end = idgen_end;
	}

	public int getIdGenEnd()
	{
		return idgen_end;
	}

	public void setUserName(String username)
	{
		this.username = username;
	}

	public String getUserName()
	{
		return username;
	}
	
	public void setPassword(String passwd)
	{
		this.passwd = passwd;
	}

	public String getPassword()
	{
		return passwd;
	}
	
	public String getServerURL()
	{
		return ((this.isHttp) ? "http://" : "https://")+this.collectorIP+":"+this.webPort;
	}
	
	/**
	 * The secondary defaults are https and port 443 until setSecondaryDetails is called.
	 */
	public String getSecServerURL()
	{
		return ((this.secIshttp) ? "http://" : "https://")+this.secCollIP+":"+this.secWebPort;
	}

	public String getApiKey()
	{
		return apiKey;
	}
	
	public void setApiKey(String api)
	{
		apiKey = api;
	}
	
	public void setInternalColl(boolean internalColl)
	{
		this.internalColl = internalColl;
	}
	
	public boolean isInternalColl()
	{
		return internalColl;
	}

	@Override
	public String toString() {
		return "\n collector Id = "+collID+"\n Collector Name = "+" "+collectorName
				+"\n uniqueID = "+uniqID
				+"\n Router Start ID = "+router_start
				+"\n Router End ID = "+router_end
				+"\n Idgen Start ID = "+idgen_start
				+"\n Idgen End ID = "+idgen_end
				+"\n Primary Server detail ="+((this.isHttp) ? " http" :" https")+"//"+this.collectorIP+":"+this.webPort
				+"\n username = "+username
				+" password = "+((passwd != null) ? "******" : null)
				+" apikey = "+((apiKey != null) ? "******" : null)
				+" is Internal Collector = "+internalColl
				+((secCollIP != null) ? " Secondary Server detail ="+((this.secIshttp) ? " http" :" https")+"//"+this.secCollIP+":"+this.secWebPort+"\n" : "");
	}	
}
