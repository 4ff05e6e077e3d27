/*
 * Hands out ids that are unique for each sequence (an event family, "revision", ...) across every
 * writer of a ClickHouse dataset, using the identity_reservation table. A writer claims blocks of
 * 1000 ids by inserting (sequence, block_start, writer); the claim holds when its row is the
 * earliest inserted (by _block_number) of the rows whose blocks overlap it, otherwise the writer
 * tries the next block. Ids come from the claimed block one by one, always above the floor asked
 * for. canonicalId makes a retried publication reuse the id first registered under its key.
 */
package net.coreprotect.database.clickhouse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ClickHouseIdentityReservation {
    private static final long BLOCK_SIZE = 1000L;
    private static final int MAX_CLAIM_ATTEMPTS = 100;

    private final String reservationTable;
    private final UUID ownerId;
    /** Per sequence: the next id to hand out and the last id of the claimed block. */
    private final Map<String, long[]> blocks = new HashMap<>();

    public ClickHouseIdentityReservation(String reservationTable, UUID ownerId) {
        this.reservationTable = reservationTable;
        this.ownerId = ownerId;
    }

    /** A new id of the sequence, greater than floor. */
    public synchronized long next(Connection connection, String sequence, long floor) throws SQLException {
        long[] block = blocks.get(sequence);
        if (block == null || Math.max(block[0], floor + 1) > block[1]) {
            block = claim(connection, sequence, floor);
            blocks.put(sequence, block);
        }
        long id = Math.max(block[0], floor + 1);
        block[0] = id + 1;
        return id;
    }

    /** The id first registered under key; registers candidate when the key is new. */
    public long canonicalId(Connection connection, String key, long candidate) throws SQLException {
        Long existing = earliestStart(connection, key);
        if (existing != null) {
            return existing;
        }
        insert(connection, key, candidate);
        Long first = earliestStart(connection, key);
        return first == null ? candidate : first;
    }

    private long[] claim(Connection connection, String sequence, long floor) throws SQLException {
        for (int attempt = 0; attempt < MAX_CLAIM_ATTEMPTS; attempt++) {
            long start;
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT count(),max(block_start) FROM " + reservationTable + " WHERE sequence=?")) {
                query.setString(1, sequence);
                try (ResultSet result = query.executeQuery()) {
                    result.next();
                    start = result.getLong(1) == 0 ? Math.max(1L, floor + 1) : Math.max(floor + 1, result.getLong(2) + BLOCK_SIZE);
                }
            }
            insert(connection, sequence, start);
            try (PreparedStatement query = connection.prepareStatement("SELECT block_start,toString(writer_id) FROM "
                    + reservationTable + " WHERE sequence=? AND block_start>? AND block_start<? "
                    + "ORDER BY _block_number,block_start LIMIT 1")) {
                query.setString(1, sequence);
                query.setLong(2, start - BLOCK_SIZE);
                query.setLong(3, start + BLOCK_SIZE);
                try (ResultSet result = query.executeQuery()) {
                    if (result.next() && result.getLong(1) == start && ownerId.toString().equals(result.getString(2))) {
                        return new long[] {start, start + BLOCK_SIZE - 1};
                    }
                }
            }
        }
        throw new SQLException("Unable to reserve a ClickHouse identity block for " + sequence);
    }

    private Long earliestStart(Connection connection, String sequence) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement("SELECT block_start FROM " + reservationTable
                + " WHERE sequence=? ORDER BY _block_number,block_start LIMIT 1")) {
            query.setString(1, sequence);
            try (ResultSet result = query.executeQuery()) {
                return result.next() ? result.getLong(1) : null;
            }
        }
    }

    private void insert(Connection connection, String sequence, long blockStart) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + reservationTable + " (sequence,block_start,writer_id) VALUES (?,?,toUUID(?))")) {
            insert.setString(1, sequence);
            insert.setLong(2, blockStart);
            insert.setString(3, ownerId.toString());
            insert.executeUpdate();
        }
    }
}
