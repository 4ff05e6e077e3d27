/*
 * Creates or checks a versioned ClickHouse table layout for CoreProtect event storage and ties one
 * local writer to it. initialize creates the tables and checks their engines, keys, columns,
 * settings and skipping indexes against fixed expectations. It then takes an exclusive file lease
 * that holds a persistent writer UUID, reads or creates the single storage identity row and
 * registers the writer against it. If the stored schema is version 1, it upgrades the actor index,
 * and then it rebuilds the per-family read views. The returned Identity owns the file lease until
 * it is closed, and verifyOwnership rechecks the lease and the database rows later. lookupTable
 * builds filtered subqueries over the same event table for callers.
 */
package net.coreprotect.database.clickhouse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class ClickHouseSchema {
    /**
     * Schema version written to storage_metadata for new datasets. readIdentity accepts only this
     * value, except that initialize's first read also accepts 1 so the actor index upgrade can
     * run.
     */
    public static final int VERSION = 2;

    /**
     * Together with MINIMUM_SERVER_MINOR this sets a floor of 26.1, which requireServerVersion
     * compares against the first two dot-separated numbers of version().
     */
    private static final int MINIMUM_SERVER_MAJOR = 26;
    private static final int MINIMUM_SERVER_MINOR = 1;
    /**
     * Name of the file inside the control directory. It holds the writer UUID as text, and its OS
     * file lock marks which process owns that writer.
     */
    private static final String WRITER_FILE = ".clickhouse-writer";
    /**
     * Shared by the event_data CREATE statement and validatePhysicalSchema, so the setting that is
     * created is the same one that is later required.
     */
    private static final String SPARSE_SERIALIZATION_SETTING = "ratio_of_defaults_for_sparse_serialization=0.9";

    private ClickHouseSchema() {
    }

    /**
     * Returns an Identity whose lease is still locked. The caller must close it to release the
     * writer file. Every failure after the lease is taken closes the lease before rethrowing. The
     * table creation before the lease only adds tables that are missing, so it can run with no
     * lock held.
     */
    public static Identity initialize(Connection connection, String database, String prefix, Path controlDirectory) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(controlDirectory, "controlDirectory");
        ClickHouseIdentifiers.requireIdentifier(database, "ClickHouse database");
        // An empty prefix is allowed and yields bare table names. A non-empty prefix is appended
        // directly to each suffix, so it must pass the same identifier check as the database name.
        if (!prefix.isEmpty()) {
            ClickHouseIdentifiers.requireIdentifier(prefix, "ClickHouse table prefix");
        }
        // Both server checks run before any DDL, so an unsupported server or a database with no
        // UUID is rejected before any table is created.
        requireServerVersion(connection);
        requirePersistentDatabaseIdentity(connection, database);
        String storage = table(database, prefix, "storage_metadata");
        String registrations = table(database, prefix, "writer_registration");
        String highWater = table(database, prefix, "high_water");
        String events = table(database, prefix, "event_data");

        // One row is expected here: readIdentity treats more than one distinct (dataset_id,
        // producer_id, schema_version) group as a conflict. ORDER BY tuple() gives no sort key,
        // which the validator compares after normalizeKey reduces it to an empty string.
        execute(connection, "CREATE TABLE IF NOT EXISTS " + storage + " ("
            + "dataset_id UUID,"
            + "producer_id UUID,"
            + "schema_version UInt16,"
            + "created_at DateTime64(3, 'UTC')"
            + ") ENGINE=MergeTree ORDER BY tuple() SETTINGS fsync_after_insert=1,fsync_part_directory=1");
        // registration_order is filled by the server when the INSERT omits it. readRegistration
        // orders by it, so the earliest registration row of any writer is the one that counts.
        execute(connection, "CREATE TABLE IF NOT EXISTS " + registrations + " ("
            + "dataset_id UUID,"
            + "producer_id UUID,"
            + "writer_id UUID,"
            + "registration_order UInt64 DEFAULT generateSnowflakeID(),"
            + "registered_at DateTime64(3, 'UTC')"
            + ") ENGINE=MergeTree ORDER BY (registration_order,writer_id)"
            + " SETTINGS fsync_after_insert=1,fsync_part_directory=1");
        // The ReplacingMergeTree version column is high_water. After merges, only the row with the
        // largest high_water is kept for each (dataset_id, family).
        execute(connection, "CREATE TABLE IF NOT EXISTS " + highWater + " ("
            + "dataset_id UUID,"
            + "family LowCardinality(String),"
            + "high_water UInt64,"
            + "recorded_at DateTime64(3, 'UTC')"
            + ") ENGINE=ReplacingMergeTree(high_water) ORDER BY (dataset_id,family)"
            + " SETTINGS fsync_after_insert=1,fsync_part_directory=1,non_replicated_deduplication_window=1000");
        // Rows sharing (dataset_id, family, id) collapse to the one with the highest revision.
        // Reads use FINAL to see that result before merges happen. The four families log,
        // container, chat and command are also partitioned by the month of logged_at_utc. Every
        // other family gets a single partition keyed 0, so a database_lock row lands in
        // (database_lock, 0).
        execute(connection, "CREATE TABLE IF NOT EXISTS " + events + " ("
            + "dataset_id UUID,"
            + "producer_id UUID,"
            + "batch_id UUID,"
            + "batch_sequence UInt32,"
            + "family LowCardinality(String),"
            + "id UInt64,"
            + "revision UInt64,"
            + "logged_at_utc UInt64,"
            + "actor String DEFAULT '',"
            + "action LowCardinality(String) DEFAULT '',"
            + "world Nullable(String),"
            + "x Nullable(Int32),"
            + "y Nullable(Int32),"
            + "z Nullable(Int32),"
            + "data Nullable(String),"
            + "container_type Nullable(String),"
            + "item_type Nullable(String),"
            + "item_data Nullable(String),"
            + "amount Int32 DEFAULT 0,"
            + "rolled_back UInt8 DEFAULT 0,"
            + "lock_status UInt8 DEFAULT 0,"
            + "lock_time Int64 DEFAULT 0,"
            + "version String DEFAULT '',"
            + "meta_key String DEFAULT '',"
            + "meta_value String DEFAULT '',"
            + "INDEX idx_batch batch_id TYPE bloom_filter(0.001) GRANULARITY 1,"
            + "INDEX idx_time logged_at_utc TYPE minmax GRANULARITY 1,"
            + "INDEX idx_actor lower(actor) TYPE bloom_filter(0.01) GRANULARITY 1,"
            + "INDEX idx_world world TYPE bloom_filter(0.01) GRANULARITY 4"
            + ") ENGINE=ReplacingMergeTree(revision)"
            + " PARTITION BY (family,if(family IN ('log','container','chat','command'),"
            + "toYYYYMM(fromUnixTimestamp64Milli(logged_at_utc)),0))"
            + " ORDER BY (dataset_id,family,id)"
            + " SETTINGS fsync_after_insert=1,fsync_part_directory=1,non_replicated_deduplication_window=1000,"
            + SPARSE_SERIALIZATION_SETTING);
        // Created without a mutable version column. validatePhysicalSchema later requires exactly
        // these three columns plus the three listed settings.
        execute(connection, "CREATE TABLE IF NOT EXISTS " + table(database, prefix, "identity_reservation") + " ("
            + "sequence String,"
            + "block_start UInt64,"
            + "writer_id UUID"
            + ") ENGINE=MergeTree ORDER BY (sequence,block_start,writer_id)"
            + " SETTINGS fsync_after_insert=1,fsync_part_directory=1,enable_block_number_column=1");

        // The lease is taken before the identity is read or written. Two processes sharing
        // controlDirectory therefore cannot both create the metadata row or register at the same
        // time.
        WriterLease lease = acquireWriterLease(controlDirectory);
        try {
            // This read accepts version 1 as well as VERSION, so an older dataset reaches the
            // upgrade branch instead of failing here.
            StoredIdentity storedIdentity = readIdentity(connection, storage, true);
            // With no identity row, the other data tables must be empty. Otherwise rows with no
            // owner could be adopted under a newly minted dataset id.
            if (storedIdentity == null) {
                requireUnownedTablesEmpty(connection, registrations, events, highWater);
            }
            // The CREATE statement has no record_kind column. This ALTER adds it to both new and
            // older tables, and it must run before validatePhysicalSchema, which treats
            // record_kind as a required column.
            execute(connection, "ALTER TABLE " + events
                + " ADD COLUMN IF NOT EXISTS record_kind UInt8 DEFAULT 0");
            // CREATE TABLE IF NOT EXISTS leaves existing tables untouched, so this is the step
            // that rejects a table with a different layout.
            validatePhysicalSchema(connection, database, prefix);
            SkippingIndex actorIndex = readSkippingIndex(connection, database, prefix + "event_data", "idx_actor");
            // Only a stored version of 1 counts as an upgrade. A fresh dataset has no stored
            // identity and is written directly at VERSION.
            boolean upgrading = storedIdentity != null && storedIdentity.schemaVersion() == 1;
            validateActorIndex(actorIndex, upgrading);
            // The dataset id is the server-assigned UUID of the storage_metadata table.
            // readTableUuid rejects a missing, duplicate or all-zero value.
            if (storedIdentity == null) {
                UUID datasetId = readTableUuid(connection, database, prefix + "storage_metadata");
                // The producer id is derived deterministically from the metadata table's UUID.
                UUID producerId = UUID.nameUUIDFromBytes(("coreprotect-hytale-clickhouse-producer-v1:"
                    + datasetId).getBytes(StandardCharsets.UTF_8));
                // created_at comes from the server clock in UTC with millisecond precision.
                // schema_version is VERSION, so a new dataset never enters the upgrade branch.
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + storage
                    + " (dataset_id,producer_id,schema_version,created_at) VALUES (?,?,?,now64(3, 'UTC'))")) {
                    statement.setObject(1, datasetId);
                    statement.setObject(2, producerId);
                    statement.setInt(3, VERSION);
                    statement.execute();
                }
                // This re-read uses strict version checking and also confirms the row is visible
                // to a SELECT. If another identity row appeared concurrently, it fails as a
                // conflict.
                storedIdentity = readIdentity(connection, storage);
            }
            // This check runs on both paths: it fails if a freshly inserted row cannot be read
            // back.
            if (storedIdentity == null) {
                throw new SQLException("ClickHouse storage identity is not visible after creation");
            }
            // Ties this writer's UUID to the dataset and producer. If the existing row carries
            // different ids, it fails.
            acquireWriterRegistration(connection, registrations, storedIdentity.datasetId(),
                storedIdentity.producerId(), lease.writerId());
            // Upgrade order: fix idx_actor, rebuild it over existing parts, then raise
            // schema_version. The version is raised last so that if any earlier step fails, the
            // next start still sees version 1 and tries again.
            if (upgrading) {
                // The old form indexed raw actor with granularity 4. It is dropped and re-added as
                // lower(actor) with granularity 1 in one ALTER, so the name is never left pointing
                // at the old definition.
                if (actorIndex != null && actorIndex.matches("actor", "bloom_filter(0.01)", 4)) {
                    execute(connection, "ALTER TABLE " + events
                        + " DROP INDEX IF EXISTS idx_actor,"
                        + " ADD INDEX idx_actor lower(actor) TYPE bloom_filter(0.01) GRANULARITY 1");
                }
                // Covers an upgrade where idx_actor was absent, which validateActorIndex allows.
                // If the previous step already added it, this does nothing.
                execute(connection, "ALTER TABLE " + events
                    + " ADD INDEX IF NOT EXISTS idx_actor lower(actor) TYPE bloom_filter(0.01) GRANULARITY 1");
                validateSkippingIndex(connection, database, prefix + "event_data", "idx_actor",
                    "lower(actor)", "bloom_filter(0.01)", 1);
                // ADD INDEX covers only parts written afterwards, so MATERIALIZE builds it for
                // existing data. mutations_sync=2 makes the statement wait for the mutation to
                // finish.
                execute(connection, "ALTER TABLE " + events
                    + " MATERIALIZE INDEX idx_actor SETTINGS mutations_sync=2");
                // The WHERE limits the update to this dataset's version 1 row. mutations_sync=2
                // ensures the following read sees the new version.
                execute(connection, "ALTER TABLE " + storage
                    + " UPDATE schema_version=" + VERSION
                    + " WHERE dataset_id=toUUID('" + storedIdentity.datasetId() + "')"
                    + " AND producer_id=toUUID('" + storedIdentity.producerId() + "')"
                    + " AND schema_version=1 SETTINGS mutations_sync=2");
                // The strict read now requires schema_version equal to VERSION. If the update did
                // not apply, readIdentity throws on version 1 instead of returning.
                StoredIdentity upgradedIdentity = readIdentity(connection, storage);
                if (upgradedIdentity == null
                    || !upgradedIdentity.datasetId().equals(storedIdentity.datasetId())
                    || !upgradedIdentity.producerId().equals(storedIdentity.producerId())) {
                    throw new SQLException("ClickHouse storage identity changed during actor index upgrade");
                }
            }
            // The views are rebuilt on every start with CREATE OR REPLACE, so their definitions
            // and the embedded dataset id always match the current identity.
            createViews(connection, database, prefix, storedIdentity.datasetId());
            // The storage and registration table names are kept in the Identity so verifyOwnership
            // can query them later without the database or prefix.
            return new Identity(storedIdentity.datasetId(), lease.writerId(), storedIdentity.producerId(),
                storage, registrations, table(database, prefix, "identity_reservation"), lease);
        } catch (SQLException | RuntimeException exception) {
            lease.closeQuietly();
            throw exception;
        }
    }

    /**
     * Each view reads the deduplicated latest revision of one family and keeps only rows with
     * record_kind 0. It exposes the column names of a per-family table, for example data AS
     * message for chat and command.
     */
    private static void createViews(Connection connection, String database, String prefix, UUID datasetId) throws SQLException {
        String events = table(database, prefix, "event_data");
        // The dataset UUID is written as a literal, and each view appends its family name as a
        // quoted string at the end, so family= is always followed by a literal.
        String source = events + " FINAL"
            + " WHERE dataset_id=toUUID('" + datasetId + "') AND record_kind=0 AND family=";
        execute(connection, "CREATE OR REPLACE VIEW " + table(database, prefix, "log") + " AS"
            + " SELECT id,logged_at_utc,actor,action,world,x,y,z,data,rolled_back FROM " + source + "'log'");
        execute(connection, "CREATE OR REPLACE VIEW " + table(database, prefix, "container") + " AS"
            + " SELECT id,logged_at_utc,actor,action,world,x,y,z,container_type,item_type,item_data,"
            + "amount,rolled_back FROM " + source + "'container'");
        execute(connection, "CREATE OR REPLACE VIEW " + table(database, prefix, "chat") + " AS"
            + " SELECT id,logged_at_utc,actor,world,x,y,z,data AS message FROM " + source + "'chat'");
        execute(connection, "CREATE OR REPLACE VIEW " + table(database, prefix, "command") + " AS"
            + " SELECT id,logged_at_utc,actor,world,x,y,z,data AS message FROM " + source + "'command'");
        execute(connection, "CREATE OR REPLACE VIEW " + table(database, prefix, "database_lock") + " AS"
            + " SELECT id,lock_status AS status,lock_time AS time FROM " + source + "'database_lock'");
        // logged_at_utc holds milliseconds. intDiv turns it into whole seconds, so 12345 becomes
        // 12, and id is exposed as rowid.
        execute(connection, "CREATE OR REPLACE VIEW " + table(database, prefix, "version") + " AS"
            + " SELECT id AS rowid,intDiv(logged_at_utc,1000) AS time,version FROM "
            + source + "'version'");
        execute(connection, "CREATE OR REPLACE VIEW " + table(database, prefix, "schema_meta") + " AS"
            + " SELECT meta_key AS `key`,meta_value AS `value` FROM " + source + "'schema_meta'");
    }

    /**
     * Returns a parenthesized subquery string for a FROM clause, not a table name. Null bounds or
     * null ids mean that filter is omitted. The bounds are inclusive at both ends.
     */
    public static String lookupTable(String events, UUID datasetId, String family, Long fromMillis,
                                     Long toMillis, List<Long> ids) {
        // The switch allows only four family values, and any other value throws. As a result, the
        // family string appended into the SQL below is always one of these literals.
        String columns = switch (family) {
            case "log" -> "id,logged_at_utc,actor,action,world,x,y,z,data,rolled_back";
            case "container" -> "id,logged_at_utc,actor,action,world,x,y,z,container_type,"
                + "item_type,item_data,amount,rolled_back";
            case "chat", "command" -> "id,logged_at_utc,actor,world,x,y,z,data AS message";
            default -> throw new IllegalArgumentException("Unsupported lookup family: " + family);
        };
        // A null datasetId fails here with a NullPointerException before any SQL is returned. The
        // dataset and family filters go in PREWHERE, and record_kind is tested in the outer WHERE.
        StringBuilder source = new StringBuilder("(SELECT ").append(columns)
            .append(" FROM ").append(events)
            .append(" FINAL PREWHERE dataset_id=toUUID('").append(Objects.requireNonNull(datasetId, "datasetId"))
            .append("') AND family='").append(family).append("'");
        // The bounds are Long values, so they are appended as plain digits. For example,
        // fromMillis 1000 adds " AND logged_at_utc >= 1000".
        if (fromMillis != null) {
            source.append(" AND logged_at_utc >= ").append(fromMillis);
        }
        if (toMillis != null) {
            source.append(" AND logged_at_utc <= ").append(toMillis);
        }
        // A null list leaves ids unfiltered. An empty list becomes " AND 0", so the subquery
        // matches no rows instead of producing the invalid "id IN ()".
        if (ids != null) {
            // For ids [5, 7] the loop appends " AND id IN (5,7)". A null element throws a
            // NullPointerException named "id".
            if (ids.isEmpty()) {
                source.append(" AND 0");
            } else {
                source.append(" AND id IN (");
                for (int index = 0; index < ids.size(); index++) {
                    if (index > 0) {
                        source.append(',');
                    }
                    source.append(Objects.requireNonNull(ids.get(index), "id"));
                }
                source.append(')');
            }
        }
        // The closing parenthesis is added here, so the result can be used directly as a derived
        // table.
        return source.append(" WHERE record_kind=0)").toString();
    }

    /**
     * Strict form, used after creation, after an upgrade, and by verifyOwnership: only VERSION is
     * accepted.
     */
    private static StoredIdentity readIdentity(Connection connection, String storage) throws SQLException {
        return readIdentity(connection, storage, false);
    }

    /**
     * Returns null when the table is empty. More than one distinct identity row, or an unsupported
     * version, raises an SQLException.
     */
    private static StoredIdentity readIdentity(Connection connection, String storage,
                                               boolean allowUpgrade) throws SQLException {
        // GROUP BY collapses duplicate copies of the same identity row. LIMIT 2 is enough to tell
        // one distinct identity from several.
        String sql = "SELECT dataset_id,producer_id,schema_version FROM " + storage
            + " GROUP BY dataset_id,producer_id,schema_version LIMIT 2";
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) {
                return null;
            }
            UUID datasetId = UUID.fromString(resultSet.getString(1));
            UUID producerId = UUID.fromString(resultSet.getString(2));
            int schemaVersion = resultSet.getInt(3);
            if (resultSet.next()) {
                throw new SQLException("ClickHouse storage metadata contains conflicting identities");
            }
            // With allowUpgrade false, only VERSION passes. With it true, 1 also passes. For
            // example, stored version 1 with allowUpgrade false throws "Unsupported ClickHouse
            // schema version 1 (expected 2)".
            if (schemaVersion != VERSION && (!allowUpgrade || schemaVersion != 1)) {
                throw new SQLException("Unsupported ClickHouse schema version " + schemaVersion
                    + " (expected " + VERSION + ")");
            }
            return new StoredIdentity(datasetId, producerId, schemaVersion);
        }
    }

    /**
     * Reads before inserting, so a restart with the same writer UUID reuses its existing row
     * instead of adding another.
     */
    private static void acquireWriterRegistration(Connection connection, String registrations,
                                                  UUID datasetId, UUID producerId, UUID writerId) throws SQLException {
        Registration registration = readRegistration(connection, registrations);
        if (registration == null) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + registrations
                + " (dataset_id,producer_id,writer_id,registered_at)"
                + " VALUES (?,?,?,now64(3, 'UTC'))")) {
                statement.setObject(1, datasetId);
                statement.setObject(2, producerId);
                statement.setObject(3, writerId);
                statement.execute();
            }
            // Re-reading after the insert confirms the row is visible. If another writer's row
            // came first, the earliest one still decides.
            registration = readRegistration(connection, registrations);
        }
        requireRegistration(registration, datasetId, producerId, writerId);
    }

    /**
     * Returns null when no writer has a row. Otherwise the row with the smallest
     * registration_order is returned, whichever writer it names, so the first writer to register
     * owns the namespace and requireRegistration refuses every other one.
     */
    private static Registration readRegistration(Connection connection, String registrations) throws SQLException {
        String sql = "SELECT dataset_id,producer_id,writer_id FROM " + registrations
            + " ORDER BY registration_order LIMIT 1";
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) {
                return null;
            }
            return new Registration(UUID.fromString(resultSet.getString(1)),
                UUID.fromString(resultSet.getString(2)), UUID.fromString(resultSet.getString(3)));
        } catch (IllegalArgumentException exception) {
            throw new SQLException("ClickHouse writer registration contains an invalid identity", exception);
        }
    }

    /**
     * A missing row, a row bound to another dataset or producer, or a different writer id each
     * fail with a distinct message. initialize and verifyOwnership share this check.
     */
    private static void requireRegistration(Registration registration, UUID datasetId,
                                            UUID producerId, UUID writerId) throws SQLException {
        if (registration == null) {
            throw new SQLException("ClickHouse writer registration is not visible after creation");
        }
        if (!registration.datasetId().equals(datasetId) || !registration.producerId().equals(producerId)) {
            throw new SQLException("ClickHouse writer registration belongs to a different storage identity");
        }
        if (!registration.writerId().equals(writerId)) {
            throw new SQLException("ClickHouse namespace is owned by another CoreProtect installation");
        }
    }

    /**
     * On success, the channel and lock stay open inside the returned WriterLease. On any failure,
     * both are closed before the SQLException is thrown.
     */
    private static WriterLease acquireWriterLease(Path controlDirectory) throws SQLException {
        Path file = controlDirectory.resolve(WRITER_FILE);
        FileChannel channel = null;
        FileLock lock = null;
        try {
            Files.createDirectories(controlDirectory);
            channel = FileChannel.open(file, StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE);
            try {
                // tryLock does not block. It throws OverlappingFileLockException when this JVM
                // already holds the lock, and returns null when another process holds it. The two
                // cases map to different messages.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException exception) {
                throw new SQLException("ClickHouse writer identity is already active in this process", exception);
            }
            if (lock == null) {
                throw new SQLException("ClickHouse writer identity is locked by another process");
            }
            UUID writerId;
            // An empty file means no writer exists yet, so a random UUID is created and persisted.
            // Any later start reads the same UUID back.
            if (channel.size() == 0) {
                writerId = UUID.randomUUID();
                byte[] bytes = (writerId + "\n").getBytes(StandardCharsets.UTF_8);
                channel.write(ByteBuffer.wrap(bytes), 0);
                // Forces the content and metadata to storage before the UUID is used for
                // registration.
                channel.force(true);
            } else {
                // Reads the whole file and trims the trailing newline written above. Content that
                // is not a UUID raises IllegalArgumentException, which is wrapped below.
                ByteBuffer buffer = ByteBuffer.allocate(Math.toIntExact(channel.size()));
                channel.read(buffer, 0);
                buffer.flip();
                writerId = UUID.fromString(StandardCharsets.UTF_8.decode(buffer).toString().trim());
            }
            return new WriterLease(channel, lock, writerId);
        } catch (IOException | IllegalArgumentException exception) {
            closeQuietly(lock, channel);
            throw new SQLException("Unable to load the ClickHouse writer identity", exception);
        } catch (SQLException exception) {
            closeQuietly(lock, channel);
            throw exception;
        }
    }

    /**
     * Package-private, so it can be checked without running initialize. Only the first two numbers
     * of the version string are compared.
     */
    static void requireServerVersion(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT version()")) {
            if (!resultSet.next()) {
                throw new SQLException("ClickHouse did not return its server version");
            }
            String version = resultSet.getString(1);
            String[] parts = version == null ? new String[0] : version.split("\\.", 3);
            try {
                int major = parts.length > 0 ? Integer.parseInt(parts[0]) : -1;
                int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
                // With a 26.1 floor, "26.1.x" and "27.0.x" pass, while "26.0.x" and "25.12.x"
                // fail. A single-number version such as "26" gets minor -1 and fails.
                if (major < MINIMUM_SERVER_MAJOR
                        || (major == MINIMUM_SERVER_MAJOR && minor < MINIMUM_SERVER_MINOR)) {
                    throw new SQLException("ClickHouse " + MINIMUM_SERVER_MAJOR + "."
                        + MINIMUM_SERVER_MINOR + " or newer is required; found " + version);
                }
            } catch (NumberFormatException exception) {
                throw new SQLException("Unsupported ClickHouse server version: " + version, exception);
            }
        }
    }

    /**
     * Requires exactly one row for the database in system.databases, with a uuid column that
     * parses and is not all zeros.
     */
    private static void requirePersistentDatabaseIdentity(Connection connection,
                                                          String database) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT engine,toString(uuid) FROM system.databases WHERE name=? LIMIT 2")) {
            statement.setString(1, database);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    throw new SQLException("ClickHouse database " + database + " does not exist");
                }
                String engine = resultSet.getString(1);
                UUID uuid = UUID.fromString(resultSet.getString(2));
                // LIMIT 2 lets a second row be detected. Both a second row and the all-zero UUID
                // fail with the engine name in the message.
                if (resultSet.next() || uuid.equals(new UUID(0, 0))) {
                    throw new SQLException("ClickHouse database " + database
                        + " uses engine " + engine + " without a persistent UUID");
                }
            } catch (IllegalArgumentException exception) {
                throw new SQLException("ClickHouse database did not return a valid persistent UUID",
                    exception);
            }
        }
    }

    /**
     * Returns the server-assigned UUID of the named table. initialize uses it as the dataset id,
     * so the id belongs to this physical metadata table.
     */
    private static UUID readTableUuid(Connection connection, String database,
                                      String tableName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT toString(uuid) FROM system.tables WHERE database=? AND name=? LIMIT 2")) {
            statement.setString(1, database);
            statement.setString(2, tableName);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    throw new SQLException("ClickHouse storage metadata table identity is not available");
                }
                UUID uuid = UUID.fromString(resultSet.getString(1));
                // The same single-row and non-zero rule as for the database UUID applies, because
                // this value becomes the permanent dataset id.
                if (resultSet.next() || uuid.equals(new UUID(0, 0))) {
                    throw new SQLException("ClickHouse storage metadata requires an unambiguous"
                        + " Atomic table UUID");
                }
                return uuid;
            } catch (IllegalArgumentException exception) {
                throw new SQLException("ClickHouse storage metadata table did not return a valid UUID",
                    exception);
            }
        }
    }

    /**
     * Checks every physical table against the layout that initialize creates, including the
     * record_kind column added by ALTER. Any mismatch aborts with an SQLException naming the
     * table. idx_actor is checked separately, because its accepted form depends on whether an
     * upgrade is running.
     */
    private static void validatePhysicalSchema(Connection connection, String database,
                                               String prefix) throws SQLException {
        validateTable(connection, database, prefix + "identity_reservation", "MergeTree",
            "(sequence,block_start,writer_id)", "", new String[][]{
                {"sequence", "String", ""}, {"block_start", "UInt64", ""}, {"writer_id", "UUID", ""}
            }, "fsync_after_insert=1", "fsync_part_directory=1", "enable_block_number_column=1");
        validateTable(connection, database, prefix + "storage_metadata", "MergeTree", "tuple()", "",
            new String[][]{
                {"dataset_id", "UUID", ""}, {"producer_id", "UUID", ""},
                {"schema_version", "UInt16", ""}, {"created_at", "DateTime64(3, 'UTC')", ""}
            }, "fsync_after_insert=1", "fsync_part_directory=1");
        validateTable(connection, database, prefix + "writer_registration", "MergeTree",
            "(registration_order,writer_id)", "", new String[][]{
                {"dataset_id", "UUID", ""}, {"producer_id", "UUID", ""},
                {"writer_id", "UUID", ""},
                {"registration_order", "UInt64", "generateSnowflakeID()"},
                {"registered_at", "DateTime64(3, 'UTC')", ""}
            }, "fsync_after_insert=1", "fsync_part_directory=1");
        validateTable(connection, database, prefix + "high_water", "ReplacingMergeTree(high_water)",
            "(dataset_id,family)", "", new String[][]{
                {"dataset_id", "UUID", ""}, {"family", "LowCardinality(String)", ""},
                {"high_water", "UInt64", ""}, {"recorded_at", "DateTime64(3, 'UTC')", ""}
            }, "fsync_after_insert=1", "fsync_part_directory=1",
                "non_replicated_deduplication_window=1000");
        // The partition key given here must match the CREATE statement's expression after
        // normalizeKey. Each column triple is name, type and default expression, where an empty
        // default means none.
        validateTable(connection, database, prefix + "event_data", "ReplacingMergeTree(revision)",
            "(dataset_id,family,id)", "(family,if(family IN ('log','container','chat','command'),"
            + "toYYYYMM(fromUnixTimestamp64Milli(logged_at_utc)),0))", new String[][]{
                {"dataset_id", "UUID", ""}, {"producer_id", "UUID", ""}, {"batch_id", "UUID", ""},
                {"batch_sequence", "UInt32", ""}, {"family", "LowCardinality(String)", ""},
                {"id", "UInt64", ""}, {"revision", "UInt64", ""},
                {"logged_at_utc", "UInt64", ""}, {"actor", "String", "''"},
                {"action", "LowCardinality(String)", "''"}, {"world", "Nullable(String)", ""},
                {"x", "Nullable(Int32)", ""}, {"y", "Nullable(Int32)", ""},
                {"z", "Nullable(Int32)", ""}, {"data", "Nullable(String)", ""},
                {"container_type", "Nullable(String)", ""}, {"item_type", "Nullable(String)", ""},
                {"item_data", "Nullable(String)", ""}, {"amount", "Int32", "0"},
                {"rolled_back", "UInt8", "0"}, {"lock_status", "UInt8", "0"},
                {"lock_time", "Int64", "0"}, {"version", "String", "''"},
                {"meta_key", "String", "''"}, {"meta_value", "String", "''"},
                {"record_kind", "UInt8", "0"}
            }, "fsync_after_insert=1", "fsync_part_directory=1",
                "non_replicated_deduplication_window=1000", SPARSE_SERIALIZATION_SETTING);
        // These three indexes have only one accepted form, unlike idx_actor.
        validateSkippingIndex(connection, database, prefix + "event_data", "idx_batch",
            "batch_id", "bloom_filter(0.001)", 1);
        validateSkippingIndex(connection, database, prefix + "event_data", "idx_time",
            "logged_at_utc", "minmax", 1);
        validateSkippingIndex(connection, database, prefix + "event_data", "idx_world",
            "world", "bloom_filter(0.01)", 4);
    }

    /**
     * engineFull may include parameters. The engine name is compared against system.tables.engine,
     * and the full text, such as ReplacingMergeTree(revision), is searched for in
     * create_table_query. Required settings are matched as substrings of the normalized
     * create_table_query.
     */
    private static void validateTable(Connection connection, String database, String table,
                                      String engineFull, String sortingKey, String partitionKey,
                                      String[][] columns, String... requiredSettings) throws SQLException {
        String sql = "SELECT engine,sorting_key,partition_key,create_table_query "
            + "FROM system.tables WHERE database=? AND name=? LIMIT 2";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, database);
            statement.setString(2, table);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    throw new SQLException("ClickHouse physical table is missing: " + table);
                }
                String create = normalize(resultSet.getString("create_table_query"));
                // Strips the parameters to get the bare engine name, so
                // "ReplacingMergeTree(high_water)" is compared as "replacingmergetree".
                String expectedEngine = engineFull.contains("(")
                    ? engineFull.substring(0, engineFull.indexOf('('))
                    : engineFull;
                if (!normalize(expectedEngine).equals(normalize(resultSet.getString("engine")))
                        || !normalizeKey(sortingKey).equals(normalizeKey(resultSet.getString("sorting_key")))
                        || !normalizeKey(partitionKey).equals(normalizeKey(resultSet.getString("partition_key")))
                        || resultSet.next()) {
                    throw new SQLException("ClickHouse table has an incompatible engine or key definition: " + table);
                }
                // The engine column in system.tables has no parameters, so the version column is
                // checked in the DDL text instead. For example,
                // "engine=replacingmergetree(revision)" must appear in the normalized query.
                if (engineFull.contains("(") && !create.contains(normalize("ENGINE=" + engineFull))) {
                    throw new SQLException("ClickHouse table has an incompatible engine version column: " + table);
                }
                // Each setting is normalized the same way as the DDL, so "fsync_after_insert=1"
                // matches regardless of spaces or case in the server's output.
                for (String setting : requiredSettings) {
                    if (!create.contains(normalize(setting))) {
                        throw new SQLException("ClickHouse table is missing required setting "
                            + setting + ": " + table);
                    }
                }
            }
        }

        // ORDER BY position fixes the read order, but validateColumns compares by name, so column
        // order does not matter.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT name,type,default_kind,default_expression FROM system.columns"
                    + " WHERE database=? AND table=? ORDER BY position")) {
            statement.setString(1, database);
            statement.setString(2, table);
            try (ResultSet resultSet = statement.executeQuery()) {
                validateColumns(resultSet, table, columns);
            }
        }
    }

    /**
     * Each expected entry is {name, type, default}. The actual columns must be exactly the
     * expected set: no duplicates, none missing and no extras. A null default kind or expression
     * is read as an empty string.
     */
    static void validateColumns(ResultSet resultSet, String table, String[][] columns) throws SQLException {
        Map<String, String[]> actual = new HashMap<>();
        while (resultSet.next()) {
            String name = resultSet.getString("name");
            // put returns the previous value for a repeated name, which signals a duplicate
            // column.
            if (actual.put(name, new String[]{
                    resultSet.getString("type"),
                    Objects.requireNonNullElse(resultSet.getString("default_kind"), ""),
                    Objects.requireNonNullElse(resultSet.getString("default_expression"), "")
                }) != null) {
                throw new SQLException("ClickHouse table has duplicate columns: " + table + "." + name);
            }
        }
        for (String[] expected : columns) {
            String[] column = actual.remove(expected[0]);
            if (column == null) {
                throw new SQLException("ClickHouse table has missing columns: " + table + "." + expected[0]);
            }
            // An empty expected default requires the column to have neither a default kind nor an
            // expression. Otherwise the kind must be DEFAULT and the expressions must be equal
            // after normalize. For example, amount needs kind DEFAULT and expression "0", and
            // actor needs "''".
            boolean defaultMatches = expected[2].isEmpty()
                ? column[1].isEmpty() && column[2].isEmpty()
                : column[1].equalsIgnoreCase("DEFAULT")
                    && normalize(expected[2]).equals(normalize(column[2]));
            if (!normalize(expected[1]).equals(normalize(column[0])) || !defaultMatches) {
                throw new SQLException("ClickHouse table has an incompatible column definition: "
                    + table + "." + expected[0]);
            }
        }
        // Expected columns are removed from the map as they are matched, so anything left over is
        // a column the layout does not include.
        if (!actual.isEmpty()) {
            throw new SQLException("ClickHouse table has unexpected columns: " + table);
        }
    }

    /**
     * Fails both when the index is absent and when its expression, type or granularity differs.
     * Comparison uses normalize, so case, spaces and backticks are ignored.
     */
    private static void validateSkippingIndex(Connection connection, String database, String table,
                                              String name, String expression, String type,
                                              int granularity) throws SQLException {
        SkippingIndex index = readSkippingIndex(connection, database, table, name);
        if (index != null && index.matches(expression, type, granularity)) {
            return;
        }
        throw new SQLException("ClickHouse table has an incompatible data-skipping index: "
            + table + "." + name);
    }

    /**
     * Returns null when there is no index with this name. A second row fails, so callers never
     * pick one of two definitions at random.
     */
    private static SkippingIndex readSkippingIndex(Connection connection, String database,
                                                   String table, String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT type_full,expr,granularity FROM system.data_skipping_indices"
                + " WHERE database=? AND table=? AND name=? LIMIT 2")) {
            statement.setString(1, database);
            statement.setString(2, table);
            statement.setString(3, name);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }
                SkippingIndex index = new SkippingIndex(resultSet.getString("expr"),
                    resultSet.getString("type_full"), resultSet.getInt("granularity"));
                if (resultSet.next()) {
                    throw new SQLException("ClickHouse table has duplicate data-skipping indexes: "
                        + table + "." + name);
                }
                return index;
            }
        }
    }

    /**
     * lower(actor) with bloom_filter(0.01) and granularity 1 is always accepted. During a version
     * 1 upgrade, an absent index or the old raw-actor form with granularity 4 is also accepted,
     * because the upgrade rewrites both.
     */
    private static void validateActorIndex(SkippingIndex index, boolean upgrading) throws SQLException {
        if (index != null && index.matches("lower(actor)", "bloom_filter(0.01)", 1)) {
            return;
        }
        if (upgrading && (index == null || index.matches("actor", "bloom_filter(0.01)", 4))) {
            return;
        }
        throw new SQLException("ClickHouse table has an incompatible data-skipping index: idx_actor");
    }

    /**
     * Called only when storage_metadata has no row. It checks the registration, event and
     * high-water tables, one SELECT LIMIT 1 each, and fails on the first table that has data.
     */
    private static void requireUnownedTablesEmpty(Connection connection, String registrations,
                                                  String events, String highWater) throws SQLException {
        for (String table : List.of(registrations, events, highWater)) {
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT 1 FROM " + table + " LIMIT 1")) {
                if (resultSet.next()) {
                    throw new SQLException("ClickHouse table contains data without CoreProtect storage metadata: "
                        + table);
                }
            }
        }
    }

    // Reduces a key expression to a comparable form: drops redundant parentheses around
    // "family IN (...)" and the outer tuple/parentheses.
    private static String normalizeKey(String value) {
        // Applied after normalize, so the pattern matches the lowercased, space-free text. For
        // example, "if((familyin('log','chat')),x,0)" becomes "if(familyin('log','chat'),x,0)".
        // The character class excludes parentheses, so only a flat IN list matches.
        String normalized = normalize(value)
            .replaceAll("\\((familyin\\([^()]*\\))\\)", "$1");
        // Removing only the word "tuple" leaves the parentheses for the next step. "tuple()"
        // becomes "()" and then "", which is equal to the normalized empty partition key.
        if (normalized.startsWith("tuple(") && normalized.endsWith(")")) {
            normalized = normalized.substring("tuple".length());
        }
        // "(dataset_id,family,id)" becomes "dataset_id,family,id", matching the server's
        // unparenthesized sorting_key.
        if (normalized.startsWith("(") && normalized.endsWith(")")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Drops all whitespace and backticks and lowercases what remains. For example, "ENGINE =
     * `ReplacingMergeTree`(revision)" becomes "engine=replacingmergetree(revision)". Null becomes
     * "", so missing server values compare equal only to empty expectations.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder normalized = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (!Character.isWhitespace(character) && character != '`') {
                normalized.append(Character.toLowerCase(character));
            }
        }
        return normalized.toString();
    }

    /**
     * Every table and view name goes through this helper, so the prefix is applied the same way to
     * each of them.
     */
    private static String table(String database, String prefix, String suffix) {
        return ClickHouseIdentifiers.qualified(database, prefix + suffix);
    }

    /**
     * Used for DDL and mutations that return no result set. The statement is closed even when
     * execution throws.
     */
    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Releases the lock before closing the channel. Each step swallows its own IOException, so a
     * failed release cannot hide the exception already being thrown.
     */
    private static void closeQuietly(FileLock lock, FileChannel channel) {
        try {
            if (lock != null) {
                lock.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * schemaVersion is kept so initialize can decide whether to upgrade. Callers that use the
     * strict read only compare the two ids.
     */
    private record StoredIdentity(UUID datasetId, UUID producerId, int schemaVersion) {
    }

    /**
     * One row from system.data_skipping_indices: expression is the expr column and type is
     * type_full, for example bloom_filter(0.01).
     */
    private record SkippingIndex(String expression, String type, int granularity) {
        /**
         * Expression and type are compared through normalize and granularity exactly, so
         * "lower(actor)" with granularity 4 does not match granularity 1.
         */
        private boolean matches(String expectedExpression, String expectedType, int expectedGranularity) {
            return normalize(expression).equals(normalize(expectedExpression))
                && normalize(type).equals(normalize(expectedType))
                && granularity == expectedGranularity;
        }
    }

    /**
     * One writer_registration row. requireRegistration compares all three ids with the expected
     * values.
     */
    private record Registration(UUID datasetId, UUID producerId, UUID writerId) {
    }

    /**
     * Result of initialize and owner of the writer lease. Keep it open while writing, and close it
     * to release the writer file for another process.
     */
    public static final class Identity implements AutoCloseable {
        private final UUID datasetId;
        private final UUID writerId;
        private final UUID producerId;
        private final String storageTable;
        private final String registrationTable;
        private final String reservationTable;
        private final WriterLease lease;

        private Identity(UUID datasetId, UUID writerId, UUID producerId, String storageTable,
                         String registrationTable, String reservationTable, WriterLease lease) {
            this.datasetId = datasetId;
            this.writerId = writerId;
            this.producerId = producerId;
            this.storageTable = storageTable;
            this.registrationTable = registrationTable;
            this.reservationTable = reservationTable;
            this.lease = lease;
        }

        public UUID datasetId() {
            return datasetId;
        }

        public UUID writerId() {
            return writerId;
        }

        public UUID producerId() {
            return producerId;
        }

        public String reservationTable() {
            return reservationTable;
        }

        /**
         * First checks that the local file lock is still held, then that the metadata row still
         * carries the same ids at VERSION, then that the writer's registration still matches. Any
         * failure throws an SQLException.
         */
        public void verifyOwnership(Connection connection) throws SQLException {
            lease.verifyOwned();
            // The strict read is used here, so a dataset moved back to version 1, or given a
            // second identity row, also fails this check.
            StoredIdentity stored = readIdentity(connection, storageTable);
            if (stored == null || !stored.datasetId().equals(datasetId)
                || !stored.producerId().equals(producerId)) {
                throw new SQLException("ClickHouse storage ownership changed while CoreProtect was running");
            }
            requireRegistration(readRegistration(connection, registrationTable),
                datasetId, producerId, writerId);
        }

        /**
         * Delegates to WriterLease.close, which does nothing when called a second time.
         */
        @Override
        public void close() throws IOException {
            lease.close();
        }
    }

    /**
     * Holds the open channel and the lock on the writer file for as long as the writer UUID is in
     * use. All state changes happen under the instance monitor.
     */
    private static final class WriterLease implements AutoCloseable {
        private final FileChannel channel;
        private final FileLock lock;
        private final UUID writerId;
        /**
         * Set once by close and never cleared, so a closed lease always fails verifyOwned, even if
         * the lock object were still reported valid.
         */
        private boolean closed;

        private WriterLease(FileChannel channel, FileLock lock, UUID writerId) {
            this.channel = channel;
            this.lock = lock;
            this.writerId = writerId;
        }

        UUID writerId() {
            return writerId;
        }

        /**
         * Synchronized with close, so this check cannot pass while a close is halfway done.
         */
        synchronized void verifyOwned() throws SQLException {
            if (closed || !lock.isValid() || !channel.isOpen()) {
                throw new SQLException("Local ClickHouse writer identity is no longer locked"
                    + " by this CoreProtect installation");
            }
        }

        /**
         * Idempotent. The lock is released before the channel is closed, and both are attempted
         * even if the first fails. The first IOException is thrown, with any second one attached
         * as suppressed.
         */
        @Override
        public synchronized void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            IOException failure = null;
            try {
                lock.close();
            } catch (IOException exception) {
                failure = exception;
            }
            try {
                channel.close();
            } catch (IOException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
            if (failure != null) {
                throw failure;
            }
        }

        /**
         * Used on initialize's failure path, where the original SQLException or RuntimeException
         * must reach the caller instead of a close error.
         */
        void closeQuietly() {
            try {
                close();
            } catch (IOException ignored) {
            }
        }
    }
}
