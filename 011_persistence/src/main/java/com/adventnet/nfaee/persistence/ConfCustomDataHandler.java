package com.adventnet.nfaee.persistence;

import java.util.HashMap;

/**
 * This class is a data bean that holds the custom handler named for a conf
 * table and hands it the table information when the table's data is to be
 * written.
 *
 */

public class ConfCustomDataHandler
{
	private String handlerClass = null;
	private CustomDataHandler handler = null;

	public ConfCustomDataHandler(String handlerClass) {
		this.handlerClass = handlerClass;
	}

	/**
	 * Writes the data of the given table for the collector into the folder.
	 */
	public void getDataFromTable(String tableName, String dirPath, Integer collID) throws Exception {
		if (handler == null) {
			handler = (CustomDataHandler)Class.forName(handlerClass).getDeclaredConstructor().newInstance();
		}
		HashMap tableInfo = new HashMap();
		tableInfo.put("Param", tableName);
		tableInfo.put("DirPath", dirPath);
		tableInfo.put("$_COLLECTOR_ID", collID);
		handler.getDataFromTable(tableInfo);
	}
}
