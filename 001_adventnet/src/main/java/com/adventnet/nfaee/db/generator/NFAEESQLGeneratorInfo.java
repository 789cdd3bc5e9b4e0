package com.adventnet.nfaee.db.generator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;

/**
 * One <Query> of CSDataHandler.xml / ColDataHandler.xml: the table it applies to, the joins to add,
 * the column the scoping criterion is put on and the NFAEEThreadLocal key that holds the criterion value.
 */
public class NFAEESQLGeneratorInfo {

    private final String baseTable;
    private final Join[] joins;
    private final Column matchCrit;
    private final String queryParam;

    public NFAEESQLGeneratorInfo(String baseTable, Join[] joins, Column matchCrit, String queryParam) {
        this.baseTable = baseTable;
        this.joins = joins;
        this.matchCrit = matchCrit;
        this.queryParam = (queryParam == null) ? null : queryParam.trim();
    }

    public String getBaseTable() {
        return baseTable;
    }

    public Join[] getJoin() {
        return joins;
    }

    public Column getMatchCrit() {
        return matchCrit;
    }

    public String getQueryParam() {
        return queryParam;
    }
}
