/*
 * Holds process-wide state and fixed values shared across the program: ID ceilings, working-mode
 * and compatibility codes, file paths built from the server.home system property, per-collector
 * bookkeeping sets and maps, and a date formatter guarded by a lock. Most fields are public,
 * static and non-final, so any class can reassign them, while the final ones are computed once at
 * class load.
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
	public static long maxCollectorId = 1;
	public static long routerMaxID = 50000L;
	public static long idGenMaxID = 5000000L;
	public static long nwiIdGenMaxID = 500000000L;
	/**
	 * These two constants equal the starting values of idGenMaxID and nwiIdGenMaxID, which stay
	 * assignable, so the constants keep the original figures after those fields change.
	 */
	public static final long FIVE_MILLION = 5000000L;
	public static final long FIVE_HUNDRED_MILLION = 500000000L;
	public static long longIDGenPerColl = 1000000000L;
	public static long ipGrpMAXID = 2500001L;
	/**
	 * workingMode starts at -1, a value none of these three mode constants uses, so it matches no
	 * mode until something assigns it.
	 */
	public static final long STANDALONE = 0;
	public static final long REPORTING_SERVER = 1;
	public static final long COLLECTOR_SERVER = 2;
	public static long workingMode = -1;
	/**
	 * A synchronized sorted map keeps keys in natural order; iterating it still requires holding
	 * the map's own lock.
	 */
	public static SortedMap confFileCache = Collections.synchronizedSortedMap(new TreeMap());
	public static long confCache_Count = 30;
    public static ConcurrentHashMap oneMinuteHash = new ConcurrentHashMap();
	public static CollectorDetails collDetails = null;
	public static long buildNumber = -1;
	public static long buildStatus = -1;
	public static final long COMPATIBLE = 0;
	public static final long NEEDS_PATCH = 1;
	public static final long HIGHER_VERSION = 2;
	public static final long INVALID_COLLECTOR = 3;
	/**
	 * Built once at class load; if server.home is unset, getProperty returns null and
	 * concatenation yields a path beginning with the text "null", such as null/NFAFiles/nfaee with
	 * a slash separator.
	 */
	public static final String TEMP_DIRECTORY = System.getProperty("server.home")+File.separator+"NFAFiles"+File.separator+"nfaee";
	/**
	 * Declaration order matters: TEMP_DIRECTORY is assigned above, so this reads its value; if the
	 * order were reversed, the qualified reference would read null.
	 */
	public static final String RUN_TIME_CONF = NFAEEConstants.TEMP_DIRECTORY+File.separator+"runtimeconf";
	public static final String UNLOADED_FILE_CONF = NFAEEConstants.TEMP_DIRECTORY+File.separator+"unloadedfiles";
	/**
	 * SERVER_CONF_DIR already ends with a separator, so COLLECTOR_FILE and COLLECTOR_PROPERTIES
	 * append "NFAEE" directly.
	 */
	public static final String SERVER_CONF_DIR = System.getProperty("server.home")+File.separator+"conf"+File.separator;
	public static final String CONF_DIRECTORY = NFAEEConstants.TEMP_DIRECTORY+File.separator+"collectorConf";
	public static final String LICENCE_FILE = System.getProperty("server.home")+File.separator+"lib"+File.separator+"AdventNetLicense.xml";
	public static final String COLL_LICENSE_FILE = NFAEEConstants.TEMP_DIRECTORY+File.separator+"Coll_AdventNetLicense.xml";
	public static final String COLLECTOR_FILE = NFAEEConstants.SERVER_CONF_DIR+"NFAEE"+File.separator+"CollectorInfo.txt";
	public static final String COLLECTOR_PROPERTIES = NFAEEConstants.SERVER_CONF_DIR+"NFAEE"+File.separator+"Collector.properties";
	public static String serverIP = "localhost";
        public static long httpsPort = 443;
	public static boolean isHttp = false;
	public static String latestPPM = null;
	public static String revertedPPM = null;

	public static String servicePackVersion = null;

	/**
	 * Synchronized sets keep each entry at most once; iterating one requires holding the set's
	 * lock.
	 */
	public static Set inValidCollectors = Collections.synchronizedSet(new HashSet());
	public static Set inCompatibleCollectors = Collections.synchronizedSet(new HashSet());
	public static Set downCollectors = Collections.synchronizedSet(new HashSet());

	public static long runTimeConfFetchInterval = 60000;
	public static long probeTimerInterval = 60000;

	public static boolean connected = false;
	public static boolean isCompatible = true;

	/**
	 * A bare Object carries no data; only its identity is usable.
	 */
	public static Object connectedtoCS = new Object();
	public static final String LOAD_TERMINATOR = "\t";
	public static final String LINE_TERMINATOR = "\n";
	/**
	 * Hex-literal text for the same tab (0x09) and newline (0x0A) characters as the two
	 * terminators above.
	 */
	public static final String LOAD_TERMINATOR_MSSQL = "0x09";
	public static final String LINE_TERMINATOR_MSSQL = "0x0A";
	/**
	 * SimpleDateFormat keeps mutable internal state, so every use goes through
	 * getDateFormatString, which locks it; the Z pattern letter appends an offset such as +0000.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmssZ");		// No Internationalization


	/**
	 * Timestamp is a Date subclass, so format accepts it; the pattern stops at seconds, so
	 * fractional seconds are dropped.
	 */
	public static String getDateFormatString(Timestamp t)
	{
		synchronized (df)
		{
			return df.format(t);
		}
	}

	public static String proxyPassword = null;
	public static String proxyUserName = null;
	public static HashSet bussList = null;
	public static String csTZone = null;
	public static ScheduledThreadPoolExecutor dataLoader = null;
	public static long dataLoadingThreads = 2L;
	public static boolean hasZips = false;
	public static Hashtable collector_Zips = new Hashtable();
	public static final String EXTRACTED = NFAEEConstants.CONF_DIRECTORY+File.separator+"extracted";

	/**
	 * ConcurrentHashMap rejects null keys and values, so a missing collector reads back as null
	 * from get.
	 */
	public static ConcurrentHashMap<String,Double> collFlowRate = new ConcurrentHashMap<String,Double>();
    public static ConcurrentHashMap<String,Long> collInfCount = new ConcurrentHashMap<String,Long>();
    public static ConcurrentHashMap<String,Long> collIPSLACount = new ConcurrentHashMap<String,Long>();
    public static ConcurrentHashMap<String,Long> collNCMDeviceCount = new ConcurrentHashMap<String,Long>();
    public static ConcurrentHashMap<String,Long> collIPAMIPsCount = new ConcurrentHashMap<String,Long>();
    public static ConcurrentHashMap<String,Long> collSPMPortsCount = new ConcurrentHashMap<String,Long>();
	public static ConcurrentHashMap<String,Long> collDPICount = new ConcurrentHashMap<String,Long>();
	public static ConcurrentHashMap<String,HashSet> collVsnewRIP = new ConcurrentHashMap<String,HashSet>();
	public static ConcurrentHashMap<String,HashMap> collVsTimeMap = new ConcurrentHashMap<String,HashMap>();
	public static ConcurrentHashMap<String,TreeMap> collVsDevMap = new ConcurrentHashMap<String,TreeMap>();

	public static boolean sendCSReqThroughProxy = false;
	public static long deltaTime = 0;
	public static long deltaLimit = 120000L;
    public static final ConcurrentHashMap<Long, Long> COLL_INFSTAT = new ConcurrentHashMap<Long, Long>();
    public static long dataSrcID = -1;

    public static HashMap<Long, String> skippedWidgetDataSrcList = new HashMap<Long, String>();

	public static final HashSet<String> INTERNAL_COLL_RIDS = new HashSet<String>();
	/**
	 * Kept as the string "-1", not a number.
	 */
	public static String centralInstallationKey = "-1";
	public static final String INSTALLATION_KEY_STR = "CENTRAL_INSTALLATION_KEY";
	public static final String COLL_COMM_LOST = "0";
}
