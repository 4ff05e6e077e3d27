/*
 * Builds the pooled data source for the configured backend (MySQL, SQLite, DuckDB or ClickHouse),
 * creates or checks its schema, wraps it in a CoreProtectDatabase, and refuses to return one whose
 * lock row shows another live holder. Control runs strictly in order: pool config, per-backend
 * driver and settings, pool creation, schema setup, high-water initialization, lock-row check,
 * then the lock-availability check. ClickHouse is the odd path: its schema is built over a
 * separate direct connection, and it yields a schema identity that the returned database owns. Any
 * failure after the pool exists closes the identity and the pool before rethrowing.
 */
package net.coreprotect.database;

import com.clickhouse.jdbc.DataSourceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Objects;
import java.util.Properties;

import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.database.clickhouse.ClickHouseIdentifiers;
import net.coreprotect.database.clickhouse.ClickHouseJdbcConfig;
import net.coreprotect.database.clickhouse.ClickHouseSchema;
import net.coreprotect.hikari.HikariConfig;
import net.coreprotect.hikari.HikariDataSource;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

/**
 * Static-only entry point with a private constructor; callers go through bootstrap or
 * bootstrapForcedDuckDBReopen.
 */
public final class DatabaseBootstrap {
    /**
     * DuckDB default_block_size in bytes: 128 * 1024 = 131072.
     */
    private static final int DUCKDB_BLOCK_SIZE = 128 * 1024;
    /**
     * Passed into the SET wal_autocheckpoint statement run on every new DuckDB connection.
     */
    private static final String DUCKDB_WAL_AUTOCHECKPOINT = "64MiB";

    private DatabaseBootstrap() {
    }

    /**
     * Normal startup: a lock row that shows a recent active holder makes this throw SQLException.
     */
    public static CoreProtectDatabase bootstrap(CoreProtectConfig config) throws SQLException {
        return bootstrap(config, false);
    }

    /**
     * Same as bootstrap but skips the active-lock check; rejected with IllegalArgumentException
     * for any backend but DuckDB, before any pool is built.
     */
    public static CoreProtectDatabase bootstrapForcedDuckDBReopen(CoreProtectConfig config) throws SQLException {
        Objects.requireNonNull(config, "config");
        if (!config.databaseType().isDuckDB()) {
            throw new IllegalArgumentException("Forced database reopen is only supported for DuckDB");
        }
        return bootstrap(config, true);
    }

