/* Stand-in for the host product's (OpManager persistence) SequenceGenerator: a named generator of unique values,
   here a PostgreSQL sequence; setValue moves the sequence so the next value follows the given one. */
package com.adventnet.db.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SequenceGenerator {
    protected String name;

    public void init(String name) throws PersistenceException {
        this.name = name;
    }

    public Object setValue(Object val) throws DataAccessException {
        long v = ((Number) val).longValue();
        if (v < 1) {
            return val;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT setval(?::regclass, ?)")) {
            ps.setString(1, name);
            ps.setLong(2, v);
            ps.executeQuery().close();
        } catch (SQLException e) {
            throw new DataAccessException("Cannot set sequence " + name + " to " + v + ": " + e.getMessage(), e);
        }
        return val;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
