package com.adventnet.opmeenfa.persistence;

/**
 * A device table a probe sends to its central: the table, the ID column its rows are
 * sent by (rows above the last sent ID are new) and its probe map table, if any.
 */
public class ProbeDeviceTable {

	private final String confTblName;
	private final String sendByCol;
	private final ProbeDeviceMapTable probeDeviceMapTable;

	public ProbeDeviceTable(String confTblName, String sendByCol, ProbeDeviceMapTable probeDeviceMapTable) {
		this.confTblName = confTblName;
		this.sendByCol = sendByCol;
		this.probeDeviceMapTable = probeDeviceMapTable;
	}

	public String getConfTblName() {
		return confTblName;
	}

	public String getSendByCol() {
		return sendByCol;
	}

	public ProbeDeviceMapTable getProbeDeviceMapTable() {
		return probeDeviceMapTable;
	}

	@Override
	public String toString() {
		return confTblName + "(" + sendByCol + ")" + (probeDeviceMapTable == null ? "" : " map " + probeDeviceMapTable);
	}
}