    /**
     * allowActiveDatabaseLock is passed only to requireAvailableDatabaseLock; every other step is
     * identical for both entry points.
     */
    private static CoreProtectDatabase bootstrap(CoreProtectConfig config, boolean allowActiveDatabaseLock)
            throws SQLException {
        Objects.requireNonNull(config, "config");
        DatabaseType type = config.databaseType();

        HikariConfig hikari = basePoolConfig();
        // Embedded backends always use the fixed prefix co_ and ignore table-prefix; the others
        // read it, defaulting to hyco_, so a ClickHouse event table becomes
        // <database>.hyco_event_data.
        String prefix = type.isEmbedded() ? "co_" : config.getString("table-prefix", "hyco_");
        // Set only on the ClickHouse branch; it is dereferenced below only when
        // type.isClickHouse(), so the final else branch must stay the ClickHouse one.
        ClickHouseJdbcConfig clickHouseConfig = null;

        if (type.isMysql()) {
            configureMysql(hikari, config);
        } else if (type.isSqlite()) {
            configureSqlite(hikari, config.databaseFile());
        } else if (type.isDuckDB()) {
            configureDuckDB(hikari, config);
        } else {
            clickHouseConfig = configureClickHouse(hikari, config);
        }

        // For DuckDB, pool construction is handed to DuckDBNativeSupport as a supplier, so that
        // helper decides when the pool is created; other backends construct it here.
        HikariDataSource dataSource = type.isDuckDB()
                ? DuckDBNativeSupport.openDatabase(() -> new HikariDataSource(hikari))
                : new HikariDataSource(hikari);
        ClickHouseSchema.Identity clickHouseIdentity = null;
        try {
            String eventTable = null;
            String highWaterTable = null;

            // ClickHouse schema setup does not borrow from the pool; it opens one DataSourceImpl
            // connection with socket_timeout set to 0 and closes it when initialize returns.
            if (type.isClickHouse()) {
                Properties schemaProperties = clickHouseConfig.properties();
                schemaProperties.setProperty("socket_timeout", "0");
                try (Connection connection = new DataSourceImpl(clickHouseConfig.jdbcUrl(), schemaProperties)
                        .getConnection()) {
                    clickHouseIdentity = ClickHouseSchema.initialize(connection, clickHouseConfig.database(), prefix,
                            config.dataDirectory());
                }
                // Event and high-water table names are fully qualified with the database name only
                // for ClickHouse; for the other backends both stay null.
                eventTable = ClickHouseIdentifiers.qualified(clickHouseConfig.database(), prefix + "event_data");
                highWaterTable = ClickHouseIdentifiers.qualified(clickHouseConfig.database(), prefix + "high_water");
            } else {
                try (Handle handle = Jdbi.create(dataSource).open()) {
                    if (type.isSqlite()) {
                        initializeSqliteConnectionSettings(handle, config);
                    }
                    initializeSchema(handle, prefix, type);
                }
            }

            // Dataset and producer ids are taken from the ClickHouse identity and passed as null
            // for every other backend.
            CoreProtectDatabase database = new CoreProtectDatabase(dataSource, type, prefix,
                    eventTable, highWaterTable,
                    clickHouseIdentity == null ? null : clickHouseIdentity.datasetId(),
                    clickHouseIdentity == null ? null : clickHouseIdentity.producerId(),
                    clickHouseIdentity);
            // Runs after the schema exists; both lock steps below also need a usable database, and
            // ensureDatabaseLock must precede the availability check because that check reads the
            // row with one(), which fails when no row exists.
            database.initializeHighWaterMarks();
            ensureDatabaseLock(database);
            requireAvailableDatabaseLock(database, config.databaseLockEnabled(), allowActiveDatabaseLock);
            return database;
        } catch (SQLException | RuntimeException | Error exception) {
            if (clickHouseIdentity != null) {
                try {
                    clickHouseIdentity.close();
                } catch (Throwable closeException) {
                    exception.addSuppressed(closeException);
                }
            }
            try {
                dataSource.close();
            } catch (Throwable closeException) {
                exception.addSuppressed(closeException);
            }
            // Rethrows the original, so a lock conflict still surfaces as the SQLException thrown
            // by requireAvailableDatabaseLock.
            throw exception;
        }
    }

    /**
     * Shared defaults for every backend: auto-commit on, 10 s to obtain a connection, 5 s to
     * validate, connections retired after 30 min and idle ones after 10 min; the configure methods
     * layer backend settings on top.
     */
    private static HikariConfig basePoolConfig() {
        HikariConfig hikari = new HikariConfig();
        hikari.setAutoCommit(true);
        hikari.setConnectionTimeout(Duration.ofSeconds(10).toMillis());
        hikari.setValidationTimeout(Duration.ofSeconds(5).toMillis());
        hikari.setMaxLifetime(Duration.ofMinutes(30).toMillis());
        hikari.setIdleTimeout(Duration.ofMinutes(10).toMillis());
        return hikari;
    }

