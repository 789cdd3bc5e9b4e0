package com.adventnet.nfaee.persistence;

/**
 * A table a collector sends to its Central Server, as described in
 * conf/NFAEE/CollectorDataTables.xml : the conf table with the column its
 * new rows are found by, and the base and map tables whose rows are built
 * from the conf table rows.
 *
 */

public class CollectorDataTable extends ConfDataTable
{
	public CollectorDataTable(String confTblName, String sendbycol) {
		super(confTblName, sendbycol);
		setConfTableFileName(confTblName);
	}

	public void setBaseTable(String baseTblName, ConfDataColumn[] cols) {
		setBaseTableName(baseTblName);
		setBaseTableColumns(cols);
		setBaseTableFileName(getConfTableName() + "_" + baseTblName);
	}

	public void setMapTable(String mapTblName, ConfDataColumn[] cols) {
		setMapTableName(mapTblName);
		setMapTableColumns(cols);
		setMapTableFileName(getConfTableName() + "_" + mapTblName);
	}
}
