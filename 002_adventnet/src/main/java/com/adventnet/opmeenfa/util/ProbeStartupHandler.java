/*
 * Shifts on-disk flow data directories and scheduled report file names by ID offsets stored in
 * NFAProbeIDRange. It then deletes a pending aggregation file and sets a system property flag to
 * false. The entry method reads a router offset (TYPE 1) and an interface offset (TYPE 2). The
 * router offset drives moving data/Router_<id> and data/WLCRouter_<id> directories from the old ID
 * to the new one. The interface offset drives renaming of pdf/csv report files whose embedded ID
 * appears in the backup interface or APMAC tables. All paths are resolved under the directory
 * returned by ITOMFosUtil's getSharedPathOrHomeDir.
 */
package com.adventnet.opmeenfa.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ProbeStartupHandler 
{
	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static ProbeStartupHandler instance = null;

    private ProbeStartupHandler()
    {
    }

    public static ProbeStartupHandler getInstance()
    {
        if (instance != null)
        {
            return instance;
        }
        // The second null check inside the lock keeps two threads that both saw null from each
        // creating an instance.
        synchronized (ProbeStartupHandler.class)
        {
            if (instance == null)
            {
            	instance = new ProbeStartupHandler();
            }
        }
        return instance;
    }

	public void checkAndDoOPMEEProbeOneMinSchDirectoryRename() throws Exception
	{
		Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "-------------------------------------------");
		// A value left at zero means no offset of that type was found, and the matching rename
		// branch is skipped.
		long routerCalcValue = 0, intfCalcValue = 0;
		SelectQueryImpl sq = new SelectQueryImpl(new Table("NFAProbeIDRange"));
		sq.addSelectColumn(new Column("NFAProbeIDRange", "*"));

		DataObject obj = DataAccess.get(sq);
		// With no range rows the method returns before the flag update, so the stored property
		// keeps its current value.
		if(obj.isEmpty())
		{
			return;
		}
		Iterator iter = obj.getRows("NFAProbeIDRange");
		while(iter.hasNext())
		{
			Row row = (Row) iter.next();
			// If several rows share a TYPE, the last one iterated supplies the offset.
			if(((Long) row.get("TYPE")) == 1)
			{
				routerCalcValue = ((Long) row.get("CALCULATED_ADD_VALUE"));
			}
			else if(((Long) row.get("TYPE")) == 2)
			{
				intfCalcValue = ((Long) row.get("CALCULATED_ADD_VALUE"));
			}
		}
		// Each rename branch has its own try block, so a failure in the directory move still lets
		// the report file rename run, and the flag is updated either way.
		try
		{
			if(routerCalcValue != 0)
				renameOneMinFile(routerCalcValue);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			if(intfCalcValue != 0)
			{
				// Interface and APMAC IDs are collected into one list; only report files whose ID
				// is in it get renamed.
				ArrayList<Long> validIntfList =	new ArrayList<Long>();
				fillValidIntfListForTable("NetFlow_Interface_Backup", "INTERFACE_ID", validIntfList);
				fillValidIntfListForTable("NetFlow_APMAC_Backup", "APMAC_ID", validIntfList);
				checkAndRenameNFASchedulesFiles(intfCalcValue, validIntfList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		deleteOldAggLoaderPendingFiles();
		// Mark the rename as done so it is not repeated on the next startup
		Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "Going to update OPMEE_PROBE_NFA_ONEMIN_SCH_FILE_RENAME_NEEDED status as completed");
		UpdateQueryImpl upQry = new UpdateQueryImpl("System_Properties");
		upQry.setUpdateColumn("PARAMVALUE", "false");
		// Both the category and the parameter name must match for the row to be updated.
		upQry.setCriteria(new Criteria(new Column("System_Properties", "CATEGORY"), "Application", QueryConstants.EQUAL)
				.and(new Criteria(new Column("System_Properties", "PARAMETER"), "OPMEE_PROBE_NFA_ONEMIN_SCH_FILE_RENAME_NEEDED", QueryConstants.EQUAL)));
		DataAccess.update(upQry);
		Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "-------------------------------------------");
	}

	/**
	 * Appends every value of the column to the caller's list without removing duplicates; an empty
	 * table leaves the list unchanged.
	 */
	private void fillValidIntfListForTable(String tableName, String columnName, ArrayList<Long> validIntfList) throws Exception 
	{
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, columnName));
		DataObject obj = DataAccess.get(sq);
		if(obj.isEmpty())
		{
			return;
		}
		Iterator iter = obj.getRows(tableName);
		while(iter.hasNext())
		{
			Row row = (Row) iter.next();
			validIntfList.add((Long) row.get(columnName));
		}
	}

	public void checkAndRenameNFASchedulesFiles(long intfIncrementValue, ArrayList<Long> validIntfList) throws Exception
	{
		Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "Going to rename nfa schedule files for OPMEE Probe");
		String reportsLoc = ITOMFosUtil.getInstance().getSharedPathOrHomeDir() + "reports";
		File reportsDir = new File(reportsLoc);
		// listFiles returns null when the directory cannot be read, so that case is treated like a
		// missing directory.
		if (!(reportsDir.exists() && reportsDir.isDirectory() && (reportsDir.listFiles() != null)))
		{
			return; 
		}
		HashMap<String, String> schDevTypeMap = getSchDeviceTypeMapping();
		if(schDevTypeMap.isEmpty())
		{
			return;
		}
		for (File schNameDir : reportsDir.listFiles())
		{
			// Subdirectories whose names contain "charts" or "DataProtected" are not descended
			// into.
			if ((schNameDir.isDirectory()) && (schNameDir.listFiles() != null) && !(schNameDir.getName().contains("charts"))  && !(schNameDir.getName().contains("DataProtected")))
			{
				// A directory name absent from the map yields null, which makes both
				// case-insensitive comparisons false, so only schedules with source interface or
				// WlcDevices are processed.
				if("interface".equalsIgnoreCase(schDevTypeMap.get(schNameDir.getName())) || "WlcDevices".equalsIgnoreCase(schDevTypeMap.get(schNameDir.getName())))
				{
					for(File timeNameDir : schNameDir.listFiles())
					{
						if(timeNameDir.isDirectory() && timeNameDir.listFiles() != null)
						{
							for(File routerDir : timeNameDir.listFiles())
							{
								if(routerDir.isDirectory() && routerDir.listFiles() != null)
								{
									for(File schFile : routerDir.listFiles())
									{
										if(schFile.isDirectory())
										{
											continue;
										}
										// The check is a plain suffix test with no dot, so any
										// name ending in these letters is considered.
										if(schFile.getName().endsWith("pdf") || schFile.getName().endsWith("csv"))
										{
											String[] name = schFile.getName().split("\\.");
											String[] nameParts = name[0].split("_");
											// Avoids an index error for names with fewer than
											// three underscore parts; the length check below still
											// requires exactly three.
											String intfIDPart = nameParts.length > 2 ? nameParts[2] : "";
											if(nameParts.length == 3 && StringUtils.isNumeric(intfIDPart) && validIntfList.contains(Long.parseLong(intfIDPart)))
											{
												long id = Long.parseLong(nameParts[2]);
												// Example: "rep_daily_15.pdf" splits into rep,
												// daily, 15; with 15 in the list and an offset of
												// 1000 the new base name is "rep_daily_1015".
												id = id + intfIncrementValue;
												name[0] = nameParts[0] + "_" + nameParts[1] + "_" + Long.toString(id);
												Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "Renaming schedule file {0} for schedule {1}", new Object[]{schFile.getName(), schNameDir.getName()});
												// The renamed file stays in the same router
												// directory; only the base name changes.
												schFile.renameTo(new File(schFile.getParent() + File.separator + name[0] + "." + name[1]));
											}
										}
									}									
								}
							}							
						}
					}
				}
			}
		}
	}

	/**
	 * Maps each SCHEDULE_NAME to its SCHEDULE_SOURCE; a repeated name keeps the last source read.
	 */
	private HashMap<String, String> getSchDeviceTypeMapping() throws Exception 
	{
		HashMap<String, String> schDevTypeMap = new HashMap<String, String>();
		SelectQueryImpl sq = new SelectQueryImpl(new Table("ScheduleDetails"));
		sq.addSelectColumn(new Column("ScheduleDetails", "*"));
		DataObject dObj = DataAccess.get(sq);
		Iterator rowIter = dObj.getRows("ScheduleDetails");
		while (rowIter.hasNext()) 
		{
			Row schRow = (Row) rowIter.next();
			String encodedName = (String) schRow.get("SCHEDULE_NAME");
			String type = (String) schRow.get("SCHEDULE_SOURCE");
			schDevTypeMap.put(encodedName, type);
		}
		return schDevTypeMap;
	}

	private void renameOneMinFile(long routerCalcValue) throws Exception
	{
		List<List<String>> dirNameList = new ArrayList<List<String>>();
		// The interface join produces Router_ directory names and the APMAC join produces
		// WLCRouter_ names, both added to the same list.
		getOldVsNewDirName("NetFlow_Router", "NetFlow_Interface", "INTERFACE_ID", false, dirNameList, routerCalcValue);
		getOldVsNewDirName("NetFlow_Router", "NetFlow_APMAC", "APMAC_ID", true,  dirNameList, routerCalcValue);
		if(dirNameList.isEmpty())
		{
			Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "This OPMEE Probe installation doesn't has one min file to rename.");
			return;
		}
		for(List<String> oldVsNewName : dirNameList)
		{
			String srcDir = "data" + File.separator + oldVsNewName.get(0);
			String dstDir = "data" + File.separator + oldVsNewName.get(1);
			// Passing true makes an existing destination directory get deleted before the move.
			moveFileOrDirectory(srcDir, dstDir, true);
		}	
	}

	/**
	 * Adds one old/new directory-name pair for each row of the base table returned by the inner
	 * join, so a router with no child rows gets no pair.
	 */
	private void getOldVsNewDirName(String baseTableName, String childTableName, String chileTableColName, boolean isWLC, List<List<String>> dirNameList,long routerCalcValue ) throws DataAccessException
	{
		SelectQueryImpl sel = new SelectQueryImpl(new Table(baseTableName));
		sel.addSelectColumn(new Column(baseTableName, "ROUTER_ID"));
		sel.addSelectColumn(new Column(childTableName, chileTableColName));
		sel.addJoin(new Join(baseTableName, childTableName, new String[] { "ROUTER_ID" }, new String[] { "ROUTER_ID" },
				Join.INNER_JOIN));
		DataObject dobj = DataAccess.get(sel);
		Iterator<Row> iter = dobj.getRows(baseTableName);
		Row row = null;
		long router_id = 0;
		while (iter.hasNext())
		{
			row = iter.next();
			router_id = (Long) row.get("ROUTER_ID");
			List<String> oldVsNew = new ArrayList<String>();
			// The old name is the current ID minus the offset: router 5000 with offset 4000 moves
			// Router_1000 to Router_5000.
			oldVsNew.add(getDirName((router_id - routerCalcValue), isWLC));
			oldVsNew.add(getDirName(router_id, isWLC));
			dirNameList.add(oldVsNew);
		}
	}

	private String getDirName(Long router_id, boolean isWLC)
	{
		return (isWLC) ? "WLCRouter_" + router_id : "Router_" + router_id;
	}

	private void moveFileOrDirectory(String srcLocation, String dstLocation, boolean deleteDstIFExist) throws IOException 
	{
		// Both relative paths are made absolute against the shared path or home directory before
		// any check.
		srcLocation = ITOMFosUtil.getInstance().getSharedPathOrHomeDir() + srcLocation;
		dstLocation = ITOMFosUtil.getInstance().getSharedPathOrHomeDir() + dstLocation;
		Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "Moving from " + srcLocation + " to " + dstLocation);
		// A missing source is logged and skipped, so routers with no existing data directory cause
		// no error.
		if (!new File(srcLocation).exists())
		{
			Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "Returning as " + srcLocation + " is not found ");
			return;
		}
		if (deleteDstIFExist && new File(dstLocation).exists())
		{
			Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO,	"Delete destination file/folder as " + dstLocation + " already exists ");
			// Commons IO move methods fail when the destination already exists, so it is removed
			// first when requested.
			FileUtils.deleteDirectory(new File(dstLocation));
		}
		if (new File(srcLocation).isDirectory())
		{
			FileUtils.moveDirectory(new File(srcLocation), new File(dstLocation));
		}
		else
		{
			FileUtils.moveFile(new File(srcLocation), new File(dstLocation));
		}
		Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "Moved from " + srcLocation + " to " + dstLocation + " successfully");
	}
	
	/**
	 * Removes TmpAggData/AggDetails.txt if present; any exception is printed and not rethrown, so
	 * the caller always continues to the flag update.
	 */
	private void deleteOldAggLoaderPendingFiles()
	{
		try
		{
			String aggDir = ITOMFosUtil.getInstance().getSharedPathOrHomeDir()+ "TmpAggData";
			File aggFile = new File(aggDir + File.separator + "AggDetails.txt");
			if(!aggFile.exists())
			{
				Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "File {0} doesn't exist, Skipping delete.", new Object[]{aggFile.toString()});
				return;
			}
			boolean result = aggFile.delete();
			Logger.getLogger("com.adventnet.opmeenfa").log(Level.INFO, "Deleting file {0} with status {1} ", new Object[]{aggFile.toString(), result});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
