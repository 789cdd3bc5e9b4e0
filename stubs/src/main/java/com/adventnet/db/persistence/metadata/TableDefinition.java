/* Stand-in for the host product's (OpManager persistence) TableDefinition: columns in ordinal order, primary key
   and foreign-key links of one table, read from the database metadata (MetaDataUtil). Names are upper case. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition implements Serializable {

    /** A foreign key between this table's columns and another table's: to a parent, or from a child. */
    public static final class Link implements Serializable {
        public final String table;
        public final String[] columns;
        public final String[] otherColumns;
        public final boolean toParent;

        public Link(String table, String[] columns, String[] otherColumns, boolean toParent) {
            this.table = table;
            this.columns = columns;
            this.otherColumns = otherColumns;
            this.toParent = toParent;
        }
    }

    private final String tableName;
    private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
    private final List<String> pk = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        columns.put(cd.getColumnName().toUpperCase(), cd);
    }

    public ColumnDefinition getColumnDefinitionByName(String name) {
        return name == null ? null : columns.get(name.toUpperCase());
    }

    public List<String> getColumnNames() {
        return new ArrayList<>(columns.keySet());
    }

    public List<String> getPrimaryKey() {
        return pk;
    }

    /** Foreign keys of this table (to its parents) and of other tables pointing at it (its children). */
    public List<Link> getLinks() {
        return links;
    }
}
