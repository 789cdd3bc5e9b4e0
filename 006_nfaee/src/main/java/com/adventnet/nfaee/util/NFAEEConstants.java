/*
 * Holds process-wide settings and shared state as public static fields: ID range limits, server
 * working mode, failover and compatibility codes, file paths under the server.home directory,
 * central server connection details, and concurrent maps of per-collector counts. Many fields are
 * non-final, so any class can reassign them at run time, while the final path strings are fixed
 * once when the class loads. Its one method formats timestamps through a single shared formatter
 * under that formatter's lock.
 */
package com.adventnet.nfaee.util;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class NFAEEConstants {

    /**
     * Stores the max possible collector ids for this model
     */
    public static int maxCollectorId=1;

    /**
     * Stores the maximum ID for a router with this collector id
     */
    public static int routerMaxID=50000;

    /**
     * Stores the maximum ID for Interface with this collector id
     */
    public static int idGenMaxID=5000000;

    /**
     * Stores the maximum ID for Interface based nflow flow entities
     */
    public static int nwiIdGenMaxID=500000000;

    /**
     * Same values as the defaults of idGenMaxID and nwiIdGenMaxID; being final, these keep the
     * numbers even after those mutable limits are reassigned.
     */
    public static final int FIVE_MILLION=5000000;
    public static final int FIVE_HUNDRED_MILLION=500000000;

    /**
     * Stores the maximum ID for Interface based longids for particular collector
     */
    public static long longIDGenPerColl=1000000000l;

    /**
     * Default limit for IP group IDs, 2500001.
     */
    public static int ipGrpMAXID=2500001;

    /**
     * Possible values of workingMode; workingMode starts at -1, which matches none of them until
     * it is assigned.
     */
    public static final int STANDALONE=0;

    public static final int REPORTING_SERVER=1;

    public static final int COLLECTOR_SERVER=2;

    public static int workingMode=-1;

    /**
     * A TreeMap wrapped for synchronized single calls; iterating over it still requires holding
     * the map's own lock, as the Collections wrapper demands.
     */
    public static java.util.SortedMap confFileCache= java.util.Collections.synchronizedSortedMap(new java.util.TreeMap());;

    public static int confCache_Count=30;

    public static java.util.concurrent.ConcurrentHashMap oneMinuteHash=new java.util.concurrent.ConcurrentHashMap();

    public static CollectorDetails collDetails= null;

    /**
     * Codes for the failover role of a server: 0 for none, 1 for primary, 2 for secondary.
     */
    public static final int NON_FAILOVER=0;
    public static final int PRIMARY_SERVER=1;
    public static final int SECONDARY_SERVER=2;

    /**
     * Stays -1 until assigned.
     */
    public static int buildNumber = -1;

    /**
     * Outcome codes from 0 to 3 for comparing a collector's version with this server.
     */
    public static final int COMPATIBLE =0;
    public static final int NEEDS_PATCH =1;
    public static final int HIGHER_VERSION =2;
    public static final int INVALID_COLLECTOR =3;


    /**
     * Built from the server.home system property when the class loads; if that property is unset,
     * string concatenation puts the text "null" at the start of each derived path.
     */
    public static final String TEMP_DIRECTORY = System.getProperty("server.home")+File.separator+"NFAFiles"+File.separator+"nfaee";
    public static final String RUN_TIME_CONF = TEMP_DIRECTORY+File.separator+"runtimeconf";
    public static final String UNLOADED_FILE_CONF = TEMP_DIRECTORY+File.separator+"unloadedfiles";
    /**
     * Ends with a separator, so names appended to it, as in COLLECTOR_FILE and
     * COLLECTOR_PROPERTIES, need none of their own.
     */
    public static final String SERVER_CONF_DIR = System.getProperty("server.home")+File.separator+"conf"+File.separator;
    public static final String CONF_DIRECTORY =  TEMP_DIRECTORY+File.separator+"collectorConf";// NO I18N
    public static final String LICENCE_FILE = System.getProperty("server.home") + File.separator + "lib" + File.separator + "AdventNetLicense.xml";
    public static final String COLL_LICENSE_FILE = TEMP_DIRECTORY + File.separator + "Coll_AdventNetLicense.xml";
    public static final String COLLECTOR_FILE = SERVER_CONF_DIR + "NFAEE" + File.separator + "CollectorInfo.txt";
    public static final String COLLECTOR_PROPERTIES = SERVER_CONF_DIR + "NFAEE" + File.separator + "Collector.properties";
    /**
     * Central server address and HTTPS ports, defaulting to localhost and 443; hotStandIP has no
     * default.
     */
    public static String serverIP = "localhost";
    public static int  httpsPort=443;
    public static String hotStandIP=null;
    public static int hotStandHttpsPort = 443;
    public static boolean isHttp = false;
    public static String latestPPM = null;
    public static String revertedPPM = null;
    public static String servicePackVersion = null;

    /**
     * Synchronized sets; concurrent adds and removes are safe one at a time, but iteration needs
     * the set's own lock.
     */
    public static java.util.Set inCompatibleCollectors=java.util.Collections.synchronizedSet(new java.util.HashSet());

   public static java.util.Set downCollectors=java.util.Collections.synchronizedSet(new java.util.HashSet());

   /**
    * Both intervals default to 60*1000 = 60000.
    */
   public static long runTimeConfFetchInterval =60*1000;

   public static long probeTimerInterval =60*1000;

   public static boolean connected=false;
   public static boolean isCompatible=true;
   public static Object connectedtoCS=new Object();

   /**
    * Field and line separators as literal characters; the MSSQL variants hold the same tab and
    * newline written as hex text.
    */
   public static final String LOAD_TERMINATOR="\t";
   public static final String LINE_TERMINATOR="\n";
   public static final String LOAD_TERMINATOR_MSSQL="0x09";
   public static final String LINE_TERMINATOR_MSSQL="0x0A";

    /**
     * SimpleDateFormat keeps internal state between calls, so every use goes through the
     * synchronized block in getDateFormatString. The pattern gives two-digit year, month, day,
     * hour, minute and second, then a numeric zone offset such as +0530.
     */
    private static java.text.SimpleDateFormat df= new java.text.SimpleDateFormat("yyMMddHHmmssZ");;

    public static String getDateFormatString(java.sql.Timestamp t)
    {
        synchronized (df)
        {
            return df.format(t);
        }
    }
    
    public static String proxyPassword = null;
    public static String proxyUserName = null;

   public static java.util.HashSet bussList=null;
   public static String csTZone=null;

   /**
    * Starts null and has to be created elsewhere before it is used; dataLoadingThreads defaults to
    * 2.
    */
   public static ScheduledThreadPoolExecutor dataLoader=null;
   public static int  dataLoadingThreads=2;

   public static boolean hasZips = false;
   public static java.util.Hashtable collector_Zips = new java.util.Hashtable();
   public static final String EXTRACTED = CONF_DIRECTORY + File.separator + "extracted";

   /**
    * Concurrent per-collector statistics, each keyed by a collector string.
    */
   public static java.util.concurrent.ConcurrentHashMap<String,Double> collFlowRate= new java.util.concurrent.ConcurrentHashMap<String,Double>();
   public static java.util.concurrent.ConcurrentHashMap<String,Integer> collInfCount= new java.util.concurrent.ConcurrentHashMap<String,Integer>();
   public static java.util.concurrent.ConcurrentHashMap<String,Integer> collIPSLACount= new java.util.concurrent.ConcurrentHashMap<String,Integer>();
   public static java.util.concurrent.ConcurrentHashMap<String,Integer> collNCMDeviceCount= new java.util.concurrent.ConcurrentHashMap<String,Integer>();
   public static java.util.concurrent.ConcurrentHashMap<String,Integer> collIPAMIPsCount= new java.util.concurrent.ConcurrentHashMap<String,Integer>();
   public static java.util.concurrent.ConcurrentHashMap<String,Integer> collSPMPortsCount= new java.util.concurrent.ConcurrentHashMap<String,Integer>();
   public static java.util.concurrent.ConcurrentHashMap<String,Integer> collDPICount= new java.util.concurrent.ConcurrentHashMap<String,Integer>();
   public static java.util.concurrent.ConcurrentHashMap<String,Integer> collNBAIntfCount = new java.util.concurrent.ConcurrentHashMap<String,Integer>(); //The vs nba device count. Recieves the total nba device count of interfaces per collector
   public static java.util.concurrent.ConcurrentHashMap<String,java.util.HashSet> collVsnewRIP= new java.util.concurrent.ConcurrentHashMap<String,java.util.HashSet>();
   public static java.util.concurrent.ConcurrentHashMap<String,java.util.HashMap> collVsTimeMap= new java.util.concurrent.ConcurrentHashMap<String,java.util.HashMap>();
   public static java.util.concurrent.ConcurrentHashMap<String,java.util.TreeMap> collVsDevMap= new java.util.concurrent.ConcurrentHashMap<String,java.util.TreeMap>();
   public static boolean sendCSReqThroughProxy = false;
   public static long deltaTime = 0;
   /**
    * 120000, twice the default runTimeConfFetchInterval.
    */
   public static long deltaLimit = 120000;
   
   /**
    * The reference is final but the map's contents can change.
    */
   public static final java.util.concurrent.ConcurrentHashMap<Integer,Integer> COLL_INFSTAT = new java.util.concurrent.ConcurrentHashMap<Integer,Integer>();
   
   //To populate and get current data source id
   public static long dataSrcID = -1;
   //To lock and unlock skipping widget data load
   public static HashMap<Long,String> skippedWidgetDataSrcList = new HashMap<Long,String>();
   
   /**
    * The set itself cannot be replaced, but any code can add to it or remove from it.
    */
   public static final java.util.HashSet<String> INTERNAL_COLL_RIDS = new java.util.HashSet<String>();
   
   /**
    * Starts as the string "-1"; INSTALLATION_KEY_STR below holds the key name as text.
    */
   public static String centralInstallationKey="-1";
   
   public static final String INSTALLATION_KEY_STR = "CENTRAL_INSTALLATION_KEY";
    
}
