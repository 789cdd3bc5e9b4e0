package com.adventnet.nfaee.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class CollectorDetails {

    public static int collEnabled = 0;
    public static int collDisabled = 1;
    public static int collDeleted = 2;

    private static boolean allintfmap = false;
    private static boolean alldpimap = false;
    private static LinkedHashMap collDetMap = new LinkedHashMap();
    private static HashMap rIDCollMap = new HashMap();
    private static HashMap infIDrangeCollMap = new HashMap();

    private int collID = -1;
    private String uniqID = "";
    private int router_start = -1;
    private int router_end = -1;
    private int idgen_start = -1;
    private int idgen_end = -1;
    private boolean collectorIntfCnt = false;
    private boolean collectorDPICnt = false;
    private boolean isHttp = false;
    private String collectorIP = null;
    private String collectorName = null;
    private int webPort = 443;
    private String username = null;
    private String passwd = null;
    private boolean hasProxy = false;
    private int state = CollectorDetails.collEnabled;
    private String apiKey = null;
    private int nwi_idgen_start = -1;
    private int nwi_idgen_end = -1;
    private String secCollIP = null;
    private int secWebPort = 443;
    private boolean secIshttp = false;
    private boolean internalColl = false;

    /**
     * Creates collector details with the primary server connection info.
     *
     * @param collID int
     * @param isHttp boolean
     * @param collIP String
     * @param collName String
     * @param webPort int
     */
    public CollectorDetails(int collID, boolean isHttp, String collIP, String collName, int webPort) {
        this.collID = collID;
        this.isHttp = isHttp;
        collectorIP = collIP;
        collectorName = collName;
        this.webPort = webPort;
    }

    public CollectorDetails() {
    }

    /**
     * set all collector properties.
     * @param collID int
     * @param uniqID String
     * @param nwi_idgen_start int
     * @param nwi_idgen_end int
     */
    public void setCollectorProperties(int collID, String uniqID, String collName, int state,
            int rStId, int rEdId,
            int idGStID, int idEdID,
            String uname, String passwd, boolean hasPxy, String apiKey, int nwi_idgen_start, int nwi_idgen_end) {
        this.collID = collID;
        this.uniqID = uniqID;
        this.router_start = rStId;
        this.router_end = rEdId;
        this.idgen_start = idGStID;
        this.idgen_end = idEdID;
        this.collectorName = collName;
        this.username = uname;
        this.passwd = passwd;
        this.state = state;
        this.hasProxy = hasPxy;
        this.apiKey = apiKey;
        this.nwi_idgen_start = nwi_idgen_start;
        this.nwi_idgen_end = nwi_idgen_end;
    }

    /**
     * Sets the primary server details.
     *
     * @param isHttp boolean
     * @param webPort int
     * @param serverIP String
     */
    public void setPrimaryServerDetails(boolean isHttp, int webPort, String serverIP) {
        this.isHttp = isHttp;
        this.collectorIP = serverIP;
        this.webPort = webPort;
    }

    /**
     * Failover details.
     *
     * @param isHttp boolean
     * @param webPort int
     * @param serverIP String
     */
    public void setSecondaryDetails(boolean isHttp, int webPort, String serverIP) {
        this.secCollIP = serverIP;
        this.secWebPort = webPort;
        this.secIshttp = isHttp;
    }

    /**
     * Sets the global interface count flag.
     *
     * @param flag boolean
     */
    public static void addtotalIntf(boolean flag) {
        allintfmap = flag;
    }

    /**
     * Sets the interface count flag of this collector.
     *
     * @param flag boolean
     */
    public void addcolIntf(boolean flag) {
        collectorIntfCnt = flag;
    }

    public static void addtotalDPI(boolean flag) {
        alldpimap = flag;
    }

    public void addcolDPI(boolean flag) {
        collectorDPICnt = flag;
    }

    /**
     * Gives the interface count flag of this collector.
     *
     * @return boolean
     */
    public boolean getcolIntf() {
        return collectorIntfCnt;
    }

    /**
     * Registers the collector and its router and interface id ranges.
     *
     * @param collDet CollectorDetails
     */
    public static void addCollDetails(CollectorDetails collDet) {
        synchronized (collDetMap) {
            collDetMap.put(collDet.getCollID(), collDet);

            rIDCollMap.put(collDet.getRouterStart() / 10000, collDet.getCollID());
            infIDrangeCollMap.put(collDet.getIdGenStart() / 5000000, collDet.getCollID());
            infIDrangeCollMap.put(collDet.getNWIIdGenStart() / 100000, collDet.getCollID());
        }
    }

    /**
     * Removes the collector and its id ranges.
     *
     * @param collID Integer
     */
    public static void removeCollDetails(Integer collID) {
        if (!collDetMap.containsKey(collID)) {
            return;
        }

        synchronized (collDetMap) {
            CollectorDetails collDet = (CollectorDetails) collDetMap.remove(collID);
            rIDCollMap.remove(Integer.valueOf(collDet.getRouterStart() / 10000));
            infIDrangeCollMap.remove(Integer.valueOf(collDet.getIdGenStart() / 5000000));
            infIDrangeCollMap.remove(Integer.valueOf(collDet.getNWIIdGenStart() / 100000));
        }
    }

    /**
     * Gives collector id for a router id.
     *
     * @param rid long
     * @return Integer
     */
    public static Integer getCollIDforRouter(long rid) {
        return (Integer) rIDCollMap.get((int) (rid / 10000L));
    }

    /**
     * Gives collector id for an interface Id.
     *
     * @param infID long
     * @return int Collector Id for that interface id.
     */
    public static Integer getCollIDforInt(long infID) {
        if (!infIDrangeCollMap.containsKey((int) (infID / 5000000L))) {
            return (Integer) infIDrangeCollMap.get((int) (infID / 100000L));
        }
        return (Integer) infIDrangeCollMap.get((int) (infID / 5000000L));
    }

    /**
     * Gives the global interface count flag.
     *
     * @return boolean
     */
    public static boolean getIntefaceCnt() {
        return allintfmap;
    }

    /**
     * Gives the map of all collector details.
     *
     * @return LinkedHashMap
     */
    public static LinkedHashMap getAllCollDetails() {
        return collDetMap;
    }

    /**
     * Gives all collector details as an array, or null if there are none.
     *
     * @return CollectorDetails[]
     */
    public static CollectorDetails[] getCollDetailsList() {
        Object[] values = collDetMap.values().toArray();
        if (values == null || values.length == 0) {
            return null;
        }
        CollectorDetails[] colldetlist = new CollectorDetails[values.length];
        System.arraycopy(values, 0, colldetlist, 0, values.length);
        return colldetlist;
    }

    /**
     * Gives details of the Collector.
     *
     * @param collID int
     * @return CollectorDetails
     */
    public static CollectorDetails getCollDetails(int collID) {
        return (CollectorDetails) collDetMap.get(collID);
    }

    public static CollectorDetails getCollDetails(long collID) {
        return getCollDetails((int) collID);
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return this.state;
    }

    public void setCollID(int collID) {
        this.collID = collID;
    }

    public int getCollID() {
        return this.collID;
    }

    public void setISHttp(boolean isHttp) {
        this.isHttp = isHttp;
    }

    public boolean getISHttp() {
        return this.isHttp;
    }

    public void setCollectorIP(String collIP) {
        this.collectorIP = collIP;
    }

    public String getCollectorIP() {
        return this.collectorIP;
    }

    public void setCollectorName(String collName) {
        this.collectorName = collName;
    }

    public String getCollectorName() {
        return collectorName;
    }

    public void setWebPort(int webPort) {
        this.webPort = webPort;
    }

    public int getWebPort() {
        return this.webPort;
    }

    public void setUniqueID(String uniqID) {
        this.uniqID = uniqID;
    }

    public String getUniqueID() {
        return this.uniqID;
    }

    public void setHasProxy(boolean hsPxy) {
        this.hasProxy = hsPxy;
    }

    public boolean hasProxy() {
        return this.hasProxy;
    }

    public void setRouterStart(int router_start) {
        this.router_start = router_start;
    }

    public int getRouterStart() {
        return this.router_start;
    }

    public void setRouterEnd(int router_end) {
        this.router_end = router_end;
    }

    public int getRouterEnd() {
        return this.router_end;
    }

    public void setIdGenStart(int idgen_start) {
        this.idgen_start = idgen_start;
    }

    public int getIdGenStart() {
        return this.idgen_start;
    }

    public void setIdGenEnd(int idgen_end) {
        this.idgen_end = idgen_end;
    }

    public int getIdGenEnd() {
        return this.idgen_end;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public String getUserName() {
        return this.username;
    }

    public void setPassword(String passwd) {
        this.passwd = passwd;
    }

    public String getPassword() {
        return this.passwd;
    }

    /**
     * @param nwi_idgen_start the nwi_idgen_start to set
     */
    public void setNWIIdGenStart(int nwi_idgen_start) {
        this.nwi_idgen_start = nwi_idgen_start;
    }

    /**
     * @return the nwi_idgen_start
     */
    public int getNWIIdGenStart() {
        return nwi_idgen_start;
    }

    /**
     * @param nwi_idgen_end the nwi_idgen_end to set
     */
    public void setNWIIdGenEnd(int nwi_idgen_end) {
        this.nwi_idgen_end = nwi_idgen_end;
    }

    /**
     * @return the nwi_idgen_end
     */
    public int getNWIIdGenEnd() {
        return nwi_idgen_end;
    }

    public String getServerURL() {
        return ((isHttp ? "http://" : "https://") + this.collectorIP + ":" + this.webPort);
    }

    public String getSecServerURL() {
        return ((secIshttp ? "http://" : "https://") + this.secCollIP + ":" + this.secWebPort);
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String api) {
        this.apiKey = api;
    }

    public void setInternalColl(boolean internalColl) {
        this.internalColl = internalColl;
    }

    public boolean isInternalColl() {
        return internalColl;
    }

    @Override
    public String toString() {
        return "\n collector Id = " + collID + "\n Collector Name =  " + collectorName + "\n Router Start ID = "
                + router_start + "\n Router End ID = " + router_end + "\n Idgen Start ID = " + idgen_start
                + "\n Idgen End ID = " + idgen_end + "\n Primary Server detail =" + (isHttp ? " http" : " https")
                + "//" + collectorIP + ":" + webPort + "\n is Internal Collector = " + internalColl + (secCollIP != null ? (" Secondary Server detail =" + (secIshttp ? " http" : " https") + "//" + secCollIP + ":" + secWebPort + "\n") : "");
    }
}
