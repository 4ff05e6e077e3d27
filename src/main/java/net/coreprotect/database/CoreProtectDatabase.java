/*
 * Writes logged events to one of four SQL backends and runs lock, version, delete, purge and
 * maintenance operations against them. MySQL and SQLite assign ids themselves. DuckDB rows get ids
 * reserved in memory from per-family high-water marks, which are persisted to a high_water table,
 * and spatial rows are staged after each insert. ClickHouse stores every event, rollback revision,
 * lock change and version in one event table. Its rows are grouped into content-derived batches,
 * split by family and month, closed by a receipt row with count and hash, inserted with a
 * deduplication token and checked by reading the receipt back. The shared highWaterMarks map is
 * filled by initializeHighWaterMarks, advanced by reservations and publication, and read by
 * highWaterMark; if it is not initialized first, DuckDB reservations for a family start from zero.
 */
package net.coreprotect.database;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.coreprotect.consumer.ContainerLogEntry;
import net.coreprotect.consumer.EventPreparationException;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.consumer.RollbackUpdateEntry;
import net.coreprotect.database.clickhouse.ClickHouseIdentityReservation;
import net.coreprotect.database.clickhouse.ClickHouseSchema;
import net.coreprotect.hikari.HikariDataSource;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.PreparedBatch;
import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.core.statement.Update;

/**
 * Owns the pooled data source and closes it together with the ClickHouse identity. The public
 * constructor leaves every ClickHouse-specific field null, so those paths are reachable only
 * through the package-private constructor.
 */
public final class CoreProtectDatabase implements AutoCloseable {

    /**
     * Lock status values; updateDatabaseLock stores whatever int it receives without checking it
     * against these constants.
     */
    public static final int DATABASE_LOCK_INACTIVE = 0;

    public static final int DATABASE_LOCK_ACTIVE = 1;

    /**
     * Families whose highest id is tracked; for version the id lives in the rowid column rather
     * than id.
     */
    private static final List<String> ID_FAMILIES = List.of("log", "container", "chat", "command", "version");

    /**
     * Families whose ClickHouse rows are grouped by calendar month; every other family, such as
     * version and database_lock, is grouped under month 0.
     */
    private static final List<String> CLICKHOUSE_MONTHLY_FAMILIES = List.of("log", "container", "chat", "command");

    /**
     * Maximum number of distinct timestamps sent in one month-lookup query; 10000 distinct stamps
     * become chunks of 4096, 4096 and 1808.
     */
    private static final int CLICKHOUSE_PARTITION_LOOKUP_ROWS = 4096;

    /**
     * Column order must match the argument order of prepared.add in publishClickHousePartition;
     * there are 26 columns.
     */
    private static final String CLICKHOUSE_EVENT_COLUMNS = "dataset_id,producer_id,batch_id,batch_sequence,family,"
            + "id,revision,logged_at_utc,actor,action,world,x,y,z,data,container_type,item_type,item_data,amount,"
            + "rolled_back,lock_status,lock_time,version,meta_key,meta_value,record_kind";

    /**
     * One placeholder for each of the 26 columns in CLICKHOUSE_EVENT_COLUMNS.
     */
    private static final String CLICKHOUSE_EVENT_VALUES = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";

    private final HikariDataSource dataSource;

    private final Jdbi jdbi;

    private final DatabaseType type;

    private final String tablePrefix;

    private final String clickHouseEventTable;

    private final String clickHouseHighWaterTable;

    private final UUID datasetId;

    private final UUID producerId;

    private final ClickHouseSchema.Identity clickHouseIdentity;

    private final ClickHouseIdentityReservation clickHouseReservations;

    /**
     * Highest known id per family. It is a ConcurrentHashMap, since only reserveIds is synchronized
     * when touching it while publication and highWaterMark reach it from other threads. For
     * ClickHouse it serves as the floor for new reservations rather than as the answer to
     * highWaterMark.
     */
    private final Map<String, AtomicLong> highWaterMarks = new ConcurrentHashMap<>();

    /**
     * Builds a MySQL or SQLite instance with no table prefix and no ClickHouse dataset, producer
     * or identity.
     */
    public CoreProtectDatabase(HikariDataSource dataSource, boolean mysql) {
        this(dataSource, mysql ? DatabaseType.MYSQL : DatabaseType.SQLITE, "", null, null, null, null, null);
    }

