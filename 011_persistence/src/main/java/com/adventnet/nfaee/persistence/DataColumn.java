package com.adventnet.nfaee.persistence;

/**
 * This class is a data bean that holds a column of a table : either a fixed
 * value for the column or the table and column its value is taken from.
 *
 */

public class DataColumn
{
	private String tblName = null;
	private String colName = null;
	private String colValue = null;
	private String refTblName = null;
	private String refColName = null;

	public DataColumn(String tblName, String colName, String colValue) {
		this.tblName = tblName;
		this.colName = colName;
		this.colValue = colValue;
	}

	public DataColumn(String tblName, String colName, String refTblName, String refColName) {
		this.tblName = tblName;
		this.colName = colName;
		this.refTblName = refTblName;
		this.refColName = refColName;
	}

	public String getColumnName() {
		return colName;
	}

	public String getColValue() {
		return colValue;
	}

	public String getRefTableName() {
		return refTblName;
	}

	public String getRefColName() {
		return refColName;
	}
}
