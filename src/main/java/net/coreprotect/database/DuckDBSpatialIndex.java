/*
 * A side table that lets DuckDB lookups of a world and x/z box read only part of a log table.
 * <prefix>spatial_cell keeps, for each family (log, container, chat, command), world and 32x32
 * column of blocks, the lowest and highest row id stored there; <prefix>spatial_state keeps the
 * highest id up to which every positioned row is counted in its cell. spatialTable turns a box
 * into a subquery over the id range of the cells it touches plus every id above that mark, so it
 * always holds every row in the box and results equal a plain scan.
 *
 * A consumer transaction stages the rows it inserts (begin, stage), writes their cells in the same
 * transaction (flush) and lets go of them after commit (publish) or failure (discard). A row staged
 * outside a transaction is written at once. Deleting rows only widens the ranges, but invalidate
 * and repairEmptyGaps rebuild the cells from the tables to keep them tight. The index keeps no
 * state outside the database besides the rows staged by open transactions.
 */
package net.coreprotect.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Handle;

public final class DuckDBSpatialIndex {
    private static final List<String> FAMILIES = List.of("log", "container", "chat", "command");
    private static final Map<Connection, Transaction> OPEN = Collections.synchronizedMap(new IdentityHashMap<>());

    /** One inserted row: its id and position (rows without a world or x/z have no cell). */
    public record Row(long id, String world, Integer x, Integer z) {
    }

    private record Cell(String family, String world, int x, int z) {
    }

    private DuckDBSpatialIndex() {
    }

    public static void createTable(Statement statement, String prefix) throws SQLException {
        statement.execute("CREATE TABLE IF NOT EXISTS " + prefix + "spatial_cell (family VARCHAR NOT NULL,world VARCHAR NOT NULL,"
                + "cell_x INTEGER NOT NULL,cell_z INTEGER NOT NULL,min_id BIGINT NOT NULL,max_id BIGINT NOT NULL,"
                + "PRIMARY KEY(family,world,cell_x,cell_z))");
        statement.execute("CREATE TABLE IF NOT EXISTS " + prefix + "spatial_state (family VARCHAR PRIMARY KEY,indexed_to BIGINT NOT NULL)");
        for (String family : FAMILIES) {
            if (indexedTo(statement.getConnection(), prefix, family) == null) {
                rebuild(statement.getConnection(), prefix, family);
            }
        }
    }

    public static Transaction begin(Handle handle, String prefix) {
        Transaction transaction = new Transaction(handle.getConnection(), prefix);
        OPEN.put(handle.getConnection(), transaction);
        return transaction;
    }

    public static void stage(Connection connection, String prefix, String family, List<Row> rows) {
        Transaction transaction = OPEN.get(connection);
        if (transaction != null && transaction.prefix.equals(prefix)) {
            transaction.staged.computeIfAbsent(family, key -> new ArrayList<>()).addAll(rows);
            return;
        }
        try {
            write(connection, prefix, family, rows);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to index DuckDB rows", e);
        }
    }

    /** Nothing but staged rows lives outside the database, and those belong to open transactions. */
    public static void reset() {
    }

    public static void invalidate(Connection connection, String prefix) throws SQLException {
        for (String family : FAMILIES) {
            rebuild(connection, prefix, family);
        }
    }

    public static void repairEmptyGaps(Connection connection, String prefix) throws SQLException {
        invalidate(connection, prefix);
    }

    /**
     * A FROM source holding at least every row of the family in the world and x/z box; the plain
     * table when the index cannot be read (not DuckDB, or no index yet).
     */
    public static String spatialTable(Connection connection, String prefix, String family, String alias, String world,
            int xMin, int xMax, int zMin, int zMax) {
        String table = prefix + family;
        try {
            if (!"DuckDB".equalsIgnoreCase(connection.getMetaData().getDatabaseProductName())) {
                return table;
            }
            Long indexedTo = indexedTo(connection, prefix, family);
            if (indexedTo == null) {
                return table;
            }
            try (PreparedStatement query = connection.prepareStatement("SELECT MIN(min_id),MAX(max_id) FROM " + prefix
                    + "spatial_cell WHERE family=? AND world=? AND cell_x BETWEEN ? AND ? AND cell_z BETWEEN ? AND ?")) {
                query.setString(1, family);
                query.setString(2, world);
                query.setInt(3, xMin >> 5);
                query.setInt(4, xMax >> 5);
                query.setInt(5, zMin >> 5);
                query.setInt(6, zMax >> 5);
                try (ResultSet result = query.executeQuery()) {
                    result.next();
                    long min = result.getLong(1);
                    String range = result.wasNull() ? "" : "id BETWEEN " + min + " AND " + result.getLong(2) + " OR ";
                    return "(SELECT * FROM " + table + " WHERE " + range + "id>" + indexedTo + ") " + alias;
                }
            }
        } catch (SQLException | RuntimeException e) {
            return table;
        }
    }

