/*
 * Reads the table groups from the collector conf file once, when the singleton is first built, and
 * keeps each table's name in group order along with any custom Handler class named for it.
 * getAllConfigDetails then walks those names and writes one file per table into the given folder.
 * A table that has a handler is written by that handler; any other table is dumped in full through
 * one shared statement, using CollectorConfHandler.appendRow and writeFile. A failure on one table
 * is logged and the remaining tables are still written.
 */
package com.adventnet.nfaee.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nfaee.persistence.ConfCustomDataHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the tables the Central Server sends its collectors (CSToCollectorTables in
 * conf/NFAEE/CollectorDataTables.xml) and writes them as the <Table>.txt files that
 * BasicConfHandler.populateTable loads on the collector.
 */
public class CSToCollConfHandler {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    private static CSToCollConfHandler confHandler = null;

    /**
     * Starts as an empty array, so if parseConfFile throws before the array is replaced,
     * getAllTableList returns zero groups instead of null.
     */
    private String[][] tableList = new String[0][];
    /**
     * Only tables with a Handler attribute are keys here; a table with no entry falls back to the
     * generic select in getAllConfigDetails.
     */
    private HashMap<String, ConfCustomDataHandler> customHandlers = new HashMap<String, ConfCustomDataHandler>();

    /**
     * Synchronized so that concurrent first calls build only one instance and the conf file is
     * parsed only once.
     */
    public static synchronized CSToCollConfHandler getInstance() {
        if (confHandler == null) {
            confHandler = new CSToCollConfHandler();
        }
        return confHandler;
    }

    private CSToCollConfHandler() {
        try {
            NodeList groups = CollectorConfHandler.parseConfFile().getElementsByTagName("TableGroup");
            // Holds one row per TableGroup, each with that group's Table names in document order;
            // for example, groups holding a, b, c and then d give {{a, b, c}, {d}}.
            tableList = new String[groups.getLength()][];
            for (int i = 0; i < groups.getLength(); i++) {
                NodeList tables = ((Element) groups.item(i)).getElementsByTagName("Table");
                tableList[i] = new String[tables.getLength()];
                for (int j = 0; j < tables.getLength(); j++) {
                    Element table = (Element) tables.item(j);
                    tableList[i][j] = table.getAttribute("Name");
                    if (table.hasAttribute("Handler")) {
                        // ConfCustomDataHandler loads its class only on first use, so a wrong
                        // class name fails when that table is written, not here.
                        customHandlers.put(tableList[i][j], new ConfCustomDataHandler(table.getAttribute("Handler")));
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to read " + CollectorConfHandler.CONF_FILE, ex);
        }
    }

    /**
     * Returns the tables sent to the collectors, group by group in the order they are loaded.
     */
    public String[][] getAllTableList() {
        return tableList;
    }

    /**
     * Writes the tables for the collector into the folder, one <Table>.txt file each.
     */
    public void getAllConfigDetails(String dirPath, Integer collID) {
        // Creates any missing parent folders as well; a folder that already exists is left as it
        // is.
        new File(dirPath).mkdirs();
        // One connection and statement serve every table and are closed after the last table.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             Statement stmt = conn.createStatement()) {
            for (String[] group : tableList) {
                for (String tableName : group) {
                    // The per-table try means a failing table only skips its own file.
                    try {
                        ConfCustomDataHandler handler = customHandlers.get(tableName);
                        if (handler != null) {
                            handler.getDataFromTable(tableName, dirPath, collID);
                            // Skips the generic query so a handled table is not written a second
                            // time.
                            continue;
                        }
                        // Rows build up in memory and the file is written only after the result
                        // set is read to the end; an empty table still reaches writeFile with
                        // empty data.
                        StringBuilder data = new StringBuilder();
                        try (ResultSet rs = stmt.executeQuery("select * from " + tableName)) {
                            while (rs.next()) {
                                CollectorConfHandler.appendRow(data, rs);
                            }
                        }
                        CollectorConfHandler.writeFile(dirPath, tableName + ".txt", data);
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Unable to write " + tableName + " for collector " + collID, ex);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to write the tables for collector " + collID, ex);
        }
    }
}
