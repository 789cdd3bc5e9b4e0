/* Stand-in for the host product's (NetFlow Analyzer) TestSequenceGenerator: a long sequence handed out in batches,
   the end of the current batch kept in table SeqGenState (SEQNAME, CURRENTBATCHEND) so that values survive restarts.
   The values themselves come from the column's PostgreSQL sequence (as all generated values of the persistence
   stand-in): a new batch and setValue move that sequence up to the batch start / the value, never down. */
package com.adventnet.netflow.db.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TestSequenceGenerator extends SequenceGenerator {
    protected static RelationalAPI seqApi;
    protected long startValue = 1;
    protected int batchSize = 100;
    protected Long currVal;
    protected long batchEnd;

    public static void initSeqApi() {
        seqApi = RelationalAPI.getInstance();
    }

    @Override
    public void init(String name) throws PersistenceException {
        this.name = name;
        if (seqApi == null) {
            initSeqApi();
        }
        getNextBatch();
    }

    public Object getStartValue() {
        return startValue;
    }

    public Object getMaxValue() {
        return Long.MAX_VALUE;
    }

    /** Reserves the next batch: from the stored batch end + 1 (or the start value) to batchSize values further. */
    protected synchronized void getNextBatch() throws PersistenceException {
        try (Connection c = seqApi.getConnection()) {
            c.setAutoCommit(false);
            Long end = storedEnd(c);
            long start = end == null ? (Long) getStartValue() : end + 1;
            long newEnd = Math.min(start + batchSize - 1, (Long) getMaxValue());
            store(c, newEnd, end == null);
            raise(c, start - 1);
            c.commit();
            currVal = start - 1;
            batchEnd = newEnd;
        } catch (SQLException e) {
            throw new PersistenceException("Cannot reserve a batch of sequence " + name + ": " + e.getMessage(), e);
        }
    }

    /** Moves the sequence up to val (never down) and returns the current value. */
    @Override
    public synchronized Object setValue(Object val) throws DataAccessException {
        long v = ((Number) val).longValue();
        if (currVal == null || v > currVal) {
            currVal = v;
            try (Connection c = seqApi.getConnection()) {
                raise(c, v);
                if (v > batchEnd) {
                    store(c, v, storedEnd(c) == null);
                    batchEnd = v;
                }
            } catch (SQLException e) {
                throw new DataAccessException("Cannot store sequence " + name + ": " + e.getMessage(), e);
            }
        }
        return currVal;
    }

    /** Moves the PostgreSQL sequence up so that its next value follows v (never down). */
    private void raise(Connection c, long v) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT setval(?::regclass, ?) WHERE ? > coalesce(pg_sequence_last_value(?::regclass), 0)")) {
            ps.setString(1, name);
            ps.setLong(2, v);
            ps.setLong(3, v);
            ps.setString(4, name);
            ps.executeQuery().close();
        }
    }

    private Long storedEnd(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT CURRENTBATCHEND FROM SeqGenState WHERE SEQNAME = ? FOR UPDATE")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private void store(Connection c, long end, boolean insert) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(insert ? "INSERT INTO SeqGenState (CURRENTBATCHEND, SEQNAME) VALUES (?, ?)"
                : "UPDATE SeqGenState SET CURRENTBATCHEND = ? WHERE SEQNAME = ?")) {
            ps.setLong(1, end);
            ps.setString(2, name);
            ps.executeUpdate();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + " current " + currVal + ", batch end " + batchEnd + "]";
    }
}
