/*
 * Keeps each Parameter in two insertion-ordered maps, one keyed by id and one by name, which the
 * synchronized methods update together; the list methods return new arrays in the order of the id
 * map.
 */
package com.adventnet.nfaee.meta;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of NFAEEParameterCatalog, kept in the order they were added and looked up by id or by name.
 */
public class ParameterSet {

    private final Map<Integer, Parameter> byId = new LinkedHashMap<Integer, Parameter>();
    private final Map<String, Parameter> byName = new LinkedHashMap<String, Parameter>();

    public synchronized int size() {
        return byId.size();
    }

    public synchronized Integer getId(String name) {
        Parameter param = byName.get(name);
        return (param == null) ? null : param.getId();
    }

    public synchronized String getName(Integer id) {
        Parameter param = byId.get(id);
        return (param == null) ? null : param.getName();
    }

    public synchronized Integer[] getIdList() {
        return byId.keySet().toArray(new Integer[0]);
    }

    public synchronized String[] getNameList() {
        return byName.keySet().toArray(new String[0]);
    }

    public synchronized Parameter[] getList() {
        return byId.values().toArray(new Parameter[0]);
    }

    public synchronized Parameter get(Integer id) {
        return byId.get(id);
    }

    public synchronized Parameter get(String name) {
        return byName.get(name);
    }

    /**
     * An existing name is replaced: its old id entry is removed first so the id map keeps no stale
     * entry, e.g. adding (7, "X") over (3, "X") leaves only id 7, while the name "X" keeps its
     * original position in the name map.
     */
    public synchronized void add(Parameter param) {
        Parameter old = byName.get(param.getName());
        if (old != null) {
            byId.remove(old.getId());
        }
        byId.put(param.getId(), param);
        byName.put(param.getName(), param);
    }

    public synchronized void remove(Integer id) {
        // Removal is by id; the name entry is removed only when the id was present.
        Parameter param = byId.remove(id);
        if (param != null) {
            byName.remove(param.getName());
        }
    }
}
