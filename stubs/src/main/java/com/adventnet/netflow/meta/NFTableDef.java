/* Stand-in for the host product's (NetFlow Analyzer) NFTableDef: a table definition (name, columns) and its
 * CREATE TABLE statement. */
package com.adventnet.netflow.meta;

public class NFTableDef {

    private final String tableName;
    private final NFColumnDef[] columns;

    public NFTableDef(String tableName, NFColumnDef[] columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    public NFColumnDef[] getTableColumns() {
        return columns;
    }

    /** CREATE TABLE statement (PostgreSQL types; the database argument names the dialect, only PostgreSQL here). */
    public String getCreateTableQuery(String database) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(columns[i].getName()).append(' ').append(columns[i].getType());
        }
        return sql.append(')').toString();
    }
}
