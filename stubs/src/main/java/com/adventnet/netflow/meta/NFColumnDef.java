/* Stand-in for the host product's (NetFlow Analyzer) NFColumnDef: one column of a table definition. */
package com.adventnet.netflow.meta;

public class NFColumnDef {

    private final String name;
    private final String type;

    public NFColumnDef(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    String getType() {
        return type;
    }
}
