package com.adventnet.opmeenfa.persistence;

/**
 * The table that maps the rows of a probe device table to their probe
 * (e.g. Router_ProbeMap with PROBE_ID), and its probe column.
 */
public class ProbeDeviceMapTable {

	private final String mapTableName;
	private final String mapColName;

	public ProbeDeviceMapTable(String mapTableName, String mapColName) {
		this.mapTableName = mapTableName;
		this.mapColName = mapColName;
	}

	public String getMapTableName() {
		return mapTableName;
	}

	public String getMapColName() {
		return mapColName;
	}

	@Override
	public String toString() {
		return mapTableName + "(" + mapColName + ")";
	}
}
