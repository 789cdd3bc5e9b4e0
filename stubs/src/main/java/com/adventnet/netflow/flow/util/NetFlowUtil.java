/* Stand-in for the host product's (NetFlow Analyzer) NetFlowUtil: the runtime caches of devices, interfaces
 * and groups, loaded from the database tables (NetFlow_Router, NetFlow_Interface, BusinessView, AccessPointGroupInfo,
 * NetFlow_SSID, SSIDGroupInfo, *_CollectorMap, System_Properties), plus the licence counters the code keeps here. */
package com.adventnet.netflow.flow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class NetFlowUtil {

    /** Database type: 0 PostgreSQL (1 MSSQL, 2 other, not used here). */
    public static int dbType = 0;
    /** SQL function that turns a stored address (inet) into its dotted text. */
    public static String INET_NTOA = "host";
    public static String Localevalue = Locale.getDefault().getLanguage();
    /** FLOW_TYPE of NetFlow_Router rows that export sFlow. */
    private static final int SFLOW_TYPE = 1;

    public static int cumulativeCount = 0;
    public static int ipslaCumulativeCount = 0;
    public static int ncmDeviceCumulativeCount = 0;
    public static int ipamCumulativeCount = 0;
    public static int spmCumulativeCount = 0;
    public static int dpiCumulativeCount = 0;
    public static int ipsla_MonitorCount = 0;
    public static int ncmDeviceCount = 0;

    /** DSCP code point (decimal string) -> name. */
    public static final ConcurrentHashMap<String, String> dscpMapHash = new ConcurrentHashMap<String, String>();
    /** interface id -> out speed (bits/s). */
    public static final ConcurrentHashMap<Integer, Long> ifOutSpeedHash = new ConcurrentHashMap<Integer, Long>();
    /** router ip -> router id. */
    public static final ConcurrentHashMap<String, Integer> ipVsId = new ConcurrentHashMap<String, Integer>();
    private static final ConcurrentHashMap<Integer, String> idVsIp = new ConcurrentHashMap<Integer, String>();
    private static final ConcurrentHashMap<String, Router> routerHash = new ConcurrentHashMap<String, Router>();
    private static final Set<Integer> ipv6Routers = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> sflowRouters = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> apGrpList = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> ssidList = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> ssidGrpList = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> bussViewList = ConcurrentHashMap.newKeySet();

    private final ConcurrentHashMap<Integer, Integer> infStatus = new ConcurrentHashMap<Integer, Integer>();
    private final ConcurrentHashMap<Integer, Integer> changedInfStatus = new ConcurrentHashMap<Integer, Integer>();
    private final ConcurrentHashMap<Integer, Long> infSpeed = new ConcurrentHashMap<Integer, Long>();
    private volatile int flowRate = 0;

    private static NetFlowUtil instance;

    static {
        String[][] dscp = {{"0", "Default"}, {"8", "CS1"}, {"10", "AF11"}, {"12", "AF12"}, {"14", "AF13"}, {"16", "CS2"},
            {"18", "AF21"}, {"20", "AF22"}, {"22", "AF23"}, {"24", "CS3"}, {"26", "AF31"}, {"28", "AF32"}, {"30", "AF33"},
            {"32", "CS4"}, {"34", "AF41"}, {"36", "AF42"}, {"38", "AF43"}, {"40", "CS5"}, {"46", "EF"}, {"48", "CS6"}, {"56", "CS7"}};
        for (String[] d : dscp) {
            dscpMapHash.put(d[0], d[1]);
        }
    }

    public static synchronized NetFlowUtil getInstance() {
        if (instance == null) {
            instance = new NetFlowUtil();
            instance.populateCache();
        }
        return instance;
    }

    private static Vector<Vector<String>> query(String sql, int cols, Object... values) {
        LinkedList<Object> list = new LinkedList<Object>();
        for (Object v : values) {
            list.add(v);
        }
        return DBQueryUtil.getInstance().getResult(sql, cols, list);
    }

    private static Long toLong(String s) {
        return s == null ? null : Long.valueOf(s);
    }

    /** Reloads every cache from the database. */
    public void populateCache() {
        loadRouters();
        infStatus.clear();
        infSpeed.clear();
        for (Vector<String> row : query("select INTERFACE_ID, STATE, SPEED from NetFlow_Interface", 3)) {
            Integer id = Integer.valueOf(row.get(0));
            if (row.get(1) != null) {
                infStatus.put(id, Integer.valueOf(row.get(1)));
            }
            if (row.get(2) != null) {
                infSpeed.put(id, toLong(row.get(2)));
            }
        }
        populateIntOutSpeed();
        populateAPGrpListToMemory();
        populateSSIDCache();
        populateSSIDGrpListToMemory();
        loadIds("select BUSS_ID from BusinessView", bussViewList);
    }

    private static void loadIds(String sql, Set<Integer> target) {
        Set<Integer> ids = new HashSet<Integer>();
        for (Vector<String> row : query(sql, 1)) {
            ids.add(Integer.valueOf(row.get(0)));
        }
        target.retainAll(ids);
        target.addAll(ids);
    }

    private static synchronized void loadRouters() {
        idVsIp.clear();
        ipVsId.clear();
        routerHash.clear();
        ipv6Routers.clear();
        sflowRouters.clear();
        for (Vector<String> row : query("select ROUTER_ID, ROUTER_IP, ROUTER_DISPLAYNAME, FLOW_TYPE from NetFlow_Router", 4)) {
            int id = Integer.parseInt(row.get(0));
            String ip = row.get(1);
            if (ip != null) {
                idVsIp.put(id, ip);
                ipVsId.put(ip, id);
                routerHash.put(ip, new Router(id, ip, row.get(2)));
                if (ip.indexOf(':') >= 0) {
                    ipv6Routers.add(id);
                }
            }
            if (row.get(3) != null && Integer.parseInt(row.get(3)) == SFLOW_TYPE) {
                sflowRouters.add(id);
            }
        }
    }

    public void reloadAllAcrossConfig() {
        populateCache();
    }

    public void reloadCollectorConfig() {
        loadRouters();
    }

    public static void populateIntOutSpeed() {
        ifOutSpeedHash.clear();
        for (Vector<String> row : query("select INTERFACE_ID, OUT_SPEED from NetFlow_Interface where OUT_SPEED is not null", 2)) {
            ifOutSpeedHash.put(Integer.valueOf(row.get(0)), toLong(row.get(1)));
        }
    }

    public static void populateAPGrpListToMemory() {
        loadIds("select APG_ID from AccessPointGroupInfo", apGrpList);
    }

    public static void populateSSIDCache() {
        loadIds("select SSID_ID from NetFlow_SSID", ssidList);
    }

    public static void populateSSIDGrpListToMemory() {
        loadIds("select SSID_GROUP_ID from SSIDGroupInfo", ssidGrpList);
    }

    /** The device attributes (address family, flow type) live in the router cache: reload it. */
    public static void populateIPV6RoutersMap() {
        loadRouters();
    }

    public static void populateASADevType() {
        loadRouters();
    }

    public static void populateMulticastRoutersMap() {
        loadRouters();
    }

    public static ConcurrentHashMap<Integer, String> getIDVSIP() {
        return idVsIp;
    }

    public ConcurrentHashMap<String, Router> getRouterHash() {
        return routerHash;
    }

    /** router id -> Router. */
    public Hashtable<Integer, Router> getRouterDetails() {
        Hashtable<Integer, Router> details = new Hashtable<Integer, Router>();
        for (Router r : routerHash.values()) {
            details.put(r.id, r);
        }
        return details;
    }

    public boolean isSFlowDevice(int routerID) {
        return sflowRouters.contains(routerID);
    }

    public boolean isSFlowDevice(int routerID, boolean fromRouterSnapshot) {
        return isSFlowDevice(routerID);
    }

    public ConcurrentHashMap<Integer, Integer> getInfStatusHashFull() {
        return new ConcurrentHashMap<Integer, Integer>(infStatus);
    }

    /** Interface states changed since the last call. */
    public synchronized ConcurrentHashMap<Integer, Integer> getInfStatusHashAndClear() {
        ConcurrentHashMap<Integer, Integer> changed = new ConcurrentHashMap<Integer, Integer>(changedInfStatus);
        changedInfStatus.keySet().removeAll(changed.keySet());
        return changed;
    }

    /** Records a changed interface detail (state) to be reported with the next status exchange. */
    public synchronized void addInterfaceDetails(Integer intfId, int detailType, int index, Integer state) {
        if (intfId != null && state != null) {
            changedInfStatus.put(intfId, state);
        }
    }

    public void updateInterfStateInMem(Integer intfId, Integer state) {
        if (intfId != null && state != null) {
            infStatus.put(intfId, state);
        }
    }

    public void updateSpeedInMem(Integer intfId, Long speed) {
        if (intfId != null && speed != null) {
            infSpeed.put(intfId, speed);
        }
    }

    /** Flows per second this installation receives (no flow receiver runs here, so it stays as counted). */
    public int getFlowrate() {
        return flowRate;
    }

    public boolean hasSSIDGrp() {
        return !ssidGrpList.isEmpty();
    }

    public boolean isWSGAvailable(Integer ssidGrpID) {
        return ssidGrpList.contains(ssidGrpID);
    }

    public boolean hasBussnessView() {
        return !bussViewList.isEmpty();
    }

    public boolean isBussViewAvailable(Integer bussID) {
        return bussViewList.contains(bussID);
    }

    /** Collector of a router or a business view; with isAPGroup of an access point group; with isSSIDGroup of an SSID group. */
    public Integer getCollID(Integer id) {
        Integer coll = collOf("select COLLECTOR_ID from Router_CollectorMap where ROUTER_ID=?", id);
        return coll != null ? coll : collOf("select COLLECTOR_ID from BussView_CollectorMap where BUSS_ID=?", id);
    }

    public Integer getCollID(Integer id, boolean isAPGroup) {
        return isAPGroup ? collOf("select COLLECTOR_ID from APGroup_CollectorMap where APG_ID=?", id) : getCollID(id);
    }

    public Integer getCollID(Integer id, boolean isAPGroup, boolean isSSIDGroup) {
        return isSSIDGroup ? collOf("select COLLECTOR_ID from SSIDGroup_CollectorMap where SSID_GROUP_ID=?", id) : getCollID(id, isAPGroup);
    }

    private Integer collOf(String sql, Integer id) {
        Vector<Vector<String>> rows = query(sql, 1, id);
        return rows.isEmpty() || rows.get(0).get(0) == null ? null : Integer.valueOf(rows.get(0).get(0));
    }

    public String getNFASystemProperty(String category, String parameter) {
        Vector<Vector<String>> rows = query("select PARAMVALUE from System_Properties where CATEGORY=? and PARAMETER=?", 1, category, parameter);
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    /** Sets PARAMVALUE of the System_Properties parameter (added under category Application when absent). */
    public void updateSystemProp(String parameter, String value) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement upd = conn.prepareStatement("update System_Properties set PARAMVALUE=? where PARAMETER=?")) {
            upd.setString(1, value);
            upd.setString(2, parameter);
            if (upd.executeUpdate() == 0) {
                try (PreparedStatement ins = conn.prepareStatement("insert into System_Properties (CATEGORY, PARAMETER, PARAMVALUE) values ('Application', ?, ?)")) {
                    ins.setString(1, parameter);
                    ins.setString(2, value);
                    ins.executeUpdate();
                }
            }
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
