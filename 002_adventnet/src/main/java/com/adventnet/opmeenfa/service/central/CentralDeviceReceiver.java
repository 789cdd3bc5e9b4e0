/*
 * Copies device, interface and batch rows that probes send into the central database, and deletes
 * a probe's rows when it is removed. A single shared instance takes a map of table name to
 * DataObject and either inserts every row it carries, or runs a full sync. The full sync first
 * inserts the merged IDGen rows with database-specific duplicate handling switched on, then
 * compares each table's central rows in the probe's ID range with the probe's rows and writes the
 * changes. Runtime config updates do the same per table, but select central rows by an explicit ID
 * set instead of a range.
 */
package com.adventnet.opmeenfa.service.central;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nfaee.util.BasicConfHandler;
import com.adventnet.opmeenfa.persistence.ProbeDeviceMapTable;
import com.adventnet.opmeenfa.persistence.ProbeDeviceTable;
import com.adventnet.opmeenfa.service.CentralProbeDetailsHandler;
import com.adventnet.opmeenfa.service.ProbeDetailHandler;
import com.adventnet.opmeenfa.service.ProbeIDRange;
import com.adventnet.opmeenfa.util.ProbeDeviceConfigHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CentralDeviceReceiver {
	private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static CentralDeviceReceiver instance = null;

	private CentralDeviceReceiver() {

	}

	/**
	 * Returns the existing instance without locking; only the first calls enter the synchronized
	 * block, where the null check is repeated so two racing threads still create one instance.
	 */
	public static CentralDeviceReceiver getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (CentralDeviceReceiver.class) {
			if (instance == null) {
				instance = new CentralDeviceReceiver();
			}
		}
		return instance;
	}

	/**
	 * This function is to add Device or Interfaces added at the probe end to central
	 * server.
	 * 
	 * @param regionId
	 * @param deviceDetailsMap -- <TableName, DataObject>
	 * @param additionalParams
	 * @throws DataAccessException
	 * @throws SQLException
	 */
	public boolean updateDeviceDetails(String regionId, LinkedHashMap<String, Object> deviceDetailsMap,
			HashMap<String, Object> additionalParams) throws DataAccessException, SQLException {

		// Defaults to the incremental path when the flag is absent or additionalParams is null.
		boolean isSendAllDeviceDetails = false;
		if (additionalParams != null && additionalParams.containsKey("isSendAllDeviceDetails")) {
			isSendAllDeviceDetails = (Boolean) additionalParams.get("isSendAllDeviceDetails");
		}
		// The region name is resolved to a numeric probe ID, which only the full sync uses to pick
		// central rows.
		long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(regionId);
		OPMEENFALOGGER.log(Level.INFO, "RegionID : {0}, ProbeID : {1}, additionalParams : {2} ",
				new Object[] { regionId, probeID, additionalParams });
		if (!isSendAllDeviceDetails) {
			addNewDeviceDetails(deviceDetailsMap);
		}
		else {
			syncAllDeviceDetails(probeID, deviceDetailsMap);
		}
		// Returns true on every path that does not throw.
		return true;
	}

	/**
	 * This function add new device details to central server.
	 * 
	 * @param deviceDetailsMap -- <TableName, DataObject>
	 * @throws DataAccessException
	 */
	private void addNewDeviceDetails(LinkedHashMap<String, Object> deviceDetailsMap) throws DataAccessException {
		for (Map.Entry<String, Object> entry : deviceDetailsMap.entrySet()) {
			DataObject probeDObj = (DataObject) entry.getValue();
			addNewDeviceDetails(entry.getKey(), probeDObj);
		}
	}

	/**
	 * Diffing an empty object against the probe data yields changes that bring nothing up to the
	 * probe rows, so DataAccess.update writes every probe row as new, with no read of what central
	 * already holds.
	 */
	private void addNewDeviceDetails(String tableName, DataObject probeDObj) throws DataAccessException {
		DataObject csDObj = new WritableDataObject();
		DataObject diff = csDObj.diff(probeDObj);
		OPMEENFALOGGER.log(Level.FINER, "Adding {0} with DiffObject {1}", new Object[] { tableName, diff });
		DataAccess.update(diff);
	}

	/**
	 * This function sync all device details to central server.
	 * 
	 * @param probeID
	 * @param deviceDetailsMap -- <TableName, DataObject>
	 * @throws DataAccessException
	 * @throws SQLException
	 */
	public void syncAllDeviceDetails(long probeID, LinkedHashMap<String, Object> deviceDetailsMap)
			throws DataAccessException, SQLException {

		// The connection serves only to get a Statement for switching the IDGen duplicate handling
		// on and off; the row writes go through DataAccess.
		Connection conn = null;
		Statement stmt = null;
		try {
			// The IDGen rows from all tables are merged and written once, before any per-table
			// sync runs.
			WritableDataObject mergedDO = getMergedIDGenDO(deviceDetailsMap);
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			handleIDGenTable(mergedDO, stmt);
			diffAndSyncAllDeviceDetails(probeID, deviceDetailsMap);
		}
		finally {
			// Closing errors are swallowed so they never hide an exception thrown from the try
			// block.
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
			catch (Exception e) {
			}
		}
	}

	// Inserts the probe's IDGen rows while the database-specific duplicate handling is switched on.
	private void handleIDGenTable(WritableDataObject probeMergedDO, Statement stmt)
			throws SQLException, DataAccessException {
		try {
			// Turned on before the insert and turned off in the finally block, so the switch is
			// reset even when the update throws.
			handleIDGenTrigger(stmt, true);
			WritableDataObject newDO = new WritableDataObject();
			DataObject diffDO = newDO.diff(probeMergedDO);
			OPMEENFALOGGER.log(Level.FINER, "syncAllDeviceDetails Going to update IDGen table with diffDO {0}",
					new Object[] { diffDO });
			DataAccess.update(diffDO);
		}
		finally {
			handleIDGenTrigger(stmt, false);
		}
	}

	/**
	 * Collects the IDGen rows from every table's DataObject into one object; a table without IDGen
	 * rows adds nothing.
	 */
	private WritableDataObject getMergedIDGenDO(LinkedHashMap<String, Object> deviceDetailsMap)
			throws DataAccessException {
		WritableDataObject mergedDO = new WritableDataObject();
		for (Map.Entry<String, Object> entry : deviceDetailsMap.entrySet()) {
			DataObject probeDObj = (DataObject) entry.getValue();
			mergedDO.merge(new WritableDataObject(probeDObj.getRows("IDGen")));
		}
		return mergedDO;
	}

	private void handleIDGenTrigger(Statement stmt, boolean enable) throws SQLException {
		// Type 0 uses a trigger that is created and dropped around the insert, and type 1 toggles
		// an ignore-duplicate setting. Any other type only logs, so the IDGen insert then runs
		// with no duplicate handling.
		switch (NetFlowUtil.dbType) {
			case 0:
				if (enable) {
					BasicConfHandler.getInstance().createTrigger(stmt);
				}
				else {
					BasicConfHandler.getInstance().dropTrigger(stmt);
				}
				break;
			case 1:
				if (enable) {
					BasicConfHandler.getInstance().enableIgnoreDuplicate(stmt);
				}
				else {
					BasicConfHandler.getInstance().disableIgnoreDuplicate(stmt);
				}
				break;
			default:
				OPMEENFALOGGER.log(Level.SEVERE, "CentralDeviceReceiver.handleIDGenTable :  do nothing");
		}
	}

	/**
	 * For each table, central rows inside the probe's ID range are compared with the rows the
	 * probe sent, and the resulting changes are written. A table with a map table gets a second
	 * pass that compares its map rows keyed by probe ID.
	 */
	public boolean diffAndSyncAllDeviceDetails(Long probeID, LinkedHashMap<String, Object> deviceDetailsMap)
			throws DataAccessException {
		for (Map.Entry<String, Object> entry : deviceDetailsMap.entrySet()) {
			String tableName = entry.getKey();
			ProbeDeviceTable deviceTable = ProbeDeviceConfigHandler.getInstance()
					.getProbeDeviceTableInfo(tableName);
			DataObject probeDObj = (DataObject) entry.getValue();
			WritableDataObject probeTableDO = null;
			// Mapping rows are first reduced to those whose MOID already exists centrally; every
			// other table takes the probe's rows as sent.
			if ("OPMToNFAMapping".equalsIgnoreCase(tableName)) {
				probeTableDO = filterOpmtoNFAMappingDO(probeDObj);
				OPMEENFALOGGER.log(Level.FINER, "syncAllDeviceDetails {0} with probeDO {1}",
						new Object[] { tableName, probeTableDO });
			}
			else {
				probeTableDO = new WritableDataObject(probeDObj.getRows(tableName));
			}				

			DataObject csTableDO = getCSDObj(tableName, probeID, deviceTable);
			OPMEENFALOGGER.log(Level.FINER, "syncAllDeviceDetails {0} with CSDo {1}",
					new Object[] { tableName, csTableDO });

			// The diff runs from the central rows to the probe rows, so it holds the changes that
			// make the central range match the probe's data.
			DataObject diffDo = csTableDO.diff(probeTableDO);
			OPMEENFALOGGER.log(Level.FINER, "syncAllDeviceDetails {0} with diffDO {1}",
					new Object[] { tableName, diffDo });
			DataAccess.update(diffDo);

			ProbeDeviceMapTable deviceMapTable = deviceTable.getProbeDeviceMapTable();
			// Map tables hold rows per probe rather than per ID range, so they are selected by an
			// equality match on the probe ID.
			if (deviceMapTable != null) {
				WritableDataObject probeMapTableDO = new WritableDataObject(
						probeDObj.getRows(deviceMapTable.getMapTableName()));
				DataObject csMapTableDO = getCSMapDObj(probeID, deviceMapTable);
				OPMEENFALOGGER.log(Level.FINER, "syncAllDeviceDetails CSMapDo {0}", csMapTableDO);

				DataObject diffMapDo = csMapTableDO.diff(probeMapTableDO);
				OPMEENFALOGGER.log(Level.FINER, "syncAllDeviceDetails {0} with diffDO {1}",
						new Object[] { deviceMapTable.getMapTableName(), diffMapDo });
				DataAccess.update(diffMapDo);
			}
		}
		return true;
	}

	/**
	 * Selects central rows whose send-by column lies in the inclusive range [start, end] given by
	 * getRangeValue.
	 */
	private DataObject getCSDObj(String tableName, Long probeID, ProbeDeviceTable deviceTable)
			throws DataAccessException {
		long[] idrange = getRangeValue(tableName, probeID);
		Criteria crit = new Criteria(new Column(deviceTable.getConfTblName(), deviceTable.getSendByCol()), idrange[0],
				QueryConstants.GREATER_EQUAL);
		crit = crit.and(new Criteria(new Column(deviceTable.getConfTblName(), deviceTable.getSendByCol()),
				Long.valueOf(idrange[1]), QueryConstants.LESS_EQUAL));
		return DataAccess.get(tableName, crit);
	}

	private DataObject getCSMapDObj(Long probeID, ProbeDeviceMapTable deviceMapTable) throws DataAccessException {
		Criteria crit = new Criteria(
				new Column(deviceMapTable.getMapTableName(), deviceMapTable.getMapColName()), probeID,
				QueryConstants.EQUAL);
		return DataAccess.get(deviceMapTable.getMapTableName(), crit);
	}

	/**
	 * Returns a two-element {start, end} array chosen by table name, or null for any name not
	 * listed here. Interface, AP MAC, sensor and DPI tables share the interface range.
	 */
	private long[] getRangeValue(String tableName, Long probeID) {
		ProbeIDRange probeIDRange = CentralProbeDetailsHandler.getInstance().getProbeIDRange(probeID);
		long idrange[] = null;
		switch (tableName) {
			case ("NetFlow_Router"):
				idrange = new long[] { probeIDRange.getNFARouterStartID(), probeIDRange.getNFARouterEndID() };
				break;
			case ("NetFlow_Interface"):
			case ("NetFlow_APMAC"):
			case ("NetFlow_Sensor"):
			case ("NetFlow_DPI"):
				idrange = new long[] { probeIDRange.getNFAInterfaceStartID(), probeIDRange.getNFAInterfaceEndID() };
				break;
			case ("NetFlow_NetworkInterface"):
				idrange = new long[] { probeIDRange.getNFANetworkInterfaceStartID(),
						probeIDRange.getNFANetworkInterfaceEndID() };
				break;
			case ("OPMToNFAMapping"):
				long startId = ProbeDetailHandler.getInstance().getBatchStartID(probeID);
				// The mapping range spans ten billion IDs from the probe's batch start; for
				// example, a start of 20000000000 gives an end of 29999999999.
				long endId = startId + 10000000000L - 1;
				idrange = new long[] { startId, endId };
				break;
		}
		return idrange;
	}

	/**
	 * Keeps only the mapping rows whose MOID is also found in the central MANAGEDOBJECTID table.
	 * For example, probe MOIDs {5, 7, 9} with central MOIDs {5, 9} leave the rows for 5 and 9.
	 * Returns an empty object when either side has no IDs.
	 */
	private WritableDataObject filterOpmtoNFAMappingDO(DataObject prDObj) throws DataAccessException {
		Long[] probeIds = getIdsArr(prDObj, "OPMToNFAMapping", "MOID");
		if (probeIds == null) {
			return new WritableDataObject();
		}

		Criteria con1 = new Criteria(new Column("MANAGEDOBJECTID", "MOID"),
				probeIds, QueryConstants.IN);
		DataObject csManagedObjectIDs = DataAccess.get("MANAGEDOBJECTID", con1);
		Long[] csIds = getIdsArr(csManagedObjectIDs, "MANAGEDOBJECTID", "MOID");
		if (csIds == null) {
			return new WritableDataObject();
		}

		Criteria con2 = new Criteria(
				new Column("OPMToNFAMapping", "MOID"), csIds,
				QueryConstants.IN);
		return new WritableDataObject(prDObj.getRows("OPMToNFAMapping", con2));
	}

	/**
	 * Returns null instead of an empty array when the table has no rows, which callers check
	 * before building an IN criteria. Each value in the column is cast to Long.
	 */
	private Long[] getIdsArr(DataObject dobj, String tableName, String colName) throws DataAccessException {
		int size = dobj.size(tableName);
		if (size < 1) {
			return null;
		}
		Long[] idsArr = new Long[size];
		int i = 0;
		Iterator<Row> rowsIter = dobj.getRows(tableName);
		while (rowsIter.hasNext()) {
			idsArr[i++] = (Long) rowsIter.next().get(colName);
		}
		return idsArr;
	}

	/**
	 * This function is to update interface configuration or Batch configuration at
	 * central side for probe.
	 * 
	 * @param deviceDetailsMap -- <TableName, DataObject>
	 * @param additionalParams
	 * @throws DataAccessException
	 * @throws SQLException
	 */
	public void updateRuntimeConfigDetails(LinkedHashMap<String, Object> deviceDetailsMap,
			HashMap<String, Object> additionalParams) throws DataAccessException, SQLException {

		// Without a ConfigIDMap the call does nothing, even when deviceDetailsMap has entries.
		if (additionalParams == null || !additionalParams.containsKey("ConfigIDMap")) {
			return;
		}
		HashMap<String, HashSet<Long>> runtimeConfigDetailsMap = (HashMap) additionalParams.get("ConfigIDMap");
		for (Map.Entry<String, HashSet<Long>> entry : runtimeConfigDetailsMap.entrySet()) {
			String tableName = entry.getKey();
			ProbeDeviceTable deviceTable = ProbeDeviceConfigHandler.getInstance()
					.getProbeDeviceTableInfo(tableName);
			HashSet<Long> idSet = entry.getValue();
			// Central rows are picked by the explicit ID set the probe sent for this table, not by
			// the probe's ID range.
			Criteria crit = new Criteria(
					new Column(deviceTable.getConfTblName(), deviceTable.getSendByCol()),
					idSet.toArray(new Long[0]), QueryConstants.IN);
			DataObject csTableDO = DataAccess.get(tableName, crit);

			DataObject probeDObj = (DataObject) deviceDetailsMap.get(tableName);
			// When the probe sent no data for a table, its ID set is compared against an empty
			// object, so the diff removes those central rows.
			WritableDataObject probeTableDO = (probeDObj == null) ? new WritableDataObject()
					: new WritableDataObject(probeDObj.getRows(tableName));
			DataObject diffDo = csTableDO.diff(probeTableDO);
			OPMEENFALOGGER.log(Level.INFO, "updateRuntimeConfigDetails {0} with CSDo {1}",
					new Object[] { tableName, csTableDO });
			OPMEENFALOGGER.log(Level.INFO, "updateRuntimeConfigDetails {0} with ProbeDo {1}",
					new Object[] { tableName, probeTableDO });
			OPMEENFALOGGER.log(Level.INFO, "updateRuntimeConfigDetails {0} with diffDO {1}",
					new Object[] { tableName, diffDo });
			DataAccess.update(diffDo);
		}
	}

	/**
	 * This function is to delete/remove devices or interfaces/Batches added at
	 * probe end.
	 * 
	 * @param probeID
	 */
	public void deleteDeviceDetailsForProbe(Long probeID) {

		// Each call fetches the rows of the listed tables that match this probe in the given map
		// table, and deletes exactly those rows; tables named in more than one call are fetched
		// again by each call.
		deleteEntriesForTablesForProbe(
				new String[] {"NetFlow_Router", "NetFlow_Interface", "IDGen", "Router_ProbeMap"},
				"Router_ProbeMap", "PROBE_ID", probeID);
		deleteEntriesForTablesForProbe(
				new String[] {"NetFlow_Router", "NetFlow_APMAC", "IDGen", "Router_ProbeMap"},
				"Router_ProbeMap", "PROBE_ID", probeID);
		deleteEntriesForTablesForProbe(new String[] {"NetFlow_Router", "Router_ProbeMap"},
				"Router_ProbeMap", "PROBE_ID", probeID);
		deleteEntriesForTablesForProbe(new String[] {"NetFlow_Sensor", "IDGen", "NFASensor_ProbeMap"},
				"NFASensor_ProbeMap", "PROBE_ID", probeID);
		deleteEntriesForTablesForProbe(new String[] {"NetFlow_Sensor", "NFASensor_ProbeMap"},
				"NFASensor_ProbeMap", "PROBE_ID", probeID);
		// Regional properties and count details are removed after the table rows, and the license
		// count cache is reloaded last so it reflects the deletions.
		CentralUtil.getInstance().deleteRegionalProperties(probeID);					
		CentralUtil.getInstance().deleteRegionalCountDetails(probeID);
		LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
	}

	private void deleteEntriesForTablesForProbe(String[] tables, String probeMapTableName,
			String probeMapColumnName, Long probeID) {
		DataObject dObj;
		try {
			dObj = DataAccess
					.get(Arrays.asList(tables),
							new Criteria(
									new Column(probeMapTableName,
											probeMapColumnName),
									probeID, QueryConstants.EQUAL));
			// Diffing the fetched rows against an empty object yields the deletion of every
			// fetched row.
			dObj = dObj.diff(new WritableDataObject());
			OPMEENFALOGGER.log(Level.FINER, "Probe delete with diffObject {0}", dObj);
			DataAccess.update(dObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteEntriesFromTableUsingJoin(String tableName1, String tableName2, String col1, String col2,
			int joinType, String deleteTableName) {
		try {
			SelectQuery s = new SelectQueryImpl(new Table(tableName1));
			s.addJoin(new Join(tableName1, tableName2,
					new Criteria(new Column(tableName1, col1),
							new Column(tableName2, col2), QueryConstants.EQUAL),
					joinType));
			s.addSelectColumn(new Column(null, "*"));
			DataObject queryDataObj = DataAccess.get(s);
			if (queryDataObj.isEmpty()) {
				return;
			}
			queryDataObj.deleteRows(deleteTableName, (Criteria) null);
			OPMEENFALOGGER.log(Level.INFO, "Deleting {0} with {1}", new Object[] { deleteTableName, queryDataObj });
			DataAccess.update(queryDataObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
