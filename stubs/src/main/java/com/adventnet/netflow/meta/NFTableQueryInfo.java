/* Stand-in for the host product's (NetFlow Analyzer) NFTableQueryInfo: table definitions read from the
 * database catalogue, cached by name; the raw flow table of every device flow type is the template table RawFlow. */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class NFTableQueryInfo {

    private static final NFTableQueryInfo INSTANCE = new NFTableQueryInfo();
    private static final String RAW_FLOW_TABLE = "RawFlow";
    private final ConcurrentHashMap<String, NFTableDef> defs = new ConcurrentHashMap<String, NFTableDef>();
    private volatile boolean init = false;

    public static NFTableQueryInfo getInstance() {
        return INSTANCE;
    }

    public boolean isInit() {
        return init;
    }

    /** Drops the cached definitions; they are read again from the catalogue when asked for. */
    public void reinitAll() {
        defs.clear();
        init = true;
    }

    public NFTableDef getRouterNFTable(Long flowType) {
        return getTableDef(RAW_FLOW_TABLE);
    }

    /** Definition of the table (columns in order with their types), or null when the table does not exist. */
    public NFTableDef getTableDef(String tableName) {
        NFTableDef def = defs.get(tableName.toLowerCase());
        if (def == null) {
            LinkedList<Object> values = new LinkedList<Object>();
            values.add(tableName);
            Vector<Vector<String>> rows = DBQueryUtil.getInstance().getResult("select a.attname, format_type(a.atttypid, a.atttypmod) "
                    + "from pg_attribute a where a.attrelid = to_regclass(?) and a.attnum > 0 and not a.attisdropped order by a.attnum", 2, values);
            if (rows.isEmpty()) {
                return null;
            }
            NFColumnDef[] cols = new NFColumnDef[rows.size()];
            for (int i = 0; i < cols.length; i++) {
                cols[i] = new NFColumnDef(rows.get(i).get(0), rows.get(i).get(1));
            }
            def = new NFTableDef(tableName, cols);
            defs.put(tableName.toLowerCase(), def);
        }
        return def;
    }
}
