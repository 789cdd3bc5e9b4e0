/*
 * Holds one collector's connection settings and ID ranges, and keeps a static registry of all
 * collectors shared by the whole process. addCollDetails files each instance in collDetMap under
 * its collector ID and adds reverse-lookup entries: router IDs are bucketed by 10000, and
 * interface IDs by 5000000 for the idgen range and by 100000 for the nwi range. getCollIDforRouter
 * and getCollIDforInt use those buckets to map an ID back to its collector ID, and
 * removeCollDetails drops all three entries. The ID range fields must be set before registration,
 * because the bucket keys are computed from them at that moment.
 */
package com.adventnet.nfaee.util;

import com.adventnet.me.itom.framework.startupmigration.StartUpMigrationStatusHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class CollectorDetails
{
	/**
	 * State codes 0, 1 and 2, each one more than the last; a new instance starts in collEnabled.
	 */
	public static long collEnabled		=0;
	public static long collDisabled		=collEnabled+1;
	public static long collDeleted 		=collDisabled+1;

	private static boolean allintfmap 	= false;
	private static boolean alldpimap 	= false;

	/**
	 * Maps collector ID (an autoboxed Long) to its CollectorDetails and iterates in insertion
	 * order; its monitor also guards the two index maps below.
	 */
	private static LinkedHashMap collDetMap 	= new LinkedHashMap();
	/**
	 * Key is routerStart/10000; value is the collector ID.
	 */
	private static HashMap rIDCollMap 	= new HashMap();
	/**
	 * Holds keys at two granularities, idgenStart/5000000 and nwiIdgenStart/100000, both pointing
	 * to the collector ID.
	 */
	private static HashMap infIDrangeCollMap = new HashMap();
	
    private long collID 			= -1;
    private String uniqID 			= "";
    private long router_start 		= -1;
    private long router_end 		= -1;
    private long idgen_start 		= -1;
    private long idgen_end 			= -1;
    private boolean collectorIntfCnt	= false;
    private boolean isHttp 			= false;
    private String collectorIP 		= null;
    private String collectorName 	= null;
    private long webPort 			= 443;
    private String username 		= null;
    private String passwd 			= null;
    private boolean hasProxy		= false;
    private long state 				= collEnabled;
    private String apiKey 			= null;
	private long nwi_idgen_start 	= -1;
	private long nwi_idgen_end	 	= -1;
	private long lastCommunicationTime = -2;
	private String centralDBType	= null;
	private long buildNumber		= -1;
    private boolean internalColl	= false;
	private boolean collectorDPICnt	= false;

	/**
	 * Sets everything except the web connection fields, which setPrimaryServerDetails sets;
	 * centralDBType must be non-null because it is upper-cased here, and the method returns this
	 * so calls can be chained.
	 */
	public CollectorDetails setCollectorProperties(long collID, String uniqID, String collName, long state, long rStId, long rEdId, long idGStID, long idEdID, String uname, String passwd, boolean hasPxy, String apiKey, long nwi_idgen_start, long nwi_idgen_end, long lastCommunicationTime, String centralDBType)
	{
		this.collID = collID;
		this.uniqID = uniqID;
		router_start = rStId;
		router_end = rEdId;
		idgen_start = idGStID;
		idgen_end =idEdID ;
		collectorName = collName;
		username = uname;
		this.passwd = passwd;
		this.state = state;
		hasProxy = hasPxy;
		this.apiKey = apiKey;
		this.nwi_idgen_start = nwi_idgen_start;
		this.nwi_idgen_end = nwi_idgen_end;
		this.lastCommunicationTime = lastCommunicationTime;
		this.centralDBType = centralDBType.toUpperCase();
		return this;
	}

	public CollectorDetails setPrimaryServerDetails(boolean isHttp, long webPort, String serverIP)
	{
		this.isHttp = isHttp;
		collectorIP = serverIP;
		this.webPort = webPort;
		return this;
	}
	
	
	
	
	/**
	 * Static flag shared by every collector and read back through getIntefaceCnt; addcolIntf sets
	 * the per-instance counterpart.
	 */
	public static void addtotalIntf(boolean flag)
	{
		allintfmap = flag;
		
		return ;
	}
		
	/**
	 * Static DPI counterpart of addtotalIntf, read through getDPICnt.
	 */
	public static void addtotalDPI(boolean flag)
        {
        	alldpimap = flag;
        
        	return;
        }

	public void addcolIntf(boolean flag)
	{
		collectorIntfCnt = flag;
		
		return ;
	}

	public void addcolDPI(boolean flag)
  	{
    		collectorDPICnt = flag;
  
  	        return ;
  	}
  
	
	public boolean getcolIntf()
	{
		return collectorIntfCnt;
	}

	public boolean getcolDPI()
	{
		return collectorDPICnt;
	}
	

	public static void addCollDetails(CollectorDetails collDet)
	{
		// All three maps are updated under one lock so a lookup never sees a collector in one map
		// but not the others. Example: router start 250000 gives key 25, idgen start 15000000
		// gives key 3, and nwi start 1200000 gives key 12.
		synchronized(collDetMap)
		{
			collDetMap.put(collDet.getCollID(), collDet);
			rIDCollMap.put(collDet.getRouterStart()/10000, collDet.getCollID());
			infIDrangeCollMap.put((long)(collDet.getIdGenStart()/5000000),collDet.getCollID());
			infIDrangeCollMap.put((long)(collDet.getNWIIdGenStart()/100000),collDet.getCollID());
		}
	}
	public static void removeCollDetails(Long collID)
	{
		// Returns early for an unknown ID, so no migration entry is deleted for it.
		if(!collDetMap.containsKey(collID))
			return;
		synchronized(collDetMap)
		{
			CollectorDetails collDet = (CollectorDetails)collDetMap.remove(collID);
			// Keys are recomputed from the stored instance, so its range starts must not change
			// between add and remove, or the old index entries stay behind.
			rIDCollMap.remove(collDet.getRouterStart()/10000L);
			infIDrangeCollMap.remove(collDet.getIdGenStart()/5000000L);
			infIDrangeCollMap.remove(collDet.getNWIIdGenStart()/100000L);
			// Also clears this collector's startup-migration record, keyed by the ID as a string.
			StartUpMigrationStatusHandler.getInstance().deleteEntry(String.valueOf(collID));
		}
	}
	public static Long getCollIDforRouter(long rid)
	{
		return (Long)rIDCollMap.get(rid/10000L);
	}
	/**
	 * Tries the coarse idgen bucket first, then the finer nwi bucket, and returns null if neither
	 * matches. Example: 15000123 checks key 3, then key 150.
	 */
	public static Long getCollIDforInt(long infID)
	{
		Long collID = (Long)infIDrangeCollMap.get(infID/5000000L);
		if(collID !=null)
			return collID;
		return (Long)infIDrangeCollMap.get(infID/100000L);
	}

	public static boolean getIntefaceCnt()
	{
		return allintfmap ;
	}

	public static boolean getDPICnt()
	{
		return alldpimap ;
	}

	/**
	 * Returns the live map itself, so callers see later additions and removals.
	 */
	public static LinkedHashMap getAllCollDetails()
	{
		return collDetMap;
	}
	/**
	 * Returns null rather than an empty array when no collector is registered, so callers must
	 * check for null.
	 */
	public static CollectorDetails[] getCollDetailsList()
	{
		Object[] values = collDetMap.values().toArray();
		if(values == null || values.length == 0)
			return null;
		CollectorDetails colldetlist[] = new CollectorDetails[values.length];
		System.arraycopy(values,0,colldetlist,0,values.length);
		return colldetlist;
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
		return this.isHttp;
	}
	
	public void setCollectorIP(String collIP)
	{
		collectorIP = collIP;
	}
	
	public String getCollectorIP()
	{
		return collectorIP;
	}
	
	public void setCollectorName(String collName)
	{
		collectorName = collName;
	}
	
	public String getCollectorName()
	{
		return collectorName;
	}
	
	
	public void setWebPort(long webPort)
	{
		this.webPort = webPort;
	}
	
	public long getWebPort()
	{
		return webPort;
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
		hasProxy = hsPxy;
	}
	
	public boolean hasProxy()
	{
		return hasProxy;
	}
	
	public void setRouterStart(long router_start)
	{
		this.router_start = router_start;	
	}
	
	public long getRouterStart()
	{
		return router_start;
	}
	
	
	public void setRouterEnd(long router_end)
	{
		this.router_end = router_end;	
	}
	
	public long getRouterEnd()
	{
		return router_end;
	}
	
	
	public void setIdGenStart(long idgen_start)
	{
		this.idgen_start = idgen_start;
	}
	
	public long getIdGenStart()
	{
		return idgen_start;
	}
	
	public void setIdGenEnd(long idgen_end)
	{
		this.idgen_end = idgen_end;
	}
	
	public long getIdGenEnd()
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

	public void setNWIIdGenStart(long nwi_idgen_start)
	{
		this.nwi_idgen_start = nwi_idgen_start;
	}
	
	public long getNWIIdGenStart()
	{
		return nwi_idgen_start;
	}
	
	public void setNWIIdGenEnd(long nwi_idgen_end)
	{
		this.nwi_idgen_end = nwi_idgen_end;
	}
	
	public long getNWIIdGenEnd()
	{
		return nwi_idgen_end;
	}

	public String getServerURL()
	{
		return (isHttp ? "http://" : "https://") + collectorIP +":"+ webPort;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String api) {
		this.apiKey = api;
	}
    
    public CollectorDetails setInternalColl(boolean internalColl) {
		this.internalColl = internalColl;
		return this;
	}
    
    public boolean isInternalColl() {
		return internalColl;
	}
	public long getLastCommunicationTime() {
		return lastCommunicationTime;
	}
	
	public void setLastCommunicationTime(long lastCommunicationTime) {
		this.lastCommunicationTime = lastCommunicationTime;
	}
	/**
	 * Stores the value upper-cased; a null argument throws NullPointerException.
	 */
	public void setCentralDBType(String centralDBType)
	{
		this.centralDBType =centralDBType.toUpperCase();
	}
	public String getCentralDBType()
	{
		return centralDBType;
	}
	
	public long getBuildNumber() {
		return buildNumber;
	}

	public CollectorDetails setBuildNumber(long buildNumber) {
		this.buildNumber = buildNumber;
		return this;
	}
	/**
	 * Debug dump that leaves out the username, password and API key.
	 */
	public String toString(){
		return new StringBuilder()
		.append("\n collector Id = ").append(collID)
		.append("\n Collector Name =  ").append(collectorName)
		.append("\n Router Start ID = ").append(router_start)
		.append("\n Router End ID = ").append(router_end)
		.append("\n Idgen Start ID = ").append(idgen_start)
		.append("\n Idgen End ID = ").append(idgen_end)
        .append("\n Primary Server detail =").append(isHttp ? " http" : " https").append("//")
        .append(collectorIP).append(":").append(webPort)
        .append("\n is Internal Collector = ").append(internalColl)
        .append("\n Central DB Type = ").append(centralDBType)
        .toString();
	}
}
