/*
 * Holds the program's shared settings as public static fields: id range sizes per collector, the
 * working and failover mode codes, file paths, the server connection details, collector statistics
 * maps, and one date formatter guarded by a lock. Most fields are not final, so any class can
 * overwrite them at run time and every reader sees the latest value. The path constants are built
 * once, when the class loads, from the "server.home" system property, so that property must be set
 * before first use or the paths begin with "null".
 */
package com.adventnet.nfaee.util;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class NFAEEConstants
{
  public static int maxCollectorId = 1;
  
  public static int routerMaxID = 50000;
  /**
   * Equals the bucket width CollectorDetails uses to map interface ids to collectors: id
   * 12,345,678 / 5,000,000 gives bucket 2.
   */
  public static int idGenMaxID = 5000000; //Interface idgen ids per collector.
  
  public static int nwiIdGenMaxID = 50000000; //For NWI IDIP Flow Stats.
  /**
   * Typed long because per-collector offsets pass the int range: 3 × 1,000,000,000 =
   * 3,000,000,000, above Integer.MAX_VALUE (2,147,483,647).
   */
  public static long longIDGenPerColl = 1000000000L; //Interface idgen long ids per collector.
  public static int ipGrpMAXID = 2500001;
  
  //NFAEE Modes
  public static final int STANDALONE = 0;
  public static final int REPORTING_SERVER = 1;
  public static final int COLLECTOR_SERVER = 2;
  /**
   * Starts at -1, which matches none of the three mode codes above until it is assigned.
   */
  public static int workingMode = -1;
  
  /**
   * Wrapped so single calls are locked; iterating over it still needs a synchronized block on the
   * map itself.
   */
  public static SortedMap confFileCache = Collections.synchronizedSortedMap(new TreeMap());
  public static int confCache_Count = 30;
  public static ConcurrentHashMap oneMinuteHash = new ConcurrentHashMap();
  /**
   * Null until some caller assigns it; readers must handle null before that.
   */
  public static CollectorDetails collDetails = null;

  public static int buildNumber = -1; 
  
  // Failover related
  public static final int NON_FAILOVER = 0;
  public static final int PRIMARY_SERVER = 1;
  public static final int SECONDARY_SERVER = 2;
  
  public static final int COMPATIBLE = 0;
  public static final int NEEDS_PATCH = 1;
  public static final int HIGHER_VERSION = 2;
  public static final int INVALID_COLLECTOR = 3;
  
  /**
   * Base folder for the paths below that are built from it, such as the runtime, unloaded-file,
   * collector-config and collector-license paths.
   */
  public static final String TEMP_DIRECTORY = System.getProperty("server.home")+File.separator+"nfaee";
  public static final String RUN_TIME_CONF= NFAEEConstants.TEMP_DIRECTORY+File.separator+"runtimeconf";
  public static final String UNLOADED_FILE_CONF= NFAEEConstants.TEMP_DIRECTORY+File.separator+"unloadedfiles";
  public static final String SERVER_CONF_DIR = System.getProperty("server.home")+File.separator+"conf"+File.separator;
  public static final String CONF_DIRECTORY  = NFAEEConstants.TEMP_DIRECTORY+File.separator+"collectorConf";
  public static final String LICENCE_FILE    = System.getProperty("server.home")+File.separator+"lib"+File.separator+"AdventNetLicense.xml";
  public static final String COLL_LICENSE_FILE    = NFAEEConstants.TEMP_DIRECTORY+File.separator+"Coll_AdventNetLicense.xml";
  public static final String COLLECTOR_FILE = SERVER_CONF_DIR+"NFAEE"+File.separator+"CollectorInfo.txt";
  public static final String COLLECTOR_PROPERTIES = SERVER_CONF_DIR+"NFAEE"+File.separator+"Collector.properties";
  
  // To store the Primary server and Hotstandby server IPS.
  public static String serverIP   = "localhost";
  public static int httpsPort = 443;
  public static String hotStandIP   = null;
  public static int hotStandHttpsPort = 443;
  /**
   * False means the https scheme, with httpsPort as the port, in the same way as
   * CollectorDetails.getServerURL.
   */
  public static boolean isHttp = false;
  
  // PPM related
  
  public static String latestPPM = null;
  public static String revertedPPM = null;
  public static String servicePackVersion = null;
  
  // Set of colllectors that are not compatible.
  public static Set inCompatibleCollectors = Collections.synchronizedSet(new HashSet());
  public static Set downCollectors = Collections.synchronizedSet(new HashSet());
  
  /**
   * 60 × 1000 = 60,000 ms, one minute.
   */
  public static long runTimeConfFetchInterval = 60*1000;
  public static long probeTimerInterval = 60*1000;
  
  public static boolean connected = false;
  public static boolean isCompatible = true;
  /**
   * Holds no state of its own; its worth is its identity, as a shared lock or monitor.
   */
  public static Object connectedtoCS = new Object();
  
 
  //Constants used while formatting the loading the stats to DataBase
  public static final String LOAD_TERMINATOR       = "\t";
  public static final String LINE_TERMINATOR       = "\n";

  /**
   * Same tab and newline terminators as above, written in hex for the MSSQL load format.
   */
  public static final String LOAD_TERMINATOR_MSSQL = "0x09";
  public static final String LINE_TERMINATOR_MSSQL = "0x0A";
  
  /**
   * The pattern gives a two-digit year, then month, day, hour, minute and second, then the zone
   * offset.
   */
  private static SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmssZ");

	public static String getDateFormatString(Timestamp t)
	{
		// SimpleDateFormat keeps mutable state while formatting, so calls share one instance under
		// this lock.
		synchronized (df)
		{
			return df.format(t);
		}
	}
 
 /**
  * Null until assigned; callers must set it before adding ids.
  */
 public static HashSet bussList = null; //Business ids, held as strings.
 
  public static String csTZone = null;
  
  public static String proxyPassword=null;
  public static String proxyUserName=null;
  
  public static ScheduledThreadPoolExecutor dataLoader = null;
  
  public static int dataLoadingThreads = 2; //No I18N
  
  public static boolean hasZips = false;
  public static Hashtable collector_Zips = new Hashtable();
  
  public static final String EXTRACTED	= CONF_DIRECTORY+File.separator+"extracted";
  
  //NFAEE Collector stats related constants
  public static java.util.concurrent.ConcurrentHashMap<String, Double> collFlowRate = new java.util.concurrent.ConcurrentHashMap();
  public static java.util.concurrent.ConcurrentHashMap<String, Integer> collInfCount = new java.util.concurrent.ConcurrentHashMap();
  public static java.util.concurrent.ConcurrentHashMap<String, Integer> collIPSLACount = new java.util.concurrent.ConcurrentHashMap();
  public static java.util.concurrent.ConcurrentHashMap<String, Integer> collNCMDeviceCount = new java.util.concurrent.ConcurrentHashMap();
  public static java.util.concurrent.ConcurrentHashMap<String, Integer> collIPAMIPsCount = new java.util.concurrent.ConcurrentHashMap();
  public static java.util.concurrent.ConcurrentHashMap<String, Integer> collSPMPortsCount = new java.util.concurrent.ConcurrentHashMap();
  public static java.util.concurrent.ConcurrentHashMap<String, HashSet> collVsnewRIP = new java.util.concurrent.ConcurrentHashMap();
  public static java.util.concurrent.ConcurrentHashMap<String, HashMap> collVsTimeMap = new java.util.concurrent.ConcurrentHashMap();
  public static java.util.concurrent.ConcurrentHashMap<String, TreeMap> collVsDevMap = new java.util.concurrent.ConcurrentHashMap();
  
  public static boolean sendCSReqThroughProxy= false;
  public static long deltaTime = 0L;
  /**
   * 2 × 60 × 1000 = 120,000 ms.
   */
  public static long deltaLimit = 2*60*1000L; //2 Minutes is the limit.
  
  /**
   * Final only fixes the map reference; its entries can still change.
   */
  public static final java.util.concurrent.ConcurrentHashMap<Integer, Integer> COLL_INFSTAT = new java.util.concurrent.ConcurrentHashMap();
  
  public static long dataSrcID = -1;
  public static HashMap<Long, String> skippedWidgetDataSrcList = new HashMap();
  
  public static final HashSet<String> INTERNAL_COLL_RIDS = new HashSet();
  
	public static String centralInstallationKey = "-1";
	public static final String INSTALLATION_KEY_STR = "CENTRAL_INSTALLATION_KEY";
	
}// End of class..
