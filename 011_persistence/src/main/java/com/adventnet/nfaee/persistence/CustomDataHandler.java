package com.adventnet.nfaee.persistence;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;

/**
 * Implemented by the classes that write a table's data for the collectors in
 * their own way (e.g. only the rows of one collector). The table information
 * map holds "Param" (the table), "DirPath" (the folder the file goes to) and
 * "$_COLLECTOR_ID" (the collector the data is for).
 *
 */

public interface CustomDataHandler
{
	public void handleDataObject(DataObject dObj) throws Exception;

	public void getDataFromTable(HashMap tableinfo) throws Exception;
}
