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

/**
 * Process-wide settings and shared state, kept in public static fields that any class may read or
 * change.
 */
public class NFAEEConstants
{

	//Maximum collector id that can be supported.
    public static int maxCollectorId = 1;
	//The maximum router id that can be supported.
	public static int routerMaxID = 50000 ;
	//Max number of reportingID's that can be generated per collector.
	public static int idGenMaxID = 5000000;
	//Max long reportingID's that can be generated per collector.
	public static long longIDGenPerColl = 1000000000;
	//Max ipAddressGroupId that can be generated.
	public static int ipGrpMAXID = 2500001;

    /**
     * workingMode holds one of these three modes, and is -1 until one is assigned.
     */
    protected static final int STANDALONE = 0;
    public static final int REPORTING_SERVER = 1;
    public static final int COLLECTOR_SERVER = 2;
    public static int workingMode = -1;

    /**
     * Single get and put calls are guarded by the wrapper, but iterating needs a lock on the map
     * itself.
     */
    public static SortedMap confFileCache = Collections.synchronizedSortedMap(new TreeMap());
    public static int confCache_Count = 30;
    public static ConcurrentHashMap oneMinuteHash = new ConcurrentHashMap();

    public static CollectorDetails collDetails = null;

    //The failover status
    public static final int NON_FAILOVER = 0;
    /**
     * Failover states, where 0 means no failover.
     */
    public static final int PRIMARY_SERVER = 1;
    public static final int SECONDARY_SERVER = 2;

    public static int buildNumber = -1;

    //to check version compatabilty between the collector and collecting server
    public static final int COMPATIBLE = 0;
    public static final int NEEDS_PATCH = 1;
    public static final int HIGHER_VERSION = 2;
    public static final int INVALID_COLLECTOR = 3;

		/**
		 * server.home is read once, when this class loads. If the property is unset, these paths
		 * begin with the text "null".
		 */
		public static final String TEMP_DIRECTORY = System.getProperty("server.home")+File.separator+"nfaee";  //No i18n
		public static final String RUN_TIME_CONF = TEMP_DIRECTORY+File.separator+"runtimeconf";  //No i18n
		public static final String UNLOADED_FILE_CONF = TEMP_DIRECTORY+File.separator+"unloadedfiles";  //No i18n
		public static final String SERVER_CONF_DIR = System.getProperty("server.home") +File.separator+"conf"+File.separator; //No i18n
		public static final String CONF_DIRECTORY = TEMP_DIRECTORY+File.separator+"collectorConf";  //No i18n
	//Licence file
		public static final String LICENCE_FILE = System.getProperty("server.home")+File.separator+"lib"+File.separator+"AdventNetLicense.xml"; //No i18n
		public static final String COLL_LICENSE_FILE = TEMP_DIRECTORY+File.separator+"Coll_AdventNetLicense.xml";  //No i18n
		public static final String COLLECTOR_FILE = SERVER_CONF_DIR+"NFAEE"+File.separator+"CollectorInfo.txt";  //No i18n
		public static final String COLLECTOR_PROPERTIES = SERVER_CONF_DIR+"NFAEE"+File.separator+"Collector.properties";  //No i18n


    public static String serverIP = "localhost"; //No i18n
    public static int httpsPort = 443;
    public static String hotStandIP = null;
    public static int hotStandHttpsPort = 443;
    public static boolean isHttp = false;
    public static String latestPPM = null ;
    public static String revertedPPM = null ;
    public static String servicePackVersion = null ;
    public static Set inCompatibleCollectors = Collections.synchronizedSet(new HashSet());
    public static Set downCollectors = Collections.synchronizedSet(new HashSet());

    /**
     * One minute in milliseconds: 1 * 60 * 1000 = 60000.
     */
    public static long runTimeConfFetchInterval = 1 * 60 * 1000;
    public static long probeTimerInterval = 60*1000;

    /**
     * CriticalDataSender.sendInfo clears this on any exception and sends nothing while it is
     * false.
     */
    public static boolean connected = false;
    public static boolean isCompatible = true;

    public static Object connectedtoCS = new Object();


    //Data Uploading constants
	public static final String LOAD_TERMINATOR = "\t";
	public static final String LINE_TERMINATOR = "\n";
 	/**
 	 * The same tab and newline as above, written as hex literals for MSSQL loading.
 	 */
 	public static final String LOAD_TERMINATOR_MSSQL = "0x09";
    public static final String LINE_TERMINATOR_MSSQL = "0x0A";

