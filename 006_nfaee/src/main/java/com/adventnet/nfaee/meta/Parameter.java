package com.adventnet.nfaee.meta;

/**
 * One entry of conf/NFAEE/NFAEEParameterCatalog.xml: an id given in the order of reading, the NAME and the PVALUE.
 */
public class Parameter {

    private final int id;
    private final String name;
    private final String value;

    public Parameter(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "<NFAEEParameter ID=\"" + id + "\" NAME=\"" + name + "\" PVALUE=\"" + value + "\"/>";
    }
}
