/*
 * Gathers what one configuration select needs: the prepared SelectQuery, base and map table
 * descriptions, criteria for its joins, a top-level criterion and an optional custom handler.
 * Callers register tables and criteria first. They then call getUpdatedSelectQuery with a value
 * map, which writes each built criterion into the query before it runs.
 */
package com.adventnet.nfaee.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfDataQueryInfo
{
	private SelectQuery selQueryOne = null;
	private ArrayList baseTblList = null;
	private ArrayList mapTblList = null;
	private ArrayList selCritList = null;
	private ArrayList selJoinList = null;
	private ConfDataCriteria selQryCriteria = null;
	private String[] selTableNames = null;
	private String[] baseTableNames = null;
	private String[] mapTableNames = null;
	private ConfCustomDataHandler dynConfHandle = null;

	public ArrayList getBaseTableList() {
		return baseTblList;
	}

	/**
	 * The conf table name is taken from the first column's reference table, so cols must be
	 * non-empty and its first entry must be a reference column. The constructor stores the
	 * columns, and setBaseTableColumns then stores the same array again.
	 */
	public void addBaseTable(String baseTblName, ConfDataColumn[] cols) {
		if (baseTblList == null) {
			baseTblList = new ArrayList();
		}

		String refTblName = cols[0].getRefTableName();
		ConfDataTable confTbl = new ConfDataTable(refTblName,baseTblName,cols,ConfDataTable.BASETABLE);
		confTbl.setBaseTableColumns(cols);
		baseTblList.add(confTbl);
	}

	public ArrayList getMapTableList() {
		return mapTblList;
	}

	/**
	 * Works like addBaseTable but builds a MAPTABLE entry, so the columns are stored as map
	 * columns.
	 */
	public void addMapTable(String maptableName, ConfDataColumn[] cols) {
		if (mapTblList == null) {
			mapTblList = new ArrayList();
		}
		String confTblName = cols[0].getRefTableName();
		ConfDataTable confTbl = new ConfDataTable(confTblName, maptableName, cols, ConfDataTable.MAPTABLE);
		confTbl.setMapTableColumns(cols);
		mapTblList.add(confTbl);
	}

	public void  setSelTableNames(String[] selTableNames) {
		this.selTableNames = selTableNames;
	}
	public String[] getSelTableNames() {
		return  selTableNames;
	}

	public void setBaseTableNames(String[] baseTableNames) {
		this.baseTableNames = baseTableNames;
	}

	public String[]  getBaseTableNames() {
		return baseTableNames;
	}

	public void  setMapTableNames(String[] mapTableNames) {
		this.mapTableNames = mapTableNames;
	}

	public String[] getMapTableNames() {
		return mapTableNames;
	}

	public void setSelectQuery(SelectQuery selQueryOne) {
		this.selQueryOne = selQueryOne;
	}

	/**
	 * setSelectQuery must be called first, because this method returns selQueryOne and, when a
	 * top-level criterion exists, changes it. Each dynamic criterion is rebuilt from valueMap and
	 * set on the join at the same index. A null entry or a null result leaves that join's current
	 * criterion unchanged. Joins and query are modified in place, so each call overwrites the
	 * criteria set by the call before.
	 */
	public SelectQuery getUpdatedSelectQuery(HashMap valueMap) {
		if (selCritList != null) {
			Join join = null;
			int j = selCritList.size();
			ConfDataCriteria confDcrit = null;
			Criteria selCrit;
			for (int i = 0; i < j; i++) {
				confDcrit = (ConfDataCriteria)selCritList.get(i);
				join = (Join)selJoinList.get(i);
				if (confDcrit != null) {
					selCrit = confDcrit.getCriteria(valueMap);
					if (selCrit != null) {
						join.setCriteria(selCrit);	
					}
				}
			}
		}
		if (selQryCriteria != null) { 	
			selQueryOne.setCriteria(selQryCriteria.getCriteria(valueMap));
		}				
		return selQueryOne;
	}

	/**
	 * Criteria and joins go into two lists that are always appended together, so index i of one
	 * pairs with index i of the other in getUpdatedSelectQuery.
	 */
	public void addDynamicCriteria(Join selJoin, ConfDataCriteria selCrit) {
		if (selCritList == null) {
			selCritList = new ArrayList();
			selJoinList = new ArrayList();

		}
		selCritList.add(selCrit);
		selJoinList.add(selJoin);
	}

	public void setSelQueryCriteria(ConfDataCriteria selQryCriteria) {
		this.selQryCriteria = selQryCriteria;
	}

	public ConfDataCriteria getSelQueryCriteria() {
		return selQryCriteria;
	}

	public String toString() {
		StringBuilder rel = new StringBuilder();
		String end = " ] \r\n";
		if (selTableNames != null) {
			rel.append(" SelctTableList : [");
			for (int i = 0; i<selTableNames.length; i++) {
				rel.append(selTableNames[i]).append(" , ");
			}
			rel.append(end);
		} 
		if (baseTblList != null) {
			rel.append(" BaseTableList : [ ").append(baseTblList).append(end);
		}

		if (mapTblList != null) {
			rel.append(" MapTableList : [ ").append(mapTblList).append(end);
		}

		if (selJoinList != null) {			
			rel.append(" selJoinList : [ ").append(selJoinList).append(end);
		}
		if (selCritList != null) {
			rel.append(" Dynamic Criteria List : ").append(selCritList).append(end);
		}
		return rel.toString();
	}

	public void addDynamicHandler(ConfCustomDataHandler dynHandler) {
		this.dynConfHandle = dynHandler;
	}

	public ConfCustomDataHandler getDynConfHandler() {
		return dynConfHandle;
	}
}