    //shared SimpleDateFormat for getDateFormatString
    private static SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmssZ");
    /**
     * SimpleDateFormat keeps mutable state, so the shared df is used only under its own lock. The
     * output is two digits each for year, month, day, hour, minute and second, then the zone
     * offset, such as +0530.
     */
    public static String getDateFormatString(Timestamp t) {
        synchronized (df) {
            return df.format(t);
        }
    }


	public static String proxyPassword = null ;
	public static String proxyUserName = null ;

	public static HashSet bussList = null; //to hold the list of Business Table Ids

	public static HashSet operImpliedRole = null;

	public static HashSet guestImpliedRole = null;

	public static String csTZone = null;

	//For data loading thread pool.
	public static ScheduledThreadPoolExecutor dataLoader = null;

	public static int dataLoadingThreads = 2 ;

	//Flag for if there are zips that needs to be created and transferred
	public static boolean hasZips = false ; //for collectors

	public static Hashtable collector_Zips = new Hashtable(); // for transferring collectorID Vs Zips in the Collectors

	//Extracted directory that holds the extracted files to be uploaded to the Collecting server.
	public static final String EXTRACTED = CONF_DIRECTORY+File.separator+"extracted" ;

	public static ConcurrentHashMap<String , Double> collFlowRate = new ConcurrentHashMap<String , Double>(); //Recieves the flows per collector. For Health monitoring

	public static ConcurrentHashMap<String , Integer> collInfCount = new ConcurrentHashMap<String ,Integer>(); //The vs interface count. Recieves the total interface count of interfaces per collector

	public static ConcurrentHashMap<String , Integer> collIPSLACount = new ConcurrentHashMap<String ,Integer>(); //The vs ipsla count. Recieves the total ip sla count of interfaces per collector
	
	public static ConcurrentHashMap<String , Integer> collNCMDeviceCount = new ConcurrentHashMap<String ,Integer>(); //The vs ncm device count. Recieves the total ncm device count of interfaces per collector

	public static ConcurrentHashMap<String , Integer> collNBAIntfCount = new ConcurrentHashMap<String ,Integer>(); //The vs nba device count. Recieves the total nba device count of interfaces per collector
	
	public static ConcurrentHashMap<String , Integer> collWlcApCount = new ConcurrentHashMap<String , Integer>(); //The vs wlc ap count.
	
	public static ConcurrentHashMap<String , HashSet> collVsnewRIP = new ConcurrentHashMap<String , HashSet>(); //The vs newly found routerIP. Recieves all newly found routerIP's per collector for Health Monitoring.

	public static ConcurrentHashMap<String , HashMap> collVsTimeMap = new ConcurrentHashMap<String ,HashMap>(); //The vs TimeMap. Recieves the timemap of interfaces per collector

	public static ConcurrentHashMap<String , TreeMap> collVsDevMap = new ConcurrentHashMap<String ,TreeMap>(); //The vs DeviceMap. Recieves the Devicemap of interfaces per collector

	public static boolean sendCSReqThroughProxy = false ;

	public static long deltaTime = 0L ;

	/**
	 * Two minutes in milliseconds: 2 * 60 * 1000 = 120000. deltaTime starts at 0.
	 */
	public static long deltaLimit = 2*60*1000 ; //2min

	/**
	 * final fixes only the reference; entries are added and replaced at run time.
	 */
	public static final ConcurrentHashMap<Integer , Integer> COLL_INFSTAT = new ConcurrentHashMap<Integer , Integer>();//for holding the collector id vs interface count info

	/**
	 * Same as above: the reference is fixed while the contents change.
	 */
	public static final ConcurrentHashMap<Integer , Long> COLL_ROUTER_PKTCNT = new ConcurrentHashMap<Integer , Long>() ;//for holding the collector id vs packets per second values.

	//For maintainng the collector Packet count ID's
	public static long dataSrcID = -1 ;

	public static HashMap<Long , String> skippedWidgetDataSrcList = new HashMap<Long , String>() ;    

	public static final HashSet<String> INTERNAL_COLL_RIDS = new HashSet<String>()  ;//for holding all the internal collector ROUTER_ID's 

	/**
	 * Holds a string, not a number, and is "-1" until a key is stored.
	 */
	public static String centralInstallationKey = "-1" ;
	
	public static final String INSTALLATION_KEY_STR = "CENTRAL_INSTALLATION_KEY" ; 

}