    /**
     * Loads the driver first, so a missing jar fails with a clear SQLException before the pool
     * tries to connect.
     */
    private static void configureMysql(HikariConfig hikari, CoreProtectConfig config) throws SQLException {
        forceLoadDriver("com.mysql.cj.jdbc.Driver", "MySQL");
        hikari.setPoolName("CoreProtect-MySQL");
        hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
        hikari.setJdbcUrl("jdbc:mysql://" + config.mysqlHost() + ":" + config.mysqlPort() + "/" + config.mysqlDatabase());
        hikari.setUsername(config.mysqlUsername());
        hikari.setPassword(config.mysqlPassword());
        hikari.setMaximumPoolSize(config.maximumPoolSize());
        hikari.addDataSourceProperty("characterEncoding", "UTF-8");
        hikari.addDataSourceProperty("cachePrepStmts", "true");
        hikari.addDataSourceProperty("prepStmtCacheSize", "250");
        hikari.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        hikari.addDataSourceProperty("useServerPrepStmts", "true");
        hikari.addDataSourceProperty("useLocalSessionState", "true");
        // Lets the driver rewrite JDBC batches into multi-row statements; cachePrepStmts and the
        // two prepStmtCache settings cache up to 250 statements of at most 2048 characters each.
        hikari.addDataSourceProperty("rewriteBatchedStatements", "true");
        hikari.addDataSourceProperty("cacheServerConfiguration", "true");
        hikari.addDataSourceProperty("maintainTimeStats", "false");
        hikari.addDataSourceProperty("allowPublicKeyRetrieval", "true");
        hikari.addDataSourceProperty("useSSL", config.mysqlUseSsl());
        hikari.setConnectionTestQuery("SELECT 1");
    }

    /**
     * Creates the parent directory of the database file, since SQLite creates the file itself but
     * not missing folders.
     */
    private static void configureSqlite(HikariConfig hikari, Path databaseFile) throws SQLException {
        forceLoadDriver("org.sqlite.JDBC", "SQLite");
        createParent(databaseFile);
        hikari.setPoolName("CoreProtect-SQLite");
        hikari.setDriverClassName("org.sqlite.JDBC");
        hikari.setJdbcUrl("jdbc:sqlite:" + databaseFile.toAbsolutePath());
        // A single pooled connection, so all SQLite work through this pool is serialized.
        hikari.setMaximumPoolSize(1);
        // The driver sets these per-connection pragmas on every connection it opens, so the one
        // that replaces a retired connection keeps the values initializeSqliteConnectionSettings
        // gives the first.
        hikari.addDataSourceProperty("foreign_keys", "true");
        hikari.addDataSourceProperty("synchronous", "NORMAL");
        hikari.addDataSourceProperty("busy_timeout", "5000");
        hikari.setConnectionTestQuery("SELECT 1");
    }

    /**
     * DuckDB settings go in as data source properties, so they apply when each connection is
     * opened; like SQLite, the pool holds at most one connection.
     */
    private static void configureDuckDB(HikariConfig hikari, CoreProtectConfig config) throws SQLException {
        forceLoadDriver("org.duckdb.DuckDBDriver", "DuckDB");
        Path databaseFile = config.duckdbFile();
        createParent(databaseFile);
        hikari.setPoolName("CoreProtect-DuckDB");
        hikari.setDriverClassName("org.duckdb.DuckDBDriver");
        hikari.setJdbcUrl("jdbc:duckdb:" + databaseFile.toAbsolutePath());
        hikari.setMaximumPoolSize(1);
        hikari.addDataSourceProperty("default_block_size", Integer.toString(DUCKDB_BLOCK_SIZE));
        hikari.addDataSourceProperty("memory_limit", config.duckdbMemoryLimit());
        hikari.addDataSourceProperty("threads", Integer.toString(config.duckdbThreads()));
        // Spill files go next to the database, e.g. /data/co.duckdb uses /data/co.duckdb.tmp.
        hikari.addDataSourceProperty("temp_directory", databaseFile.toAbsolutePath() + ".tmp");
        hikari.addDataSourceProperty("max_temp_directory_size", config.duckdbMaxTempDirectorySize());
        // Disables external file and network access and all extension installation, loading or
        // autoloading for this database.
        hikari.addDataSourceProperty("enable_external_access", "false");
        hikari.addDataSourceProperty("allow_unsigned_extensions", "false");
        hikari.addDataSourceProperty("allow_community_extensions", "false");
        hikari.addDataSourceProperty("autoload_known_extensions", "false");
        hikari.addDataSourceProperty("autoinstall_known_extensions", "false");
        // Connection init SQL runs on every connection the pool creates, not only the first.
        hikari.setConnectionInitSql("SET wal_autocheckpoint = '" + DUCKDB_WAL_AUTOCHECKPOINT + "'");
        hikari.setConnectionTestQuery("SELECT 1");
    }

