/*
 * Describes how one conf table relates to a base table or a map table: the table names, the column
 * mapping for each, optional file names and a send-by column. ConfDataQueryInfo builds entries
 * with the four-argument constructor. toString prints an entry as nested XML-like elements for
 * display.
 */
package com.adventnet.nfaee.persistence;

/**
 * This class is a data bean which holds the confdata table related
 * information.  Like tablenames, columns that is involed in the data
 * updation and collection  from the device.
 *
 */

public class ConfDataTable 
{
	/**
	 * Type codes for the four-argument constructor; they decide whether the other table name and
	 * columns are stored as base data or map data.
	 */
	public static final int BASETABLE = 1;
	public static final int MAPTABLE =2;

	private String confTblName = null;
	private String mapTblName = null;
	private String baseTblName = null;
	/**
	 * Printed by toString as the SendColumnById attribute.
	 */
	private String sendbycol = null;
	private String confTblFileName = null;
	private String baseTblFileName = null;
	private String mapTblFileName = null;

	private ConfDataColumn[] baseTblColumns = null;
	private ConfDataColumn[] mapTblColumns = null;

	/**
	 * Sets only the conf table name and the send-by column; the other names and columns stay null
	 * until their setters run.
	 */
	public ConfDataTable(String confTblName, String sendbycol) {
		this.confTblName = confTblName;
		this.sendbycol = sendbycol;
	}
	
	/**
	 * Any type other than BASETABLE, not only MAPTABLE, is stored as map data.
	 */
	public ConfDataTable(String confTblName, String othertblName, ConfDataColumn[] confdataCols, int type) {
		this.confTblName = confTblName;
		if (type ==  BASETABLE) {
			baseTblName = othertblName;
			setBaseTableColumns(confdataCols);
		} else {
			mapTblName = othertblName;
			setMapTableColumns(confdataCols);
		}
	}

	public void setConfTableName(String confTblName) {
		this.confTblName = confTblName;
	}

	public String getConfTableName() {
		return confTblName;
	}

	public void setSendByColumn(String sendbycol) {
		this.sendbycol = sendbycol;
	}

	public String getSendByColumn() {
		return sendbycol;
	}

	public void setBaseTableName(String baseTblName) { 
		this.baseTblName = baseTblName;
	}

	public String getBaseTableName() {
		return baseTblName;
	}

	public void  setMapTableName(String mapTblName) {
		this.mapTblName = mapTblName;
	}

	public String getMapTableName() {
		return mapTblName;
	}

	public void setConfTableFileName(String confTblFileName) {
		this.confTblFileName = confTblFileName;
	}

	public String getConfTableFileName() {
		return confTblFileName;
	}

	public void setBaseTableFileName(String baseTblFileName) {
		this.baseTblFileName = baseTblFileName;
	}

	public String  getBaseTableFileName() {
		return baseTblFileName;
	}

	public void setMapTableFileName(String mapTblFileName) {
		this.mapTblFileName = mapTblFileName;
	}

	public String  getMapTableFileName() {
		return  mapTblFileName;
	}

	public void setBaseTableColumns(ConfDataColumn[] baseTblColumns) {
		this.baseTblColumns = baseTblColumns;
	}

	public ConfDataColumn[] getBaseTableColumns() {
		return baseTblColumns;
	}

	public void setMapTableColumns(ConfDataColumn[] mapTblColumns) {
		this.mapTblColumns = mapTblColumns;
	}

	public ConfDataColumn[] getMapTableColumns() {
		return mapTblColumns;
	}

	/**
	 * The base and map sections are printed only when their column arrays are set, so an entry
	 * built for one type shows one section. Each map column gets an extra line break after the one
	 * its own toString adds; base columns do not.
	 */
	public String toString() {
		StringBuilder conf = new StringBuilder();
		conf.append("   <CollectorDataTable ConfTableName=\"").append(confTblName).append("\" SendColumnById= \"").append(getSendByColumn()).append("\"> \r\n");
		if (baseTblColumns != null) {
			conf.append("      <BaseTableMap Name=\"").append(getBaseTableName()).append("\"> \r\n");
			for (int i = 0; i<baseTblColumns.length; i++) {
				conf.append("         ").append(baseTblColumns[i].toString());
			}
			conf.append("      </BaseTableMap> \r\n");
		}
		if (mapTblColumns != null) {
			conf.append("      <MapTable Name=\"").append(getMapTableName()).append("\"> \r\n");
			for (int i = 0; i<mapTblColumns.length; i++) {
				conf.append("         ").append(mapTblColumns[i].toString()).append("\r\n");
			}
			conf.append("      </MapTable> \r\n");
		}
		conf.append("   </CollectorDataTable> \r\n");
		return conf.toString();
	}
}
