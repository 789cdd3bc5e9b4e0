package com.adventnet.nfaee.topdashboard.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nfaee.topdashboard.timeslider.TopDashHandler;
import com.adventnet.nfaee.util.BasicConfHandler;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central Server side of the top dashboard: loads the files of a collector's top dashboard
 * zip (TopDashHandler.zipDataNow, unzipped by BasicConfHandler) into the dashboard tables.
 * The meta file gives the dash type (LstHr, Lst6Hr, Lst24Hr) and the end time of the window;
 * each file <Type><DashType>.txt goes into the table <Type><DashType>_<EndTime>, created from
 * TopDashboard.xml on its first file and listed with END_INDEX=EndTime in the meta table of
 * the dash type. The files of all collectors for one window go into the same tables.
 */
public class TopDashDataLoader {

    private static final Logger DELOGGER = Logger.getLogger("com.adventnet.nfaee");
    private static final TopDashDataLoader INSTANCE = new TopDashDataLoader();
    private static final Map<String, String> META_TABLES = new HashMap<String, String>();

    static {
        META_TABLES.put("LstHr", "TopDboardMetaTable");
        META_TABLES.put("Lst6Hr", "TopDboard6HourMetaTable");
        META_TABLES.put("Lst24Hr", "TopDboard24HourMetaTable");
    }

    private TopDashDataLoader() {
    }

    public static TopDashDataLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the top dashboard files of the directory; does nothing when it holds no top dashboard meta file.
     */
    public synchronized void loadData(String dirPath) throws Exception {
        File metaFile = new File(dirPath, TopDashHandler.META_FILE);
        if (!metaFile.exists()) {
            return;
        }
        Properties meta = new Properties();
        try (FileInputStream in = new FileInputStream(metaFile)) {
            meta.load(in);
        }
        String dashType = meta.getProperty("Type");
        String metaTable = META_TABLES.get(dashType);
        if (metaTable == null) {
            DELOGGER.log(Level.WARNING, "TopDashDataLoader: unknown dashboard type {0} in {1}", new Object[]{dashType, metaFile});
            return;
        }
        long endTime = Long.parseLong(meta.getProperty("EndTime").trim());
        String suffix = dashType + ".txt";
        File[] files = new File(dirPath).listFiles();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            for (File file : files) {
                String name = file.getName();
                if (!name.endsWith(suffix)) {
                    continue;
                }
                String type = name.substring(0, name.length() - suffix.length());
                String createQry = TopDashConfHandler.getInstance().getCreateTblQry(type);
                if (createQry == null) {
                    DELOGGER.log(Level.WARNING, "TopDashDataLoader: no table {0} in TopDashboard.xml for {1}", new Object[]{type, name});
                    continue;
                }
                String tableName = type + dashType + "_" + endTime;
                if (!isListed(conn, metaTable, tableName)) {
                    stmt.executeUpdate(createQry.replace("$$TABLENAME$$", tableName));
                    try (PreparedStatement ins = conn.prepareStatement("insert into " + metaTable + " (LOOKUP_TABLENAME, END_INDEX) values (?, ?)")) {
                        ins.setString(1, tableName);
                        ins.setLong(2, endTime);
                        ins.executeUpdate();
                    }
                }
                BasicConfHandler.getInstance().loadDataFromFile(file.getPath(), tableName,
                        TopDashConfHandler.getInstance().getTabColMap().get(type), stmt, conn);
                DELOGGER.log(Level.FINE, "TopDashDataLoader: {0} loaded into {1}", new Object[]{name, tableName});
            }
        }
        DELOGGER.log(Level.INFO, "TopDashDataLoader: {0} data up to {1} loaded", new Object[]{dashType, endTime});
    }

    private boolean isListed(Connection conn, String metaTable, String tableName) throws Exception {
        try (PreparedStatement stmt = conn.prepareStatement("select LOOKUP_TABLENAME from " + metaTable + " where LOOKUP_TABLENAME = ?")) {
            stmt.setString(1, tableName);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }
}