    /**
     * Full constructor; the ClickHouse arguments may be null for the row-store and DuckDB types,
     * but ClickHouse paths dereference datasetId and clickHouseReservations.
     */
    CoreProtectDatabase(HikariDataSource dataSource, DatabaseType type, String tablePrefix,
            String clickHouseEventTable, String clickHouseHighWaterTable, UUID datasetId, UUID producerId,
            ClickHouseSchema.Identity clickHouseIdentity) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.jdbi = Jdbi.create(this.dataSource);
        this.type = Objects.requireNonNull(type, "type");
        // A null prefix becomes the empty string, so table names are then the bare family names.
        this.tablePrefix = Objects.requireNonNullElse(tablePrefix, "");
        this.clickHouseEventTable = clickHouseEventTable;
        this.clickHouseHighWaterTable = clickHouseHighWaterTable;
        this.datasetId = datasetId;
        this.producerId = producerId;
        this.clickHouseIdentity = clickHouseIdentity;
        // The reservation helper exists only when an identity is supplied and gets a fresh random
        // UUID per instance. Two instances over the same identity therefore reserve under
        // different owners.
        this.clickHouseReservations = clickHouseIdentity == null ? null
                : new ClickHouseIdentityReservation(clickHouseIdentity.reservationTable(), UUID.randomUUID());
    }

    public HikariDataSource dataSource() {
        return dataSource;
    }

    public Jdbi jdbi() {
        return jdbi;
    }

    public DatabaseType type() {
        return type;
    }

    public String tablePrefix() {
        return tablePrefix;
    }

    public boolean isMysql() {
        return type.isMysql();
    }

    public boolean isSqlite() {
        return type.isSqlite();
    }

    public boolean isDuckDB() {
        return type.isDuckDB();
    }

    public boolean isClickHouse() {
        return type.isClickHouse();
    }

    public boolean isColumnar() {
        return type.isColumnar();
    }

    /**
     * ClickHouse delegates to the schema helper, which receives the time range and ids. Other
     * backends ignore fromMillis, toMillis and ids and return the prefixed family table.
     */
    public String lookupTable(String family, Long fromMillis, Long toMillis, List<Long> ids) {
        return isClickHouse() ? ClickHouseSchema.lookupTable(clickHouseEventTable, datasetId, family, fromMillis,
                toMillis, ids) : tablePrefix + family;
    }

    /**
     * Seeds each tracked family's mark with the larger of the stored high-water value and the real
     * maximum id. This keeps ids from going backwards after rows at the top are deleted. For
     * example, a stored 120 and a MAX(id) of 100 give a mark of 120, so the next DuckDB id is 121.
     * MySQL and SQLite return immediately and keep no marks.
     */
    void initializeHighWaterMarks() {
        if (!isColumnar()) {
            return;
        }
        jdbi.useHandle(handle -> {
            Map<String, Long> stored = new HashMap<>();
            // DuckDB keeps its marks in its own prefixed high_water table; ClickHouse reads the
            // shared high-water table with FINAL, filtered to this dataset.
            if (isDuckDB()) {
                handle.createQuery("SELECT family,high_water FROM " + tablePrefix + "high_water")
                        .map((rs, context) -> Map.entry(rs.getString(1), rs.getLong(2)))
                        .forEach(entry -> stored.merge(entry.getKey(), entry.getValue(), Math::max));
            } else {
                handle.createQuery("SELECT family,high_water FROM " + clickHouseHighWaterTable
                        + " FINAL WHERE dataset_id=toUUID(:dataset)").bind("dataset", datasetId.toString())
                        .map((rs, context) -> Map.entry(rs.getString(1), rs.getLong(2)))
                        .forEach(entry -> stored.merge(entry.getKey(), entry.getValue(), Math::max));
            }
            for (String family : ID_FAMILIES) {
                String column = family.equals("version") ? "rowid" : "id";
                // COALESCE turns an empty table's NULL maximum into 0, so a fresh family starts at
                // 0.
                long actual = handle.createQuery("SELECT COALESCE(MAX(" + column + "),0) FROM " + tablePrefix + family)
                        .mapTo(Long.class).one();
                highWaterMarks.put(family,
                        new AtomicLong(Math.max(actual, stored.getOrDefault(family, 0L).longValue())));
            }
        });
    }

    /**
     * Inserts log, chat and command entries in one call and returns the total row count.
     * ClickHouse goes to the event-table path. DuckDB first reserves a contiguous id block per
     * family, and each entry's id is the block start plus its list index. For example, a mark of
     * 100 with three log entries yields ids 101 to 103 and leaves the mark at 103. MySQL and
     * SQLite omit the id column and let the database assign it.
     */
    public int insertLogBatch(Handle handle, String logTableName, String chatTableName, String commandTableName,
            List<LogEntry> logEntries, List<LogEntry> chatEntries, List<LogEntry> commandEntries) {
        Objects.requireNonNull(handle, "handle");
        if (isClickHouse()) {
            return insertClickHouseLogBatch(handle, logEntries, chatEntries, commandEntries);
        }
        boolean explicitIds = isDuckDB();
        // A zero-size list still calls reserveIds, which returns 1 without moving the mark, and
        // its batch is later skipped by executeBatch.
        long logId = explicitIds ? reserveIds(handle, "log", logEntries.size()) : 0L;
        long chatId = explicitIds ? reserveIds(handle, "chat", chatEntries.size()) : 0L;
        long commandId = explicitIds ? reserveIds(handle, "command", commandEntries.size()) : 0L;
        PreparedBatch logInsert = handle.prepareBatch("INSERT INTO " + logTableName + (explicitIds
                ? " (id,logged_at_utc,actor,action,world,x,y,z,data) VALUES (?,?,?,?,?,?,?,?,?)"
                : " (logged_at_utc,actor,action,world,x,y,z,data) VALUES (?,?,?,?,?,?,?,?)"));
        PreparedBatch chatInsert = handle.prepareBatch("INSERT INTO " + chatTableName + (explicitIds
                ? " (id,logged_at_utc,actor,world,x,y,z,message) VALUES (?,?,?,?,?,?,?,?)"
                : " (logged_at_utc,actor,world,x,y,z,message) VALUES (?,?,?,?,?,?,?)"));
        PreparedBatch commandInsert = handle.prepareBatch("INSERT INTO " + commandTableName + (explicitIds
                ? " (id,logged_at_utc,actor,world,x,y,z,message) VALUES (?,?,?,?,?,?,?,?)"
                : " (logged_at_utc,actor,world,x,y,z,message) VALUES (?,?,?,?,?,?,?)"));
        // A binding failure is rethrown as EventPreparationException carrying the entry, so the
        // caller can tell which event could not be prepared.
        for (int index = 0; index < logEntries.size(); index++) {
            LogEntry entry = logEntries.get(index);
            try {
                if (explicitIds) {
                    logInsert.add(logId + index, entry.loggedAtUtcMillis(), entry.actor(), entry.action(),
                            entry.world(), entry.x(), entry.y(), entry.z(), entry.data());
                } else {
                    logInsert.add(entry.loggedAtUtcMillis(), entry.actor(), entry.action(), entry.world(), entry.x(),
                            entry.y(), entry.z(), entry.data());
                }
            } catch (Exception exception) {
                throw new EventPreparationException(entry, exception);
            }
        }
        for (int index = 0; index < chatEntries.size(); index++) {
            LogEntry entry = chatEntries.get(index);
            try {
                if (explicitIds) {
                    chatInsert.add(chatId + index, entry.loggedAtUtcMillis(), entry.actor(), entry.world(), entry.x(),
                            entry.y(), entry.z(), entry.data());
                } else {
                    chatInsert.add(entry.loggedAtUtcMillis(), entry.actor(), entry.world(), entry.x(), entry.y(),
                            entry.z(), entry.data());
                }
            } catch (Exception exception) {
                throw new EventPreparationException(entry, exception);
            }
        }
        for (int index = 0; index < commandEntries.size(); index++) {
            LogEntry entry = commandEntries.get(index);
            try {
                if (explicitIds) {
                    commandInsert.add(commandId + index, entry.loggedAtUtcMillis(), entry.actor(), entry.world(),
                            entry.x(), entry.y(), entry.z(), entry.data());
                } else {
                    commandInsert.add(entry.loggedAtUtcMillis(), entry.actor(), entry.world(), entry.x(), entry.y(),
                            entry.z(), entry.data());
                }
            } catch (Exception exception) {
                throw new EventPreparationException(entry, exception);
            }
        }
        // executeBatch skips empty batches and demands exactly one affected row per entry, so the
        // sum equals the number of entries inserted.
        int inserted = executeBatch(logInsert, logEntries.size()) + executeBatch(chatInsert, chatEntries.size())
                + executeBatch(commandInsert, commandEntries.size());
        // Staging happens after the inserts on the same connection and uses the same id bases.
        // Each spatial row therefore points at the id its event was inserted under.
        if (isDuckDB()) {
            DuckDBSpatialIndex.stage(handle.getConnection(), tablePrefix, "log", spatialRows(logEntries, logId));
            DuckDBSpatialIndex.stage(handle.getConnection(), tablePrefix, "chat", spatialRows(chatEntries, chatId));
            DuckDBSpatialIndex.stage(handle.getConnection(), tablePrefix, "command",
                    spatialRows(commandEntries, commandId));
        }
        return inserted;
    }

    /**
     * Inserts container events and returns the entry count. An empty list returns 0 before any id
     * is reserved or batch is built. ClickHouse assigns ids only to entries still at 0 and derives
     * the batch id from the entries' storage tokens, so the same entries produce the same batch
     * identity again. DuckDB and the row stores follow the same explicit-id versus database-id
     * split as insertLogBatch.
     */
    public int insertContainerBatch(Handle handle, String tableName, List<ContainerLogEntry> entries) {
        Objects.requireNonNull(handle, "handle");
        if (entries.isEmpty()) {
            return 0;
        }
        if (isClickHouse()) {
            assignContainerIds(handle, entries);
            UUID batchId = batchIdentity("container",
                    entries.stream().map(ContainerLogEntry::storageToken).toList());
            ClickHouseEventBatch batch = clickHouseEventBatch(handle, batchId);
            int index = 0;
            // The index advances only after a row is added successfully; any failure leaves the
            // loop through EventPreparationException.
            while (index < entries.size()) {
                ContainerLogEntry entry = entries.get(index);
                try {
                    // New container events are published at revision 0 with rolled_back 0 and no
                    // lock state; the action and container columns are filled, and data is null.
                    addClickHouseEvent(batch, batchId, index, "container", entry.storageId(), 0L,
                            entry.loggedAtUtcMillis(), entry.actor(), entry.action(), entry.world(), entry.x(),
                            entry.y(), entry.z(), null, entry.containerType(), entry.itemType(), entry.itemData(),
                            entry.amount(), 0, 0, 0L, "", "", "");
                    index++;
                } catch (Exception exception) {
                    throw new EventPreparationException(entry, exception);
                }
            }
            // Nothing reaches ClickHouse until execute, which splits the rows into per-month
            // partitions and publishes each one with a receipt.
            batch.execute();
            return entries.size();
        }
        boolean explicitIds = isDuckDB();
        long firstId = explicitIds ? reserveIds(handle, "container", entries.size()) : 0L;
        String sql = "INSERT INTO " + tableName + (explicitIds
                ? " (id,logged_at_utc,actor,action,world,x,y,z,container_type,item_type,item_data,amount) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
                : " (logged_at_utc,actor,action,world,x,y,z,container_type,item_type,item_data,amount) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
        PreparedBatch batch = handle.prepareBatch(sql);
        for (int index = 0; index < entries.size(); index++) {
            ContainerLogEntry entry = entries.get(index);
            try {
                if (explicitIds) {
                    batch.add(firstId + index, entry.loggedAtUtcMillis(), entry.actor(), entry.action(), entry.world(),
                            entry.x(), entry.y(), entry.z(), entry.containerType(), entry.itemType(), entry.itemData(),
                            entry.amount());
                } else {
                    batch.add(entry.loggedAtUtcMillis(), entry.actor(), entry.action(), entry.world(), entry.x(),
                            entry.y(), entry.z(), entry.containerType(), entry.itemType(), entry.itemData(),
                            entry.amount());
                }
            } catch (Exception exception) {
                throw new EventPreparationException(entry, exception);
            }
        }
        int inserted = executeBatch(batch, entries.size());
        // Staged spatial rows reuse firstId, so their ids line up with the ids bound in the insert
        // above.
        if (isDuckDB()) {
            DuckDBSpatialIndex.stage(handle.getConnection(), tablePrefix, "container",
                    containerSpatialRows(entries, firstId));
        }
        return inserted;
    }

    /**
     * Flips rolled_back from an expected value to the next value for listed row ids and returns
     * how many rows changed. Null entries and entries without ids are skipped before any query is
     * built. Row stores run a conditional UPDATE, so rows whose flag no longer equals expected are
     * left untouched and are not counted.
     */
    public int applyRollbackUpdates(Handle handle, List<RollbackUpdateEntry> entries) {
        if (!isClickHouse()) {
            int rows = 0;
            for (RollbackUpdateEntry entry : entries) {
                if (entry == null || entry.rowIds().isEmpty()) {
                    continue;
                }
                rows += handle.createUpdate("UPDATE " + entry.tableName()
                        + " SET rolled_back=:next WHERE rolled_back=:expected AND id IN (<ids>)")
                        .bind("next", entry.next()).bind("expected", entry.expected())
                        .bindList("ids", entry.rowIds()).execute();
            }
            return rows;
        }
        // ClickHouse rows are not updated in place. The current version of each matching row is
        // read with FINAL, and a copy carrying the new flag is republished under a fresh, higher
        // revision.
        List<ClickHouseRevision> revisions = new ArrayList<>();
        for (RollbackUpdateEntry entry : entries) {
            if (entry == null || entry.rowIds().isEmpty()) {
                continue;
            }
            // Only log and container tables under the current prefix are accepted; any other table
            // name throws before a query runs.
            String family = familyFromTable(entry.tableName());
            String sql = "SELECT family,id,revision,logged_at_utc,actor,action,world,x,y,z,data,container_type,"
                    + "item_type,item_data,amount,lock_status,lock_time,version,meta_key,meta_value FROM "
                    + clickHouseEventTable + " FINAL WHERE dataset_id=toUUID(:dataset) AND record_kind=0 AND "
                    + "family=:family AND rolled_back=:expected AND id IN (<ids>)";
            handle.createQuery(sql).bind("dataset", datasetId.toString()).bind("family", family)
                    .bind("expected", entry.expected()).bindList("ids", entry.rowIds())
                    .map((rs, context) -> ClickHouseRevision.from(rs, entry.next()))
                    .forEach(revisions::add);
        }
        // If no row matched the expected flag, no batch is published and 0 is returned.
        if (revisions.isEmpty()) {
            return 0;
        }
        // The same row can match through more than one entry. Identical copies collapse to one,
        // and copies that differ throw.
        revisions = deduplicateClickHouseRevisions(revisions);
        // The batch identity comes from the storage tokens of the non-null entries in list order.
        UUID batchId = batchIdentity("rollback",
                entries.stream().filter(Objects::nonNull).map(RollbackUpdateEntry::storageToken).toList());
        // The revision floor is the highest current revision among the rows read; rows at
        // revisions 0 and 5 give a floor of 5. Every republished row shares the one returned
        // revision.
        long revision = clickHouseRevision(handle, batchId,
                revisions.stream().mapToLong(ClickHouseRevision::revision).max().orElse(0L));
        ClickHouseEventBatch batch = clickHouseEventBatch(handle, batchId);
        for (int index = 0; index < revisions.size(); index++) {
            ClickHouseRevision row = revisions.get(index);
            addClickHouseEvent(batch, batchId, index, row.family, row.id, revision, row.loggedAtUtc, row.actor,
                    row.action, row.world, row.x, row.y, row.z, row.data, row.containerType, row.itemType,
                    row.itemData, row.amount, row.rolledBack, row.lockStatus, row.lockTime, row.version, row.metaKey,
                    row.metaValue);
        }
        batch.execute();
        return revisions.size();
    }

    /**
     * Reserves a revision at or above the floor, clamped at 0. It then passes the candidate
     * through canonicalId under the key batch:<batchId> and returns that result. SQL failures
     * surface as ClickHousePublicationException.
     */
    private long clickHouseRevision(Handle handle, UUID batchId, long floor) {
        try {
            long candidate = clickHouseReservations.next(handle.getConnection(), "revision", Math.max(0L, floor));
            return clickHouseReservations.canonicalId(handle.getConnection(), "batch:" + batchId, candidate);
        } catch (SQLException exception) {
            throw new ClickHousePublicationException("Unable to reserve ClickHouse publication revision", exception);
        }
    }

    /**
     * Removes duplicate rows keyed by family and id, keeping the first occurrence in input order.
     * Two copies of log id 7 with equal fields become one, while copies that differ in any
     * component throw. The survivors are sorted by family, id, revision and rolledBack, and
     * returned as an unmodifiable list.
     */
    static List<ClickHouseRevision> deduplicateClickHouseRevisions(List<ClickHouseRevision> revisions) {
        Map<ClickHouseRevisionKey, ClickHouseRevision> unique = new LinkedHashMap<>();
        for (ClickHouseRevision revision : revisions) {
            ClickHouseRevisionKey key = new ClickHouseRevisionKey(revision.family(), revision.id());
            ClickHouseRevision previous = unique.putIfAbsent(key, revision);
            if (previous != null && !previous.equals(revision)) {
                throw new ClickHousePublicationException(
                        "Conflicting ClickHouse rollback revisions for " + revision.family() + " id " + revision.id());
            }
        }
        List<ClickHouseRevision> result = new ArrayList<>(unique.values());
        result.sort(Comparator.comparing(ClickHouseRevision::family).thenComparingLong(ClickHouseRevision::id)
                .thenComparingLong(ClickHouseRevision::revision).thenComparingInt(ClickHouseRevision::rolledBack));
        return List.copyOf(result);
    }

    /**
     * Sets the lock state. Row stores overwrite the single row with id 1. ClickHouse reads the
     * current lock row with FINAL and publishes a new revision only when the status or time
     * differs.
     */
    public void updateDatabaseLock(int status, long unixSeconds) {
        jdbi.useHandle(handle -> {
            if (!isClickHouse()) {
                handle.createUpdate("UPDATE " + tablePrefix + "database_lock SET status=:status,time=:time WHERE id=1")
                        .bind("status", status).bind("time", unixSeconds).execute();
                return;
            }
            // With no lock row yet, the state is revision -1, status Integer.MIN_VALUE and time
            // Long.MIN_VALUE. A first request therefore publishes unless it asks for exactly those
            // values.
            ClickHouseLockState current = handle.createQuery("SELECT revision,lock_status,lock_time FROM "
                    + clickHouseEventTable + " FINAL WHERE dataset_id=toUUID(:dataset) AND family='database_lock' "
                    + "AND id=1").bind("dataset", datasetId.toString()).map(
                            (resultSet, context) -> new ClickHouseLockState(resultSet.getLong(1),
                                    resultSet.getInt(2), resultSet.getLong(3)))
                    .findOne()
                    .orElse(new ClickHouseLockState(-1L, Integer.MIN_VALUE, Long.MIN_VALUE));
            // An unchanged state returns without reserving a revision or writing a row.
            if (databaseLockStateMatches(current.status(), current.time(), status, unixSeconds)) {
                return;
            }
            long revision;
            try {
                // The reservation is floored at the current revision; the -1 of a missing row is
                // clamped to 0.
                revision = clickHouseReservations.next(handle.getConnection(), "revision",
                        Math.max(0L, current.revision()));
            } catch (SQLException exception) {
                throw new ClickHousePublicationException("Unable to reserve ClickHouse lock revision", exception);
            }
            // The batch identity is derived only from revision, status and time, so the same
            // request at the same revision yields the same batch.
            UUID batchId = databaseLockBatchIdentity(revision, status, unixSeconds);
            ClickHouseEventBatch batch = clickHouseEventBatch(handle, batchId);
            // The lock always lives at family database_lock, id 1. logged_at_utc takes the time in
            // milliseconds, and lock_time keeps it in seconds.
            addClickHouseEvent(batch, batchId, 0, "database_lock", 1L, revision, unixSeconds * 1000L, "", "", null,
                    null, null, null, null, null, null, null, 0, 0, status, unixSeconds, "", "", "");
            batch.execute();
        });
    }

    /**
     * True only when both the status and the time match the requested pair.
     */
    static boolean databaseLockStateMatches(int currentStatus, long currentTime, int requestedStatus,
            long requestedTime) {
        return currentStatus == requestedStatus && currentTime == requestedTime;
    }

    /**
     * Builds a name-based UUID from the string lock:<revision>:<status>:<seconds>. For example,
     * revision 4, status 1 and time 500 hash lock:4:1:500. Negative revisions are rejected.
     */
    static UUID databaseLockBatchIdentity(long revision, int status, long unixSeconds) {
        if (revision < 0L) {
            throw new IllegalArgumentException("Database lock revision cannot be negative");
        }
        return UUID.nameUUIDFromBytes(
                ("lock:" + revision + ":" + status + ":" + unixSeconds).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Records a version string. ClickHouse reserves one version id and publishes it as a version
     * row with the text in the version column and the time in milliseconds. DuckDB binds the
     * reserved id as rowid. The row stores let the database choose rowid and keep the time in
     * seconds.
     */
    public void insertVersion(long unixSeconds, String version) {
        jdbi.useHandle(handle -> {
            if (isClickHouse()) {
                long id = reserveIds(handle, "version", 1);
                UUID batchId = UUID.nameUUIDFromBytes(
                        ("version:" + id + ":" + version).getBytes(StandardCharsets.UTF_8));
                ClickHouseEventBatch batch = clickHouseEventBatch(handle, batchId);
                addClickHouseEvent(batch, batchId, 0, "version", id, 0L, unixSeconds * 1000L, "", "", null, null,
                        null, null, null, null, null, null, 0, 0, 0, 0L, version, "", "");
                batch.execute();
            } else if (isDuckDB()) {
                long id = reserveIds(handle, "version", 1);
                handle.createUpdate("INSERT INTO " + tablePrefix
                        + "version (rowid,time,version) VALUES (:id,:time,:version)").bind("id", id)
                        .bind("time", unixSeconds).bind("version", version).execute();
            } else {
                handle.createUpdate("INSERT INTO " + tablePrefix + "version (time,version) VALUES (:time,:version)")
                        .bind("time", unixSeconds).bind("version", version).execute();
            }
        });
    }

    /**
     * Returns the highest id for a family. A cached mark is used only for non-ClickHouse types
     * that have one, which in practice means DuckDB. Everything else queries MAX of the id column,
     * or rowid for version.
     */
    public long highWaterMark(String family) {
        AtomicLong mark = highWaterMarks.get(family);
        if (mark != null && !isClickHouse()) {
            return mark.get();
        }
        String column = family.equals("version") ? "rowid" : "id";
        long actual = jdbi.withHandle(handle -> handle.createQuery("SELECT COALESCE(MAX(" + column + "),0) FROM "
                + tablePrefix + family).mapTo(Long.class).one());
        // MySQL's AUTO_INCREMENT minus one counts ids already handed out, even if those rows were
        // deleted. A MAX of 90 with AUTO_INCREMENT 101 returns 100.
        if (isMysql()) {
            Long autoIncrement = jdbi.withHandle(handle -> handle.createQuery(
                    "SELECT AUTO_INCREMENT FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=:table")
                    .bind("table", tablePrefix + family).mapTo(Long.class).findOne().orElse(null));
            if (autoIncrement != null) {
                actual = Math.max(actual, autoIncrement - 1);
            }
        } else if (isSqlite()) {
            // sqlite_sequence holds the last assigned AUTOINCREMENT value. Any error from this
            // lookup is ignored, and the MAX value stands.
            try {
                long sequence = jdbi.withHandle(handle -> handle
                        .createQuery("SELECT seq FROM sqlite_sequence WHERE name=:table").bind("table", tablePrefix + family)
                        .mapTo(Long.class).findOne().orElse(0L));
                actual = Math.max(actual, sequence);
            } catch (Exception ignored) {
            }
        }
        return actual;
    }

    /**
     * Deletes rows by id within one family; a null or empty list does nothing. ClickHouse runs a
     * delete mutation scoped to this dataset and family with mutations_sync=2, so the call waits
     * for the mutation to finish. Ids are longs, so the joined list holds only numbers. DuckDB
     * clears its spatial metadata after the delete.
     */
    public void deleteRows(String family, List<Long> rowIds) {
        if (rowIds == null || rowIds.isEmpty()) {
            return;
        }
        if (isClickHouse()) {
            String ids = rowIds.stream().map(String::valueOf).collect(Collectors.joining(","));
            String sql = "ALTER TABLE " + clickHouseEventTable + " DELETE WHERE dataset_id=toUUID('"
                    + datasetId + "') AND family='" + family + "' AND id IN (" + ids + ") SETTINGS mutations_sync=2";
            jdbi.useHandle(handle -> {
                // Ownership is checked on the same handle immediately before the mutation runs.
                verifyClickHouseOwnership(handle);
                handle.execute(sql);
            });
            return;
        }
        jdbi.useHandle(handle -> {
            handle.createUpdate("DELETE FROM " + tablePrefix + family + " WHERE id IN (<ids>)")
                    .bindList("ids", rowIds).execute();
            if (isDuckDB()) {
                try {
                    // The whole prefix's spatial metadata is invalidated rather than only the
                    // deleted ids; a failure becomes IllegalStateException.
                    DuckDBSpatialIndex.invalidate(handle.getConnection(), tablePrefix);
                } catch (SQLException exception) {
                    throw new IllegalStateException("Unable to invalidate DuckDB spatial metadata", exception);
                }
            }
        });
    }

    /**
     * Deletes one family's ClickHouse rows that match a caller predicate and have ids up to
     * maximumId. It returns the number counted before the delete runs. Only log, container, chat
     * and command are accepted, with non-negative bounds and toMillis no earlier than fromMillis.
     * Caller binds are applied after the internal ones, so keys named purgeMaximumId, purgeDataset
     * or purgeFamily would replace them.
     */
    public long purgeClickHouseFamily(String family, long maximumId, long fromMillis, long toMillis, String predicate,
            Map<String, Object> binds, Map<String, List<String>> bindLists, boolean dropFullPartitions) {
        if (!isClickHouse()) {
            throw new IllegalStateException("ClickHouse purge requested for " + type.displayName());
        }
        if (!List.of("log", "container", "chat", "command").contains(family)) {
            throw new IllegalArgumentException("Unsupported ClickHouse purge family: " + family);
        }
        if (maximumId < 0L || fromMillis < 0L || toMillis < fromMillis) {
            throw new IllegalArgumentException("Invalid ClickHouse purge boundary");
        }
        Objects.requireNonNull(predicate, "predicate");
        Objects.requireNonNull(binds, "binds");
        Objects.requireNonNull(bindLists, "bindLists");
        return jdbi.withHandle(handle -> {
            verifyClickHouseOwnership(handle);
            // The id cap is ANDed around the caller predicate, so the count and the delete see the
            // same bounded set.
            String boundedPredicate = "id<=:purgeMaximumId AND (" + predicate + ")";
            Query count = handle.createQuery(
                    "SELECT count() FROM " + tablePrefix + family + " WHERE " + boundedPredicate)
                    .bind("purgeMaximumId", maximumId);
            bindPurge(count, binds, bindLists);
            long removed = count.mapTo(Long.class).one();
            // When nothing matches, no partition is dropped and no mutation is issued.
            if (removed == 0L) {
                return 0L;
            }
            if (dropFullPartitions) {
                // Whole partitions are dropped before the row mutation, so the mutation only has
                // to rewrite what remains.
                dropCoveredClickHousePartitions(handle, family, maximumId, fromMillis, toMillis);
            }
            // The mutation deletes by ids taken from a subquery on the prefixed family table;
            // allow_nondeterministic_mutations=1 lets the mutation run that subquery.
            String sql = "ALTER TABLE " + clickHouseEventTable + " DELETE WHERE dataset_id=toUUID(:purgeDataset) "
                    + "AND family=:purgeFamily AND id<=:purgeMaximumId AND id IN (SELECT id FROM " + tablePrefix
                    + family + " WHERE " + boundedPredicate + ") SETTINGS mutations_sync=2,"
                    + "allow_nondeterministic_mutations=1";
            Update update = handle.createUpdate(sql).bind("purgeDataset", datasetId.toString())
                    .bind("purgeFamily", family).bind("purgeMaximumId", maximumId);
            bindPurge(update, binds, bindLists);
            // Ownership is checked again just before the mutation, after the count and any
            // partition drops.
            verifyClickHouseOwnership(handle);
            update.execute();
            return removed;
        });
    }

    /**
     * Compacts storage. ClickHouse merges the event table with OPTIMIZE FINAL, DuckDB checkpoints,
     * MySQL optimizes each listed family table and SQLite vacuums. The families list is used only
     * for MySQL.
     */
    public void optimize(List<String> families) {
        if (isClickHouse()) {
            jdbi.useHandle(handle -> {
                verifyClickHouseOwnership(handle);
                handle.execute("OPTIMIZE TABLE " + clickHouseEventTable + " FINAL");
            });
        } else if (isDuckDB()) {
            jdbi.useHandle(handle -> handle.execute("CHECKPOINT"));
        } else if (isMysql()) {
            jdbi.useHandle(handle -> families
                    .forEach(family -> handle.execute("OPTIMIZE TABLE " + tablePrefix + family)));
        } else {
            jdbi.useHandle(handle -> handle.execute("VACUUM"));
        }
    }

    /**
     * Drops whole event-table partitions of one family that fall entirely inside the purge range.
     * A partition qualifies only if it holds no rows of another dataset, its highest id is at most
     * maximumId, and all of its times lie in [fromMillis, toMillis). With range 1000 to 2000 and
     * maximumId 60, a partition spanning 1000 to 1999 with max id 50 is dropped, but one whose
     * latest time is 2000 is kept.
     */
    private void dropCoveredClickHousePartitions(Handle handle, String family, long maximumId, long fromMillis,
            long toMillis) {
        String sql = "SELECT _partition_id,min(logged_at_utc),max(logged_at_utc),max(id),"
                + "countIf(dataset_id!=toUUID(:purgeDataset)) FROM " + clickHouseEventTable
                + " WHERE family=:purgeFamily GROUP BY _partition_id";
        // The scan groups every dataset's rows of the family by partition, so foreign rows can be
        // counted and such partitions excluded.
        List<String> partitions = handle.createQuery(sql).bind("purgeDataset", datasetId.toString())
                .bind("purgeFamily", family).map((resultSet, context) -> {
                    String partitionId = resultSet.getString(1);
                    long minimumTime = resultSet.getLong(2);
                    long maximumTime = resultSet.getLong(3);
                    long partitionMaximumId = resultSet.getLong(4);
                    long foreignRows = resultSet.getLong(5);
                    if (foreignRows != 0L || partitionId == null || partitionId.isBlank()
                            || partitionMaximumId > maximumId || minimumTime < fromMillis || maximumTime >= toMillis) {
                        return null;
                    }
                    return partitionId;
                }).list().stream().filter(Objects::nonNull).toList();
        // Ownership is verified before each drop, and single quotes in the partition id are
        // doubled inside the literal.
        for (String partition : partitions) {
            verifyClickHouseOwnership(handle);
            handle.execute("ALTER TABLE " + clickHouseEventTable + " DROP PARTITION ID '"
                    + partition.replace("'", "''") + "'");
        }
    }

    /**
     * Applies the caller's scalar and list binds to the count query.
     */
    private static void bindPurge(Query query, Map<String, Object> binds, Map<String, List<String>> bindLists) {
        binds.forEach(query::bind);
        bindLists.forEach(query::bindList);
    }

    /**
     * Applies the same binds to the delete mutation, so it matches the same rows the count saw.
     */
    private static void bindPurge(Update update, Map<String, Object> binds, Map<String, List<String>> bindLists) {
        binds.forEach(update::bind);
        bindLists.forEach(update::bindList);
    }

    /**
     * Publishes log, chat and command entries as one ClickHouse batch and returns their total; an
     * empty call returns 0 before reserving anything. Ids are assigned first because both the rows
     * and the identity need them. The batch identity hashes the tokens in log, chat, command
     * order. The sequence runs on across all three lists from 0, as ClickHouseEventBatch.add
     * requires.
     */
    private int insertClickHouseLogBatch(Handle handle, List<LogEntry> logs, List<LogEntry> chats,
            List<LogEntry> commands) {
        int total = logs.size() + chats.size() + commands.size();
        if (total == 0) {
            return 0;
        }
        assignLogIds(handle, "log", logs);
        assignLogIds(handle, "chat", chats);
        assignLogIds(handle, "command", commands);
        List<UUID> tokens = new ArrayList<>(total);
        logs.forEach(entry -> tokens.add(entry.storageToken()));
        chats.forEach(entry -> tokens.add(entry.storageToken()));
        commands.forEach(entry -> tokens.add(entry.storageToken()));
        UUID batchId = batchIdentity("consumer", tokens);
        ClickHouseEventBatch batch = clickHouseEventBatch(handle, batchId);
        int sequence = 0;
        int index = 0;
        while (index < logs.size()) {
            LogEntry entry = logs.get(index);
            try {
                addClickHouseEvent(batch, batchId, sequence++, "log", entry.storageId(), 0L,
                        entry.loggedAtUtcMillis(), entry.actor(), entry.action(), entry.world(), entry.x(), entry.y(),
                        entry.z(), entry.data(), null, null, null, 0, 0, 0, 0L, "", "", "");
                index++;
            } catch (Exception exception) {
                throw new EventPreparationException(entry, exception);
            }
        }
        for (int chatIndex = 0; chatIndex < chats.size(); ) {
            LogEntry entry = chats.get(chatIndex);
            try {
                // Chat and command rows carry an empty action and keep their text in the data
                // column.
                addClickHouseEvent(batch, batchId, sequence++, "chat", entry.storageId(), 0L, entry.loggedAtUtcMillis(),
                        entry.actor(), "", entry.world(), entry.x(), entry.y(), entry.z(), entry.data(), null, null,
                        null, 0, 0, 0, 0L, "", "", "");
                chatIndex++;
            } catch (Exception exception) {
                throw new EventPreparationException(entry, exception);
            }
        }
        for (int commandIndex = 0; commandIndex < commands.size(); ) {
            LogEntry entry = commands.get(commandIndex);
            try {
                addClickHouseEvent(batch, batchId, sequence++, "command", entry.storageId(), 0L,
                        entry.loggedAtUtcMillis(), entry.actor(), "", entry.world(), entry.x(), entry.y(), entry.z(),
                        entry.data(), null, null, null, 0, 0, 0, 0L, "", "", "");
                commandIndex++;
            } catch (Exception exception) {
                throw new EventPreparationException(entry, exception);
            }
        }
        batch.execute();
        return total;
    }

    /**
     * Reserves ids for a family and returns the first one; synchronized so concurrent reservations
     * cannot hand out overlapping blocks. A count of zero or less returns 1 and reserves nothing.
     * ClickHouse allows only single ids from the reservation service, floored at the current mark,
     * which is then raised to the result. For DuckDB, a mark of 100 and a count of 3 return 101,
     * set the mark to 103 and persist it; addExact throws on overflow.
     */
    private synchronized long reserveIds(Handle handle, String family, int count) {
        if (count <= 0) {
            return 1L;
        }
        AtomicLong mark = highWaterMarks.computeIfAbsent(family, ignored -> new AtomicLong());
        if (isClickHouse()) {
            if (count != 1) {
                throw new IllegalArgumentException("ClickHouse identities must be reserved individually");
            }
            try {
                long id = clickHouseReservations.next(handle.getConnection(), family, mark.get());
                mark.accumulateAndGet(id, Math::max);
                return id;
            } catch (SQLException exception) {
                throw new ClickHousePublicationException(
                        "Unable to reserve ClickHouse " + family + " identity", exception);
            }
        }
        long next = Math.addExact(mark.get(), 1L);
        long high = Math.addExact(next, count - 1L);
        mark.set(high);
        persistHighWater(handle, family, high);
        return next;
    }

    /**
     * Spatial rows use firstId plus the list index, matching the ids bound in insertLogBatch; only
     * world, x and z are kept.
     */
    private static List<DuckDBSpatialIndex.Row> spatialRows(List<LogEntry> entries, long firstId) {
        List<DuckDBSpatialIndex.Row> rows = new ArrayList<>(entries.size());
        for (int index = 0; index < entries.size(); index++) {
            LogEntry entry = entries.get(index);
            rows.add(new DuckDBSpatialIndex.Row(firstId + index, entry.world(), entry.x(), entry.z()));
        }
        return rows;
    }

    /**
     * Same id mapping as spatialRows, for container entries.
     */
    private static List<DuckDBSpatialIndex.Row> containerSpatialRows(List<ContainerLogEntry> entries, long firstId) {
        List<DuckDBSpatialIndex.Row> rows = new ArrayList<>(entries.size());
        for (int index = 0; index < entries.size(); index++) {
            ContainerLogEntry entry = entries.get(index);
            rows.add(
                    new DuckDBSpatialIndex.Row(firstId + index, entry.world(), entry.x(), entry.z()));
        }
        return rows;
    }

    /**
     * Only DuckDB persists marks. The upsert keeps the greater of the stored and new value, so the
     * persisted mark never decreases.
     */
    private void persistHighWater(Handle handle, String family, long high) {
        if (isDuckDB()) {
            handle.createUpdate("INSERT INTO " + tablePrefix
                    + "high_water (family,high_water) VALUES (:family,:high) ON CONFLICT(family) DO UPDATE SET "
                    + "high_water=GREATEST(" + tablePrefix + "high_water.high_water,excluded.high_water)")
                    .bind("family", family).bind("high", high).execute();
        }
    }

    /**
     * Ownership is checked when a batch is created; publication checks it again before each insert
     * attempt.
     */
    private ClickHouseEventBatch clickHouseEventBatch(Handle handle, UUID batchId) {
        verifyClickHouseOwnership(handle);
        return new ClickHouseEventBatch(handle, batchId);
    }

    /**
     * Does nothing outside ClickHouse or without an identity. SQL failures are wrapped so
     * isClickHousePublicationFailure recognises them.
     */
    private void verifyClickHouseOwnership(Handle handle) {
        if (!isClickHouse() || clickHouseIdentity == null) {
            return;
        }
        try {
            clickHouseIdentity.verifyOwnership(handle.getConnection());
        } catch (SQLException exception) {
            throw new ClickHousePublicationException("ClickHouse ownership verification failed", exception);
        }
    }

    /**
     * Only entries whose storage id is still 0 get a new id. Entries that already carry one keep
     * it, so their rows and tokens stay the same when the same entries are published again.
     */
    private void assignLogIds(Handle handle, String family, List<LogEntry> entries) {
        List<LogEntry> unassigned = entries.stream().filter(entry -> entry.storageId() == 0L).toList();
        for (LogEntry entry : unassigned) {
            entry.assignStorageId(reserveIds(handle, family, 1));
        }
    }

    private void assignContainerIds(Handle handle, List<ContainerLogEntry> entries) {
        List<ContainerLogEntry> unassigned = entries.stream().filter(entry -> entry.storageId() == 0L).toList();
        for (ContainerLogEntry entry : unassigned) {
            entry.assignStorageId(reserveIds(handle, "container", 1));
        }
    }

    /**
     * Hashes the stream name and the tokens, joined by colons in list order, into a name-based
     * UUID. The same tokens in the same order give the same id; reordering them gives a different
     * one.
     */
    private static UUID batchIdentity(String stream, List<UUID> tokens) {
        StringBuilder identity = new StringBuilder(stream);
        for (UUID token : tokens) {
            identity.append(':').append(token);
        }
        return UUID.nameUUIDFromBytes(identity.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps one event as a ClickHouseEventRow with recordKind 0 and appends it to the batch. It
     * rejects a batch id that differs from the batch's own, and it turns null text columns into
     * empty strings.
     */
    private void addClickHouseEvent(ClickHouseEventBatch batch, UUID batchId, int sequence, String family, long id,
            long revision, long loggedAtUtc, String actor, String action, String world, Integer x, Integer y, Integer z,
            String data, String containerType, String itemType, String itemData, int amount, int rolledBack,
            int lockStatus, long lockTime, String version, String metaKey, String metaValue) {
        if (!batch.batchId.equals(batchId)) {
            throw new IllegalArgumentException("ClickHouse event batch identity mismatch");
        }
        batch.add(new ClickHouseEventRow(producerId, sequence, family, id, revision, loggedAtUtc,
                Objects.requireNonNullElse(actor, ""), Objects.requireNonNullElse(action, ""), world, x, y, z, data,
                containerType, itemType, itemData, amount, rolledBack, lockStatus, lockTime,
                Objects.requireNonNullElse(version, ""), Objects.requireNonNullElse(metaKey, ""),
                Objects.requireNonNullElse(metaValue, ""), 0));
    }

    /**
     * Splits a batch's rows into groups keyed by family and month, in order of first appearance.
     * Each group gets a partition id derived from the batch id and key, so the same rows always
     * map to the same partition ids. Each group is closed with a receipt row and published as its
     * own deduplicated insert.
     */
    private void publishClickHouseEvents(Handle handle, UUID batchId, List<ClickHouseEventRow> rows) {
        if (rows.isEmpty()) {
            return;
        }
        // Months are computed by the server from each timestamp, so the grouping matches the
        // server's own toYYYYMM.
        Map<Long, Integer> months = clickHousePartitionMonths(handle, rows);
        Map<String, List<ClickHouseEventRow>> partitions = new LinkedHashMap<>();
        for (ClickHouseEventRow row : rows) {
            int month = CLICKHOUSE_MONTHLY_FAMILIES.contains(row.family()) ? months.get(row.loggedAtUtc()) : 0;
            partitions.computeIfAbsent(row.family() + ":" + month, ignored -> new ArrayList<>()).add(row);
        }
        for (var partition : partitions.entrySet()) {
            UUID partitionId = UUID.nameUUIDFromBytes(
                    ("partition:" + batchId + ":" + partition.getKey()).getBytes(StandardCharsets.UTF_8));
            List<ClickHouseEventRow> data = partition.getValue();
            // With the receipt row added, 999999 data rows reach exactly 1,000,000, the
            // max_insert_block_size used for the insert.
            if (data.size() >= 1_000_000) {
                throw new ClickHousePublicationException("ClickHouse batch partitions cannot exceed 999999 rows");
            }
            ClickHouseEventRow first = data.getFirst();
            // The family mark is raised to the group's largest data id before the receipt id is
            // reserved, so the reservation is floored above every data id.
            highWaterMarks.computeIfAbsent(first.family(), ignored -> new AtomicLong())
                    .accumulateAndGet(data.stream().mapToLong(ClickHouseEventRow::id).max().orElseThrow(), Math::max);
            long markerId;
            try {
                // canonicalId is keyed by receipt:<partitionId>, and its result becomes the
                // receipt row's id.
                markerId = clickHouseReservations.canonicalId(handle.getConnection(), "receipt:" + partitionId,
                        reserveIds(handle, first.family(), 1));
            } catch (SQLException exception) {
                throw new ClickHousePublicationException("Unable to reserve ClickHouse receipt identity", exception);
            }
            // Each partition ends with a receipt row that carries the row count and payload hash.
            List<ClickHouseEventRow> published = new ArrayList<>(data);
            // The receipt uses sequence Integer.MAX_VALUE and recordKind 1. Amount holds the data
            // row count, meta_key receipt:v1 and meta_value the payload hash, and the time is
            // taken from the first data row.
            published.add(new ClickHouseEventRow(producerId, Integer.MAX_VALUE, first.family(), markerId, 0L,
                    first.loggedAtUtc(), "", "", null, null, null, null, null, null, null, null, data.size(), 0,
                    0, 0L, "", "receipt:v1", clickHousePayloadHash(data), 1));
            // The partition id, not the outer batch id, is what lands in the batch_id column and
            // the deduplication token.
            publishClickHousePartition(handle, partitionId, published);
        }
    }

    /**
     * Maps each distinct timestamp of the monthly families to its yyyymm value as computed by
     * ClickHouse. Null placeholders mark the stamps still to be resolved, and they are looked up
     * in chunks of CLICKHOUSE_PARTITION_LOOKUP_ROWS.
     */
    static Map<Long, Integer> clickHousePartitionMonths(Handle handle,
            List<ClickHouseEventRow> rows) {
        Map<Long, Integer> months = new LinkedHashMap<>();
        for (ClickHouseEventRow row : rows) {
            if (CLICKHOUSE_MONTHLY_FAMILIES.contains(row.family())) {
                months.put(row.loggedAtUtc(), null);
            }
        }
        List<Long> timestamps = List.copyOf(months.keySet());
        for (int offset = 0; offset < timestamps.size(); offset += CLICKHOUSE_PARTITION_LOOKUP_ROWS) {
            List<Long> batch = timestamps.subList(offset,
                    Math.min(offset + CLICKHOUSE_PARTITION_LOOKUP_ROWS, timestamps.size()));
            String sql = "SELECT stamp,toYYYYMM(fromUnixTimestamp64Milli(stamp)) FROM "
                    + "(SELECT arrayJoin([<timestamps>]) AS stamp)";
            try (var query = handle.createQuery(sql)) {
                query.bindList("timestamps", batch).map((result, context) -> Map.entry(result.getLong(1),
                                result.getInt(2)))
                        .forEach(entry -> {
                            // Each returned stamp must have been requested and not yet filled, and
                            // its month must be positive; anything else throws.
                            if (!months.containsKey(entry.getKey())
                                    || months.get(entry.getKey()) != null
                                    || entry.getValue() <= 0) {
                                throw new ClickHousePublicationException(
                                        "ClickHouse returned conflicting partition months");
                            }
                            months.put(entry.getKey(), entry.getValue());
                        });
            }
            // After each chunk, any stamp that still has no month aborts the publication.
            if (batch.stream().anyMatch(timestamp -> months.get(timestamp) == null)) {
                throw new ClickHousePublicationException(
                        "ClickHouse did not resolve every publication timestamp");
            }
        }
        return months;
    }

    /**
     * Computes a SHA-256 hex digest over every field of the data rows, each written as a 4-byte
     * length and then its UTF-8 text. A null is written as length -1 with no bytes. This prefixing
     * makes ab,c hash differently from a,bc and null differently from an empty string; recordKind
     * is not included.
     */
    private static String clickHousePayloadHash(List<ClickHouseEventRow> rows) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        for (ClickHouseEventRow row : rows) {
            for (Object value : Arrays.asList(row.producerId(), row.batchSequence(), row.family(), row.id(),
                    row.revision(), row.loggedAtUtc(), row.actor(), row.action(), row.world(), row.x(), row.y(),
                    row.z(), row.data(), row.containerType(), row.itemType(), row.itemData(), row.amount(),
                    row.rolledBack(), row.lockStatus(), row.lockTime(), row.version(), row.metaKey(),
                    row.metaValue())) {
                byte[] bytes = value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(4).putInt(bytes == null ? -1 : bytes.length).array());
                if (bytes != null) {
                    digest.update(bytes);
                }
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Publishes one partition so it ends up present exactly once. An existing exact receipt
     * returns at once, and other pre-existing rows throw. Otherwise up to two insert attempts run,
     * each carrying the partition id as insert_deduplication_token. After a failed insert the
     * receipt is read back: complete means success, conflict throws, and empty retries. A
     * successful insert must be followed by an exact receipt. If both attempts fail, the first
     * failure is thrown with later ones suppressed.
     */
    private void publishClickHousePartition(Handle handle, UUID batchId, List<ClickHouseEventRow> rows) {
        ClickHouseReceipt initialReceipt = reconcileClickHouseEventsAfterFailure(handle, batchId, rows, null);
        if (initialReceipt == ClickHouseReceipt.COMPLETE) {
            return;
        }
        if (initialReceipt == ClickHouseReceipt.CONFLICT) {
            throw new ClickHousePublicationException(
                    "ClickHouse batch identity already contains conflicting physical rows: " + batchId);
        }
        RuntimeException insertionFailure = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            verifyClickHouseOwnership(handle);
            try {
                PreparedBatch prepared = handle.prepareBatch("INSERT INTO " + clickHouseEventTable + " ("
                        + CLICKHOUSE_EVENT_COLUMNS + ") SETTINGS insert_deduplication_token='" + batchId
                        + "',max_insert_block_size=1000000,max_insert_block_size_bytes=0,"
                        + "input_format_parallel_parsing=0 VALUES (" + CLICKHOUSE_EVENT_VALUES + ")");
                for (ClickHouseEventRow row : rows) {
                    prepared.add(datasetId.toString(), row.producerId().toString(), batchId.toString(),
                            row.batchSequence(), row.family(), row.id(), row.revision(), row.loggedAtUtc(),
                            row.actor(), row.action(), row.world(), row.x(), row.y(), row.z(), row.data(),
                            row.containerType(), row.itemType(), row.itemData(), row.amount(), row.rolledBack(),
                            row.lockStatus(), row.lockTime(), row.version(), row.metaKey(), row.metaValue(),
                            row.recordKind());
                }
                prepared.execute();
            } catch (RuntimeException exception) {
                insertionFailure = appendFailure(insertionFailure, exception);
                ClickHouseReceipt receipt = reconcileClickHouseEventsAfterFailure(handle, batchId, rows, exception);
                if (receipt == ClickHouseReceipt.COMPLETE) {
                    return;
                }
                if (receipt == ClickHouseReceipt.CONFLICT) {
                    throw new ClickHousePublicationException(
                            "ClickHouse batch publish produced partial or conflicting physical rows: " + batchId,
                            exception);
                }
                continue;
            }
            ClickHouseReceipt receipt = reconcileClickHouseEventsAfterFailure(handle, batchId, rows, null);
            if (receipt == ClickHouseReceipt.COMPLETE) {
                return;
            }
            throw new ClickHousePublicationException(
                    "ClickHouse acknowledged a batch without an exact durable receipt: " + batchId);
        }
        throw Objects.requireNonNull(insertionFailure);
    }

    /**
     * Runs reconciliation and wraps any failure in ClickHousePublicationException, with the
     * triggering insert failure attached as suppressed when there is one.
     */
    private ClickHouseReceipt reconcileClickHouseEventsAfterFailure(Handle handle, UUID batchId,
            List<ClickHouseEventRow> rows, RuntimeException insertionFailure) {
        try {
            return reconcileClickHouseEvents(handle, batchId, rows);
        } catch (RuntimeException reconciliationFailure) {
            if (insertionFailure != null) {
                reconciliationFailure.addSuppressed(insertionFailure);
            }
            throw new ClickHousePublicationException(
                    "Unable to reconcile ClickHouse batch receipt: " + batchId, reconciliationFailure);
        }
    }

    /**
     * Classifies a partition by its receipt, which is the last expected row. When no receipt
     * exists, it checks whether any row with this batch id exists. None means EMPTY. If some
     * exist, the receipt is read again in case it appeared between the two reads, and still having
     * none means CONFLICT.
     */
    private ClickHouseReceipt reconcileClickHouseEvents(Handle handle, UUID batchId,
            List<ClickHouseEventRow> expected) {
        ClickHouseEventRow marker = expected.getLast();
        ClickHouseReceipt receipt = readClickHouseMarker(handle, batchId, marker);
        if (receipt != ClickHouseReceipt.EMPTY) {
            return receipt;
        }
        boolean rowsExist = handle.createQuery("SELECT 1 FROM " + clickHouseEventTable
                + " WHERE dataset_id=toUUID(:dataset) AND batch_id=toUUID(:batch) LIMIT 1")
                .bind("dataset", datasetId.toString()).bind("batch", batchId.toString()).mapTo(Integer.class)
                .findOne()
                .isPresent();
        if (!rowsExist) {
            return ClickHouseReceipt.EMPTY;
        }
        receipt = readClickHouseMarker(handle, batchId, marker);
        return receipt == ClickHouseReceipt.EMPTY ? ClickHouseReceipt.CONFLICT : receipt;
    }

    /**
     * Reads at most two receipt rows. A duplicate receipt thus yields a two-element list, which
     * classifies as CONFLICT.
     */
    private ClickHouseReceipt readClickHouseMarker(Handle handle, UUID batchId,
            ClickHouseEventRow expected) {
        String sql = "SELECT producer_id,batch_sequence,family,id,revision,logged_at_utc,actor,action,world,x,y,z,"
                + "data,container_type,item_type,item_data,amount,rolled_back,lock_status,lock_time,version,meta_key,"
                + "meta_value,record_kind FROM " + clickHouseEventTable
                + " WHERE dataset_id=toUUID(:dataset) AND batch_id=toUUID(:batch) AND record_kind=1 LIMIT 2";
        List<ClickHouseEventRow> actual = handle.createQuery(sql).bind("dataset", datasetId.toString())
                .bind("batch", batchId.toString()).map((resultSet, context) -> new ClickHouseEventRow(
                        UUID.fromString(resultSet.getString("producer_id")), resultSet.getInt("batch_sequence"),
                        resultSet.getString("family"), resultSet.getLong("id"), resultSet.getLong("revision"),
                        resultSet.getLong("logged_at_utc"), resultSet.getString("actor"),
                        resultSet.getString("action"), resultSet.getString("world"), nullableInteger(resultSet, "x"),
                        nullableInteger(resultSet, "y"), nullableInteger(resultSet, "z"),
                        resultSet.getString("data"), resultSet.getString("container_type"),
                        resultSet.getString("item_type"), resultSet.getString("item_data"),
                        resultSet.getInt("amount"), resultSet.getInt("rolled_back"),
                        resultSet.getInt("lock_status"), resultSet.getLong("lock_time"),
                        resultSet.getString("version"), resultSet.getString("meta_key"),
                        resultSet.getString("meta_value"), resultSet.getInt("record_kind")))
                .list();
        return classifyClickHouseReceipt(actual, List.of(expected));
    }

    /**
     * No rows is EMPTY, a list equal to the expected rows is COMPLETE and anything else is
     * CONFLICT. Record equality compares every component, including the hash in metaValue.
     */
    static ClickHouseReceipt classifyClickHouseReceipt(List<ClickHouseEventRow> actual,
            List<ClickHouseEventRow> expected) {
        Objects.requireNonNull(actual, "actual");
        Objects.requireNonNull(expected, "expected");
        if (actual.isEmpty()) {
            return ClickHouseReceipt.EMPTY;
        }
        return actual.equals(expected) ? ClickHouseReceipt.COMPLETE : ClickHouseReceipt.CONFLICT;
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 from a missing
     * coordinate.
     */
    private static Integer nullableInteger(ResultSet resultSet, String column) throws SQLException {
        int value = resultSet.getInt(column);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Keeps the first failure as the primary exception and attaches each later one to it as
     * suppressed.
     */
    private static RuntimeException appendFailure(RuntimeException first, RuntimeException next) {
        if (first == null) {
            return next;
        }
        first.addSuppressed(next);
        return first;
    }

    /**
     * Searches the cause chain and all suppressed exceptions breadth-first for a
     * ClickHousePublicationException. An identity set stops cycles between causes and suppressed
     * exceptions from looping.
     */
    public static boolean isClickHousePublicationFailure(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        Deque<Throwable> pending = new ArrayDeque<>();
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        pending.add(throwable);
        while (!pending.isEmpty()) {
            Throwable current = pending.removeFirst();
            if (!visited.add(current)) {
                continue;
            }
            if (current instanceof ClickHousePublicationException) {
                return true;
            }
            if (current.getCause() != null) {
                pending.addLast(current.getCause());
            }
            Collections.addAll(pending, current.getSuppressed());
        }
        return false;
    }

    /**
     * Removes the table prefix and accepts only log or container; with prefix co_, co_log gives
     * log. Null names and names outside the prefix throw.
     */
    private String familyFromTable(String tableName) {
        if (tableName == null || !tableName.startsWith(tablePrefix)) {
            throw new IllegalArgumentException(
                    "Rollback table is outside the active CoreProtect namespace: " + tableName);
        }
        String family = tableName.substring(tablePrefix.length());
        if (!family.equals("log") && !family.equals("container")) {
            throw new IllegalArgumentException("Unsupported rollback table: " + tableName);
        }
        return family;
    }

    /**
     * An empty batch is never executed. Otherwise the driver must report one result per row, each
     * either 1 or SUCCESS_NO_INFO, and the expected count is returned.
     */
    private static int executeBatch(PreparedBatch batch, int expected) {
        if (expected == 0) {
            return 0;
        }
        int[] results = batch.execute();
        if (results.length != expected) {
            throw new IllegalStateException(
                    "Database batch returned " + results.length + " results for " + expected + " inserts");
        }
        for (int result : results) {
            if (result != 1 && result != Statement.SUCCESS_NO_INFO) {
                throw new IllegalStateException("Database batch insert returned unexpected update count: " + result);
            }
        }
        return expected;
    }

    /**
     * The data source is closed first. The identity is then closed even if that throws, and any
     * error from the identity close is ignored.
     */
    @Override
    public void close() {
        try {
            dataSource.close();
        } finally {
            if (clickHouseIdentity != null) {
                try {
                    clickHouseIdentity.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Collects rows for one batch id in memory; nothing reaches the server until execute.
     */
    private final class ClickHouseEventBatch {

        private final Handle handle;

        private final UUID batchId;

        private final List<ClickHouseEventRow> rows = new ArrayList<>();

        private ClickHouseEventBatch(Handle handle, UUID batchId) {
            this.handle = Objects.requireNonNull(handle, "handle");
            this.batchId = Objects.requireNonNull(batchId, "batchId");
        }

        private void add(ClickHouseEventRow row) {
            Objects.requireNonNull(row, "row");
            // Sequences must run 0, 1, 2 and so on in insertion order, so a skipped or repeated
            // sequence is rejected.
            if (row.batchSequence() != rows.size()) {
                throw new IllegalArgumentException("ClickHouse batch sequence must be contiguous from zero");
            }
            rows.add(row);
        }

        private void execute() {
            // Publishes an unmodifiable snapshot, so later additions cannot change rows being
            // published.
            publishClickHouseEvents(handle, batchId, List.copyOf(rows));
        }
    }

    /**
     * One physical event-table row. recordKind is 0 for events and 1 for receipts.
     */
    record ClickHouseEventRow(UUID producerId, int batchSequence, String family, long id, long revision,
            long loggedAtUtc, String actor, String action, String world, Integer x, Integer y, Integer z,
            String data, String containerType, String itemType, String itemData, int amount, int rolledBack,
            int lockStatus, long lockTime, String version, String metaKey, String metaValue, int recordKind) {

        /**
         * Null text in actor, action, version, metaKey and metaValue becomes an empty string.
         * Expected rows then compare equal to rows read back from the server, whereas world, data,
         * coordinates and the item fields stay nullable.
         */
        ClickHouseEventRow {
            producerId = Objects.requireNonNull(producerId, "producerId");
            family = Objects.requireNonNull(family, "family");
            actor = Objects.requireNonNullElse(actor, "");
            action = Objects.requireNonNullElse(action, "");
            version = Objects.requireNonNullElse(version, "");
            metaKey = Objects.requireNonNullElse(metaKey, "");
            metaValue = Objects.requireNonNullElse(metaValue, "");
        }
    }

    /**
     * Outcome of reading back a partition's receipt: EMPTY means no rows under that batch id,
     * COMPLETE an exact matching receipt, and CONFLICT anything else.
     */
    enum ClickHouseReceipt {
        EMPTY,
        COMPLETE,
        CONFLICT
    }

    /**
     * Marks failures in ClickHouse publication or ownership; isClickHousePublicationFailure finds
     * it anywhere in a throwable graph.
     */
    public static final class ClickHousePublicationException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        ClickHousePublicationException(String message) {
            super(message);
        }

        ClickHousePublicationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The current state of a row read for rollback. revision holds the row's existing revision,
     * which sets the floor for the new one, and rolledBack already holds the requested next flag.
     */
    record ClickHouseRevision(String family, long id, long revision, long loggedAtUtc,
            String actor, String action, String world, Integer x, Integer y, Integer z, String data,
            String containerType, String itemType, String itemData, int amount, int rolledBack,
            int lockStatus, long lockTime, String version, String metaKey, String metaValue) {

        /**
         * Copies every column except rolled_back, which is replaced by the requested value.
         */
        static ClickHouseRevision from(ResultSet resultSet, int rolledBack) throws SQLException {
            return new ClickHouseRevision(resultSet.getString("family"), resultSet.getLong("id"),
                    resultSet.getLong("revision"), resultSet.getLong("logged_at_utc"),
                    resultSet.getString("actor"), resultSet.getString("action"), resultSet.getString("world"),
                    nullableInt(resultSet, "x"), nullableInt(resultSet, "y"), nullableInt(resultSet, "z"),
                    resultSet.getString("data"), resultSet.getString("container_type"),
                    resultSet.getString("item_type"), resultSet.getString("item_data"),
                    resultSet.getInt("amount"), rolledBack, resultSet.getInt("lock_status"),
                    resultSet.getLong("lock_time"), resultSet.getString("version"),
                    resultSet.getString("meta_key"), resultSet.getString("meta_value"));
        }

        private static Integer nullableInt(ResultSet resultSet, String column) throws SQLException {
            int value = resultSet.getInt(column);
            return resultSet.wasNull() ? null : value;
        }
    }

    /**
     * Identifies a logical row by family and id when duplicate rollback copies are merged.
     */
    private record ClickHouseRevisionKey(String family, long id) {
    }

    /**
     * The lock row's current revision, status and time, or sentinels when no lock row exists.
     */
    private record ClickHouseLockState(long revision, int status, long time) {
    }
}
