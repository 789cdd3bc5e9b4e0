package com.adventnet.opmeenfa.service.central;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central side helpers for the probes' NFA details kept per region (probe).
 * NFARegionalProperties holds a probe's NFA properties and NFARegionalCountDetails
 * its counts (count types in OPMEENFAConstants), both keyed by PROBE_ID.
 */
public class CentralUtil {
	private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
	private static final String REGIONAL_PROPERTIES_TABLE = "NFARegionalProperties";
	private static final String REGIONAL_COUNT_TABLE = "NFARegionalCountDetails";
	private static CentralUtil instance = null;

	private CentralUtil() {

	}

	/**
	 * Creates the single instance lazily; the synchronized block keeps two first callers from
	 * making two.
	 */
	public static CentralUtil getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (CentralUtil.class) {
			if (instance == null) {
				instance = new CentralUtil();
			}
		}
		return instance;
	}

	/**
	 * Removes the regional properties of the given probe.
	 * 
	 * @param probeID
	 */
	public void deleteRegionalProperties(Long probeID) {
		deleteProbeRows(REGIONAL_PROPERTIES_TABLE, probeID);
	}

	/**
	 * Removes the regional count details of the given probe.
	 * 
	 * @param probeID
	 */
	public void deleteRegionalCountDetails(Long probeID) {
		deleteProbeRows(REGIONAL_COUNT_TABLE, probeID);
	}

	/**
	 * Deletes every row of the probe; failures are only logged, so callers cannot tell whether
	 * rows remain.
	 */
	private void deleteProbeRows(String tableName, Long probeID) {
		try {
			DataAccess.delete(tableName, new Criteria(new Column(tableName, "PROBE_ID"), probeID, QueryConstants.EQUAL));
			OPMEENFALOGGER.log(Level.INFO, "Deleted {0} rows of probe {1}", new Object[] { tableName, probeID });
		}
		catch (Exception e) {
			OPMEENFALOGGER.log(Level.SEVERE, "Unable to delete " + tableName + " rows of probe " + probeID, e);
		}
	}
}
