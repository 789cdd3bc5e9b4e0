/*
 * Describes one column used when building or filling a conf query: it either holds a literal value
 * or points to a column of a reference table. getInsertValue turns it into insert text, replacing
 * the literal "$_COLLECTOR_ID" with the current collector's ID, and toString prints it as a Column
 * element.
 */
package com.adventnet.nfaee.persistence;

import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.persistence.Row;

/**
 * This class is a data bean class that holds all the details about the
 * columns in an conf table which are used to select or builds the query.
 *
 */


public class ConfDataColumn extends DataColumn
{
	public ConfDataColumn(String colName, String colValue) {
		super(null, colName, colValue);
	}
	
	public ConfDataColumn(String colName, String refTblName,String refColName) {
		super(null, colName, refTblName, refColName);
	}
	
	public String getInsertValue(Row confRow) {
		if (getRefTableName() == null && getColValue().equals("$_COLLECTOR_ID")) {
			return String.valueOf(NFAEEConstants.collDetails.getCollID());
		}
		return confRow.get(getRefColName()).toString();
	}

	/**
	 * Here colName is a placeholder name rather than a column name: "$_COLLECTOR_ID" maps value
	 * through getCollDetails and yields that entry's ID, or the text "NULL" when no entry matches;
	 * a null or any other name yields value as text.
	 */
	public String getInsertValue(String colName, Integer value) {
		if (colName == null) {
			return  String.valueOf(value);			
		}
		
		if (colName.equals("$_COLLECTOR_ID")) {
			CollectorDetails collDet = NFAEEConstants.collDetails;
			collDet = collDet.getCollDetails(value);
			if (collDet != null) {
				return String.valueOf(collDet.getCollID());
			} 
			return "NULL";
		}
		return  String.valueOf(value);			
	}
	
	public String toString() {
		StringBuilder conf = new StringBuilder();
		conf.append("<Column NAME=\"").append(getColumnName()).append("\"");
		// A null literal value marks a reference column, so the reference table and column are
		// printed in place of a value.
		if (getColValue() == null) {
			conf.append(" RefTableName=\"").append(getRefTableName()).append("\"");
			conf.append(" RefColumnName=\"").append(getRefColName()).append("\"");
		} else {
			conf.append(" value=\"").append(getColValue()).append("\"");
		}
		conf.append("/>\r\n");
		return conf.toString();
	}
}
