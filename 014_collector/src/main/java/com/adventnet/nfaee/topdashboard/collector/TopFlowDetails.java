/*
 * Builds a text table with one line per router known to NetFlowUtil, pairing its id with a count
 * taken from ReportDetailsBean flow details for a time range. Callers get the shared instance via
 * getInstance, then call getData.
 */
package com.adventnet.nfaee.topdashboard.collector;

import com.adventnet.netflow.beans.ReportDetailsBean;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class TopFlowDetails {
	
	private static TopFlowDetails topFD = null;

	private TopFlowDetails() {

	}

	/**
	 * Creates the instance on first call and returns that same object afterwards.
	 */
	public static TopFlowDetails getInstance() {
		if (topFD == null) {
			topFD = new TopFlowDetails();
		}
		return topFD;
	}

	private static final Logger DELOGGER = Logger
			.getLogger("com.adventnet.nfaee");

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public StringBuilder getData(long fromTime, long toTime, int row,
			String timeZone) {
		String logMsg = " Device Flow Details info between " + " " + fromTime + " and "  + " " + toTime
				+ " for " + row + " rows";
		DELOGGER.fine(logMsg);
		ReportDetailsBean rdetailsB = new ReportDetailsBean();
		long[] time = { fromTime, toTime };
		StringBuilder data = new StringBuilder();
		ConcurrentHashMap routerHash = NetFlowUtil
				.getInstance().getRouterHash();
		Iterator it = routerHash.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry ent = (Map.Entry) it.next();
			Router router = (Router) ent.getValue();
			ArrayList arr = rdetailsB.getFlowDetails(router.id, 0, time, 1);
			long pktCount = 0;
			// The count is the fourth list element; a null list, fewer than four elements or a
			// null element leave it 0, so every router still gets a line.
			if (arr != null && arr.size() > 3 && arr.get(3) != null) {
				// This cast only succeeds when the element is a Long.
				pktCount = (long) arr.get(3);
			}
			// Example: router id 5 with count 120 appends "5\t120\n".
			data.append(router.id).append("\t").append(pktCount).append("\n");
		}
		logMsg = " Device Flow Details data are \n: " + data.toString();
		DELOGGER.fine(logMsg);
		return data;
	}
}