    private static Long indexedTo(Connection connection, String prefix, String family) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement("SELECT indexed_to FROM " + prefix + "spatial_state WHERE family=?")) {
            query.setString(1, family);
            try (ResultSet result = query.executeQuery()) {
                return result.next() ? result.getLong(1) : null;
            }
        }
    }

    private static void rebuild(Connection connection, String prefix, String family) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + prefix + "spatial_cell WHERE family=?");
                PreparedStatement insert = connection.prepareStatement("INSERT INTO " + prefix + "spatial_cell "
                        + "SELECT CAST(? AS VARCHAR),world,CAST(FLOOR(x/32.0) AS INTEGER) AS cx,CAST(FLOOR(z/32.0) AS INTEGER) AS cz,"
                        + "MIN(id),MAX(id) FROM " + prefix + family
                        + " WHERE world IS NOT NULL AND x IS NOT NULL AND z IS NOT NULL GROUP BY world,cx,cz");
                PreparedStatement state = connection.prepareStatement("INSERT OR REPLACE INTO " + prefix + "spatial_state "
                        + "SELECT CAST(? AS VARCHAR),COALESCE(MAX(id),0) FROM " + prefix + family)) {
            delete.setString(1, family);
            delete.executeUpdate();
            insert.setString(1, family);
            insert.executeUpdate();
            state.setString(1, family);
            state.executeUpdate();
        }
    }

    private static void write(Connection connection, String prefix, String family, List<Row> rows) throws SQLException {
        Map<Cell, long[]> cells = new LinkedHashMap<>();
        long highest = Long.MIN_VALUE;
        for (Row row : rows) {
            highest = Math.max(highest, row.id());
            if (row.world() != null && row.x() != null && row.z() != null) {
                long[] range = cells.computeIfAbsent(new Cell(family, row.world(), row.x() >> 5, row.z() >> 5),
                        key -> new long[] {row.id(), row.id()});
                range[0] = Math.min(range[0], row.id());
                range[1] = Math.max(range[1], row.id());
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        try (PreparedStatement upsert = connection.prepareStatement("INSERT INTO " + prefix + "spatial_cell VALUES (?,?,?,?,?,?) "
                + "ON CONFLICT (family,world,cell_x,cell_z) DO UPDATE SET min_id=LEAST(min_id,EXCLUDED.min_id),"
                + "max_id=GREATEST(max_id,EXCLUDED.max_id)");
                PreparedStatement state = connection.prepareStatement("UPDATE " + prefix + "spatial_state "
                        + "SET indexed_to=GREATEST(indexed_to,?) WHERE family=?")) {
            for (Map.Entry<Cell, long[]> cell : cells.entrySet()) {
                upsert.setString(1, family);
                upsert.setString(2, cell.getKey().world());
                upsert.setInt(3, cell.getKey().x());
                upsert.setInt(4, cell.getKey().z());
                upsert.setLong(5, cell.getValue()[0]);
                upsert.setLong(6, cell.getValue()[1]);
                upsert.addBatch();
            }
            if (!cells.isEmpty()) {
                upsert.executeBatch();
            }
            state.setLong(1, highest);
            state.setString(2, family);
            state.executeUpdate();
        }
    }

    /** The rows one consumer transaction inserted, until its commit or failure. */
    public static final class Transaction {
        private final Connection connection;
        private final String prefix;
        private final Map<String, List<Row>> staged = new LinkedHashMap<>();

        private Transaction(Connection connection, String prefix) {
            this.connection = connection;
            this.prefix = prefix;
        }

        /** Writes the staged rows' cells inside the still open transaction. */
        public void flush(Connection target) throws SQLException {
            for (Map.Entry<String, List<Row>> family : staged.entrySet()) {
                write(target, prefix, family.getKey(), family.getValue());
            }
            staged.clear();
        }

        public void publish() {
            OPEN.remove(connection, this);
        }

        public void discard() {
            staged.clear();
            OPEN.remove(connection, this);
        }
    }
}
