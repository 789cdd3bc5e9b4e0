/* Stand-in for the host product's (OpManager) persistence service object, as NetFlowPersistenceRemote.getPersistence()
   hands it out: the same reads and writes as DataAccess, plus reads of a personality (a table with the tables
   whose foreign keys point at it). */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public class Persistence {

    public DataObject constructDataObject() throws DataAccessException {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject getForPersonality(String personality, Criteria criteria) throws DataAccessException {
        return DataAccess.getForPersonality(personality, criteria);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }
}