    /**
     * ClickHouse connections come from a DataSource instance instead of a JDBC URL, so the pool
     * never calls DriverManager for this backend.
     */
    private static ClickHouseJdbcConfig configureClickHouse(HikariConfig hikari, CoreProtectConfig config) throws SQLException {
        forceLoadDriver("com.clickhouse.jdbc.ClickHouseDriver", "ClickHouse");
        ClickHouseJdbcConfig clickHouse = new ClickHouseJdbcConfig(config.clickhouseHost(), config.clickhousePort(),
                config.clickhouseDatabase(), config.clickhouseUsername(), config.clickhousePassword(), config.clickhouseTls());
        hikari.setDataSource(new HikariClickHouseDataSource(clickHouse));
        hikari.setPoolName("CoreProtect-ClickHouse");
        // No idle connections are held open, so the pool connects only on demand.
        hikari.setMinimumIdle(0);
        hikari.setMaximumPoolSize(config.maximumPoolSize());
        // A negative initialization fail timeout makes the pool skip its startup connection
        // attempt, so pool creation does not fail just because the server is unreachable at that
        // moment.
        hikari.setInitializationFailTimeout(-1L);
        return clickHouse;
    }

    /**
     * Thin DataSourceImpl wrapper built from the config's JDBC URL and properties so the pool can
     * use it as its DataSource.
     */
    private static final class HikariClickHouseDataSource extends DataSourceImpl {
        private HikariClickHouseDataSource(ClickHouseJdbcConfig config) {
            super(config.jdbcUrl(), config.properties());
        }

        /**
         * Deliberately empty: any login timeout the pool sets is dropped and never reaches
         * DataSourceImpl.
         */
        @Override
        public void setLoginTimeout(int seconds) {
        }
    }

    /**
     * foreign_keys, synchronous and busy_timeout are per-connection SQLite settings and apply to
     * the connection this handle holds; journal_mode=WAL is recorded in the database file itself.
     */
    private static void initializeSqliteConnectionSettings(Handle handle, CoreProtectConfig config) {
        handle.execute("PRAGMA foreign_keys=ON");
        // disableWal switches to DELETE (rollback journal) mode; otherwise WAL is used.
        handle.execute("PRAGMA journal_mode=" + (config.disableWal() ? "DELETE" : "WAL"));
        handle.execute("PRAGMA synchronous=NORMAL");
        handle.execute("PRAGMA busy_timeout=5000");
    }

    /**
     * Reached only for non-ClickHouse types, so the final else means DuckDB.
     */
    private static void initializeSchema(Handle handle, String prefix, DatabaseType type) {
        if (type.isMysql()) {
            initializeMysqlSchema(handle, prefix);
        } else if (type.isSqlite()) {
            initializeSqliteSchema(handle, prefix);
        } else {
            initializeDuckDBSchema(handle, prefix);
        }
    }

    /**
     * All statements are idempotent (IF NOT EXISTS, INSERT IGNORE), so this runs on every startup
     * against an existing schema without changing stored data.
     */
    private static void initializeMysqlSchema(Handle handle, String prefix) {
        // Epoch seconds, e.g. 5250 ms becomes 5; the lock row's time column is compared in seconds
        // later.
        long now = System.currentTimeMillis() / 1000L;
        // key and value are backquoted because both are reserved words in MySQL.
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "schema_meta (`key` VARCHAR(255) NOT NULL PRIMARY KEY,`value` TEXT NOT NULL)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "database_lock (id INT NOT NULL,status TINYINT NOT NULL,time BIGINT NOT NULL,PRIMARY KEY(id))");
        // Seeds lock row id 1 as unlocked only when absent; an existing row keeps its status and
        // time.
        handle.execute("INSERT IGNORE INTO " + prefix + "database_lock (id,status,time) VALUES (1,0," + now + ")");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "version (rowid BIGINT NOT NULL AUTO_INCREMENT,time BIGINT NOT NULL,version VARCHAR(16) NOT NULL,PRIMARY KEY(rowid))");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "log (id BIGINT NOT NULL AUTO_INCREMENT,logged_at_utc BIGINT NOT NULL,actor VARCHAR(255) NOT NULL,action VARCHAR(255) NOT NULL,world VARCHAR(255),x INT,y INT,z INT,data LONGTEXT,rolled_back TINYINT NOT NULL DEFAULT 0,PRIMARY KEY(id))");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "container (id BIGINT NOT NULL AUTO_INCREMENT,logged_at_utc BIGINT NOT NULL,actor VARCHAR(255) NOT NULL,action VARCHAR(16) NOT NULL,world VARCHAR(255),x INT,y INT,z INT,container_type VARCHAR(255),item_type VARCHAR(255),item_data LONGTEXT,amount INT NOT NULL,rolled_back TINYINT NOT NULL DEFAULT 0,PRIMARY KEY(id))");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "chat (id BIGINT NOT NULL AUTO_INCREMENT,logged_at_utc BIGINT NOT NULL,actor VARCHAR(255) NOT NULL,world VARCHAR(255),x INT,y INT,z INT,message LONGTEXT,PRIMARY KEY(id))");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "command (id BIGINT NOT NULL AUTO_INCREMENT,logged_at_utc BIGINT NOT NULL,actor VARCHAR(255) NOT NULL,world VARCHAR(255),x INT,y INT,z INT,message LONGTEXT,PRIMARY KEY(id))");
        createIndexes(handle, prefix, true);
    }

    /**
     * Mirrors the MySQL schema with SQLite types; AUTOINCREMENT means ids of deleted rows are
     * never reused.
     */
    private static void initializeSqliteSchema(Handle handle, String prefix) {
        long now = System.currentTimeMillis() / 1000L;
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "schema_meta (key TEXT NOT NULL PRIMARY KEY,value TEXT NOT NULL)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "database_lock (id INTEGER NOT NULL PRIMARY KEY,status INTEGER NOT NULL,time INTEGER NOT NULL)");
        handle.execute("INSERT OR IGNORE INTO " + prefix + "database_lock (id,status,time) VALUES (1,0," + now + ")");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "version (rowid INTEGER PRIMARY KEY AUTOINCREMENT,time INTEGER,version TEXT)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "log (id INTEGER PRIMARY KEY AUTOINCREMENT,logged_at_utc INTEGER NOT NULL,actor TEXT NOT NULL,action TEXT NOT NULL,world TEXT,x INTEGER,y INTEGER,z INTEGER,data TEXT,rolled_back INTEGER NOT NULL DEFAULT 0)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "container (id INTEGER PRIMARY KEY AUTOINCREMENT,logged_at_utc INTEGER NOT NULL,actor TEXT NOT NULL,action TEXT NOT NULL,world TEXT,x INTEGER,y INTEGER,z INTEGER,container_type TEXT,item_type TEXT,item_data TEXT,amount INTEGER NOT NULL,rolled_back INTEGER NOT NULL DEFAULT 0)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "chat (id INTEGER PRIMARY KEY AUTOINCREMENT,logged_at_utc INTEGER NOT NULL,actor TEXT NOT NULL,world TEXT,x INTEGER,y INTEGER,z INTEGER,message TEXT)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "command (id INTEGER PRIMARY KEY AUTOINCREMENT,logged_at_utc INTEGER NOT NULL,actor TEXT NOT NULL,world TEXT,x INTEGER,y INTEGER,z INTEGER,message TEXT)");
        createIndexes(handle, prefix, false);
    }

    /**
     * DuckDB ids are plain BIGINT primary keys with no auto-increment, so inserts must supply
     * their own ids; among the three Jdbi backends only DuckDB also gets a high_water table.
     */
    private static void initializeDuckDBSchema(Handle handle, String prefix) {
        long now = System.currentTimeMillis() / 1000L;
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "schema_meta (key VARCHAR PRIMARY KEY,value VARCHAR NOT NULL)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "database_lock (id INTEGER PRIMARY KEY,status TINYINT NOT NULL,time BIGINT NOT NULL)");
        // DuckDB's form of insert-if-absent for the single lock row.
        handle.execute("INSERT INTO " + prefix + "database_lock (id,status,time) VALUES (1,0," + now + ") ON CONFLICT(id) DO NOTHING");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "high_water (family VARCHAR PRIMARY KEY,high_water BIGINT NOT NULL)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "version (rowid BIGINT PRIMARY KEY,time BIGINT NOT NULL,version VARCHAR NOT NULL)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "log (id BIGINT PRIMARY KEY,logged_at_utc BIGINT NOT NULL,actor VARCHAR NOT NULL,action VARCHAR NOT NULL,world VARCHAR,x INTEGER,y INTEGER,z INTEGER,data VARCHAR,rolled_back TINYINT NOT NULL DEFAULT 0)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "container (id BIGINT PRIMARY KEY,logged_at_utc BIGINT NOT NULL,actor VARCHAR NOT NULL,action VARCHAR NOT NULL,world VARCHAR,x INTEGER,y INTEGER,z INTEGER,container_type VARCHAR,item_type VARCHAR,item_data VARCHAR,amount INTEGER NOT NULL,rolled_back TINYINT NOT NULL DEFAULT 0)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "chat (id BIGINT PRIMARY KEY,logged_at_utc BIGINT NOT NULL,actor VARCHAR NOT NULL,world VARCHAR,x INTEGER,y INTEGER,z INTEGER,message VARCHAR)");
        handle.execute("CREATE TABLE IF NOT EXISTS " + prefix + "command (id BIGINT PRIMARY KEY,logged_at_utc BIGINT NOT NULL,actor VARCHAR NOT NULL,world VARCHAR,x INTEGER,y INTEGER,z INTEGER,message VARCHAR)");
        // Spatial metadata is created over the raw JDBC connection, and its SQLException is
        // rethrown unchecked so the bootstrap cleanup still closes the pool.
        createDuckDBIndexes(handle, prefix);
        try (Statement statement = handle.getConnection().createStatement()) {
            DuckDBSpatialIndex.createTable(statement, prefix);
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to initialize DuckDB spatial metadata", exception);
        }
    }

    /**
     * Creates time, actor-plus-time and world/x/z-plus-time indexes on each of the four event
     * tables, then message-prefix indexes on chat and command.
     */
    private static void createIndexes(Handle handle, String prefix, boolean mysql) {
        String[] tables = {"log", "container", "chat", "command"};
        for (String table : tables) {
            // MySQL's CREATE INDEX has no IF NOT EXISTS, so on later startups these statements
            // fail and tryCreateIndex discards the error.
            tryCreateIndex(handle, "CREATE INDEX " + (mysql ? "" : "IF NOT EXISTS ") + "idx_" + prefix + table + "_time ON " + prefix + table + " (logged_at_utc)");
            tryCreateIndex(handle, "CREATE INDEX " + (mysql ? "" : "IF NOT EXISTS ") + "idx_" + prefix + table + "_actor_time ON " + prefix + table + " (actor,logged_at_utc)");
            tryCreateIndex(handle, "CREATE INDEX " + (mysql ? "" : "IF NOT EXISTS ") + "idx_" + prefix + table + "_world_xz_time ON " + prefix + table + " (world,x,z,logged_at_utc)");
        }
        // Indexes only the first 16 characters of the message: MySQL needs a key length on
        // LONGTEXT, while SQLite uses an expression index with case-insensitive collation.
        tryCreateIndex(handle, "CREATE INDEX " + (mysql ? "" : "IF NOT EXISTS ") + "idx_" + prefix + "chat_message_prefix ON " + prefix + "chat (" + (mysql ? "message(16)" : "substr(message,1,16) COLLATE NOCASE") + ")");
        tryCreateIndex(handle, "CREATE INDEX " + (mysql ? "" : "IF NOT EXISTS ") + "idx_" + prefix + "command_message_prefix ON " + prefix + "command (" + (mysql ? "message(16)" : "substr(message,1,16) COLLATE NOCASE") + ")");
    }

    /**
     * Same three indexes per table as createIndexes, but with no message-prefix indexes.
     */
    private static void createDuckDBIndexes(Handle handle, String prefix) {
        for (String table : new String[] {"log", "container", "chat", "command"}) {
            tryCreateIndex(handle, "CREATE INDEX IF NOT EXISTS idx_" + prefix + table + "_time ON " + prefix + table + " (logged_at_utc)");
            tryCreateIndex(handle, "CREATE INDEX IF NOT EXISTS idx_" + prefix + table + "_actor_time ON " + prefix + table + " (actor,logged_at_utc)");
            tryCreateIndex(handle, "CREATE INDEX IF NOT EXISTS idx_" + prefix + table + "_world_xz_time ON " + prefix + table + " (world,x,z,logged_at_utc)");
        }
    }

    /**
     * For Jdbi-initialized backends the schema step always inserts row 1, so its absence is an
     * error; ClickHouse writes the row here as unlocked with the current time.
     */
    private static void ensureDatabaseLock(CoreProtectDatabase database) {
        boolean exists = database.jdbi().withHandle(handle -> handle.createQuery("SELECT 1 FROM " + database.tablePrefix() + "database_lock WHERE id=1 LIMIT 1")
                .mapTo(Integer.class).findOne().isPresent());
        if (!exists) {
            if (!database.isClickHouse()) {
                throw new IllegalStateException("CoreProtect database lock row is missing");
            }
            database.updateDatabaseLock(CoreProtectDatabase.DATABASE_LOCK_INACTIVE, System.currentTimeMillis() / 1000L);
        }
    }

    /**
     * ClickHouse is always checked; other backends are checked only when the lock is enabled in
     * config, and the forced reopen skips the check for every backend.
     */
    private static void requireAvailableDatabaseLock(CoreProtectDatabase database, boolean databaseLockEnabled,
            boolean allowActiveDatabaseLock) throws SQLException {
        DatabaseLockState state = database.jdbi().withHandle(handle -> handle.createQuery(
                "SELECT status,time FROM " + database.tablePrefix() + "database_lock WHERE id=1 LIMIT 1")
                .map((resultSet, context) -> new DatabaseLockState(resultSet.getInt("status"), resultSet.getLong("time")))
                .one());
        // Example: at currentTime 1000, status 1 with time 990 blocks startup, while time 980
        // (older than 985) counts as stale and startup continues.
        long currentTime = System.currentTimeMillis() / 1000L;
        // A lock is considered active when set and refreshed within the last 15 seconds.
        if (!allowActiveDatabaseLock && (databaseLockEnabled || database.isClickHouse())
                && state.status() == CoreProtectDatabase.DATABASE_LOCK_ACTIVE && state.time() >= currentTime - 15L) {
            throw new SQLException("Database is actively locked by another CoreProtect instance");
        }
    }

    /**
     * Swallows every Exception, so a failing index never stops startup.
     */
    private static void tryCreateIndex(Handle handle, String sql) {
        try {
            handle.execute(sql);
        } catch (Exception ignored) {
            // The index may already exist or be unsupported by the backend; creation is best effort.
        }
    }

    /**
     * Row snapshot read from the lock table: status 1 means held, and time is in epoch seconds.
     */
    private record DatabaseLockState(int status, long time) {
    }

    /**
     * A bare file name has no parent, so nothing is created; createDirectories succeeds when the
     * folders already exist.
     */
    private static void createParent(Path databaseFile) throws SQLException {
        Path parent = databaseFile.getParent();
        if (parent != null) {
            try {
                Files.createDirectories(parent);
            } catch (Exception exception) {
                throw new SQLException("Failed to create database directory: " + parent, exception);
            }
        }
    }

    /**
     * Initializing the class through this class's own loader runs the driver's static
     * registration, and a missing class becomes an SQLException naming the backend.
     */
    private static void forceLoadDriver(String className, String displayName) throws SQLException {
        try {
            Class.forName(className, true, DatabaseBootstrap.class.getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new SQLException(displayName + " JDBC driver not found on the plugin classpath", exception);
        }
    }
}
