/*
 * Exposes typed plugin settings over an immutable string map, with a default and often a clamp for
 * each setting. All reads go through getBoolean, getInt or getString, which trim and lowercase the
 * requested key before looking it up. Lenient parsing returns the default for a missing or blank
 * value. databaseType is parsed from database-type and the legacy use-mysql flag, and several
 * getters such as the table prefix and the checkpoint interval depend on it. The explicit-key and
 * install flags are fixed at construction.
 */
package net.coreprotect.config;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.coreprotect.database.DatabaseType;

/**
 * Config view for the Hytale port, backed by a normalized key/value map and resolved against the
 * plugin's data directory.
 */
public final class CoreProtectConfig {

     /**
      * The pattern matches every character that is neither a digit nor '-', and parseIntValue
      * deletes those matches before parsing.
      */
     private static final Pattern NON_INTEGER_CHARACTERS =
              Pattern.compile("[^0-9-]");

    private final Path dataDirectory;
    /**
     * Lookups normalize only the requested key, so map keys must already be trimmed and lowercase
     * to be found.
     */
    private final Map<String, String> values;
    private final boolean pristineInstall;
    private final boolean databaseTypeExplicit;
    private final boolean legacyMysqlExplicit;
    private final boolean automaticDatabaseFallback;

     // -- entity and item tracking ----------------------------------------

     /**
      * Whether entity tracking is enabled.
      *
      * @return {@code true} when enabled
      */
     public boolean entityTrackingEnabled() {
         // Each tracking toggle defaults to enabled when its key is missing or blank.
         return getBoolean("entity-tracking", true);
     }

     /**
      * Whether entity movement tracking is enabled.
      *
      * @return {@code true} when enabled
      */
     public boolean entityMovementEnabled() {
         return getBoolean("entity-movement", true);
     }

     /**
      * Whether item transaction tracking is enabled.
      *
      * @return {@code true} when enabled
      */
     public boolean itemTransactionsEnabled() {
         return getBoolean("item-transactions", true);
     }

    /**
     * Creates a config view from the given values.
     *
     * @param dataDirectory plugin data directory
     * @param values config values
     */
    public CoreProtectConfig(final Path dataDirectory, final Map<String, String> values) {
        // The public constructor sets both install and fallback flags to false and decides the
        // explicit flags by exact key presence, even when the value is blank. A null map fails in
        // the delegated constructor.
        this(dataDirectory, values, false, values != null && values.containsKey("database-type"), values != null && values.containsKey("use-mysql"), false);
    }

    CoreProtectConfig(final Path dataDirectory, final Map<String, String> values, final boolean pristineInstall, final boolean databaseTypeExplicit, final boolean legacyMysqlExplicit, final boolean automaticDatabaseFallback) {
        this.dataDirectory = Objects.requireNonNull(dataDirectory, "dataDirectory");
        // The map is wrapped in an unmodifiable view rather than copied, so the caller's later
        // changes to it show through.
        this.values = Collections.unmodifiableMap(Objects.requireNonNull(values, "values"));
        this.pristineInstall = pristineInstall;
        this.databaseTypeExplicit = databaseTypeExplicit;
        this.legacyMysqlExplicit = legacyMysqlExplicit;
        this.automaticDatabaseFallback = automaticDatabaseFallback;
    }

    /**
     * Returns the data directory.
     *
     * @return data directory
     */
    public Path dataDirectory() {
        return dataDirectory;
    }

    /**
     * Returns the parsed database backend.
     *
     * @return database type
     */
    public DatabaseType databaseType() {
        // The raw value is passed on as it is and may be null; use-mysql is also read so that
        // DatabaseType.parse can take the legacy flag into account.
        String configured = values.get(normalizeKey("database-type"));
        return DatabaseType.parse(configured, getBoolean("use-mysql", false));
    }

    /**
     * Returns whether the config contained the database-type key.
     *
     * @return explicit database-type key state
     */
    public boolean databaseTypeExplicit() {
        return databaseTypeExplicit;
    }

    /**
     * Returns the pristine install flag.
     *
     * @return pristine install state
     */
    public boolean pristineInstall() {
        return pristineInstall;
    }

    /**
     * Returns whether legacy config explicitly conflicts with database-type.
     *
     * @return legacy conflict state
     */
    public boolean legacyMysqlConflicts() {
        // A conflict is reported only when use-mysql was present at construction and its parsed
        // boolean disagrees with whether the resolved type is MySQL.
        return legacyMysqlExplicit && getBoolean("use-mysql", false) != databaseType().isMysql();
    }

    /**
     * Returns the automatic database fallback flag.
     *
     * @return automatic fallback state
     */
    public boolean automaticDatabaseFallback() {
        return automaticDatabaseFallback;
    }

    /**
     * Returns the configured SQLite database file path, resolved against the plugin data dir
     * when relative.
     *
     * @return SQLite file path
     */
    public Path databaseFile() {
        // A relative name is resolved against the data directory and then normalized, so
        // "db/../database.db" becomes database.db inside the data directory.
        Path dbFile = Path.of(getString("sqlite-file", "database.db"));
        if (!dbFile.isAbsolute()) {
            dbFile = dataDirectory.resolve(dbFile);
        }
        return dbFile.normalize();
    }

    public Path duckdbFile() {
        Path dbFile = Path.of(getString("duckdb-file", "database.duckdb"));
        if (!dbFile.isAbsolute()) {
            dbFile = dataDirectory.resolve(dbFile);
        }
        return dbFile.normalize();
    }

    public int maximumPoolSize() {
        // Zero or a negative value falls back to 10 rather than being clamped.
        int configured = getInt("maximum-pool-size", 10);
        if (configured <= 0) {
            configured = 10;
        }
        return configured;
    }

    /**
     * Returns default lookup radius when radius is omitted.
     *
     * @return default radius
     */
    public int defaultRadius() {
        // A negative radius becomes 0; maxRadius below uses the same floor but defaults to 100.
        int radius = getInt("default-radius", 10);
        if (radius < 0) {
            radius = 0;
        }
        return radius;
    }

    /**
     * Returns maximum lookup radius.
     *
     * @return max radius
     */
    public int maxRadius() {
        int radius = getInt("max-radius", 100);
        if (radius < 0) {
            radius = 0;
        }
        return radius;
    }

    /**
     * Returns number of lookup rows displayed per page.
     *
     * @return rows per page
     */
    public int lookupRowsPerPage() {
        // The row count is clamped to 1..15, so 0 gives 1 and 40 gives 15.
        int rows = getInt("lookup-rows", 5);
        if (rows < 1) {
            rows = 1;
        }
        if (rows > 15) {
            rows = 15;
        }
        return rows;
    }

    /**
     * Returns whether MySQL mode is enabled.
     *
     * @return {@code true} for MySQL backend
     */
    public boolean useMysql() {
        return databaseType().isMysql();
    }

    /**
     * Returns the table prefix: {@code co_} for embedded backends, otherwise the configured one.
     *
     * @return table prefix
     */
    public String tablePrefixEffective() {
        // Embedded backends always use "co_" and ignore table-prefix; other backends read
        // table-prefix, which defaults to "hyco_".
        return databaseType().isEmbedded() ? "co_" : getString("table-prefix", "hyco_");
    }

    public String mysqlHost() {
        return getString("mysql-host", "127.0.0.1");
    }

    public int mysqlPort() {
        return getInt("mysql-port", 3306);
    }

    public String mysqlDatabase() {
        return getString("mysql-database", "database");
    }

    public String mysqlUsername() {
        return getString("mysql-username", "root");
    }

    public String mysqlPassword() {
        return getString("mysql-password", "");
    }

    public boolean mysqlUseSsl() {
        return getBoolean("enable-ssl", false);
    }

    public String duckdbMemoryLimit() {
        return getString("duckdb-memory-limit", "512MB");
    }

    public int duckdbThreads() {
        // Values below 1, including unparseable text that falls back to 3 and then is checked, end
        // up at least 1.
        return Math.max(1, getInt("duckdb-threads", 3));
    }

    public String duckdbMaxTempDirectorySize() {
        return getString("duckdb-max-temp-directory-size", "10GB");
    }

    public int duckdbConsumerDelayMillis() {
        // The delay is clamped to 500..5000 ms, so 100 gives 500 and 9000 gives 5000.
        return Math.min(5000, Math.max(500, getInt("duckdb-consumer-delay", 2500)));
    }

    public String clickhouseHost() {
        return getString("clickhouse-host", "127.0.0.1");
    }

    public int clickhousePort() {
        int port = getInt("clickhouse-port", 8123);
        // A port outside 1..65535 goes back to 8123 rather than being clamped.
        return port >= 1 && port <= 65535 ? port : 8123;
    }

    public String clickhouseDatabase() {
        return getString("clickhouse-database", "default");
    }

    public String clickhouseUsername() {
        return getString("clickhouse-username", "default");
    }

    public String clickhousePassword() {
        return getString("clickhouse-password", "");
    }

    public boolean clickhouseTls() {
        return getBoolean("clickhouse-tls", false);
    }

    public int clickhouseConsumerDelayMillis() {
        // This uses the same clamp as the DuckDB delay but with a floor of 250 ms.
        return Math.min(5000, Math.max(250, getInt("clickhouse-consumer-delay", 2500)));
    }

    /**
     * Returns whether WAL journaling is disabled.
     *
     * @return {@code true} when WAL is disabled
     */
    public boolean disableWal() {
        return getBoolean("disable-wal", false);
    }

    /**
     * Returns whether the database lock is enabled.
     *
     * @return {@code true} when database lock is enabled
     */
    public boolean databaseLockEnabled() {
        return getBoolean("database-lock", true);
    }

    /**
     * Returns embedded SQLite checkpoint interval.
     *
     * @return interval in seconds, or 0 when disabled
     */
    public int sqliteCheckpointIntervalSeconds() {
        // Checkpointing only applies to SQLite with WAL on; any other backend or disable-wal
        // returns 0.
        if (!databaseType().isSqlite() || disableWal()) {
            return 0;
        }
        int seconds = getInt("sqlite-checkpoint-interval-seconds", 30);
        // A negative interval becomes 0, which is the same value returned when checkpointing is
        // off.
        if (seconds < 0) {
            seconds = 0;
        }
        return seconds;
    }

    // -- feature toggles -------------------------------------------------

    /**
     * Returns whether block placement tracking is enabled.
     *
     * @return {@code true} when enabled
     */
    public boolean blockPlaceEnabled() {
        return getBoolean("block-place", true);
    }

    /**
     * Returns whether block break tracking is enabled.
     *
     * @return {@code true} when enabled
     */
    public boolean blockBreakEnabled() {
        return getBoolean("block-break", true);
    }

    /**
     * Returns whether liquid tracking is enabled.
     *
     * @return {@code true} when enabled
     */
    public boolean liquidTrackingEnabled() {
        return getBoolean("liquid-tracking", true);
    }

    /**
     * Returns whether player interaction tracking is enabled.
     *
     * @return {@code true} when enabled
     */
    public boolean playerInteractionsEnabled() {
        return getBoolean("player-interactions", true);
    }

    /**
     * Returns whether container transaction tracking is enabled.
     *
     * @return {@code true} when enabled
     */
    public boolean containerTransactionsEnabled() {
        return getBoolean("container-transactions", true);
    }

    /**
     * Returns whether chat/message tracking is enabled.
     *
     * @return {@code true} when enabled
     */
    public boolean playerMessagesEnabled() {
        return getBoolean("player-messages", true);
    }

    /**
     * Returns whether command tracking is enabled.
     *
     * @return {@code true} when enabled
     */
    public boolean playerCommandsEnabled() {
        return getBoolean("player-commands", true);
    }

    /**
     * Returns whether cancelled chat events should still be logged.
     *
     * @return {@code true} when enabled
     */
    public boolean logCancelledChat() {
        return getBoolean("log-cancelled-chat", true);
    }

    // -- misc ------------------------------------------------------------

    public boolean checkUpdates() {
        return getBoolean("check-updates", true);
    }

    public boolean verbose() {
        return getBoolean("verbose", true);
    }

    public String language() {
        return getString("language", "en");
    }

    // -- key/value accessors --------------------------------------------

    /**
     * Returns a boolean config value.
     *
     * @param key config key
     * @param defaultValue default value when key is absent or empty
     * @return parsed boolean value
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        String raw = values.get(normalizeKey(key));
        if (raw == null) {
            return defaultValue;
        }
        // Values are trimmed and lowercased before the test, so " TRUE " and "Yes" count as true.
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return defaultValue;
        }
        // Any value starting with "t" is true, as are "1", "yes" and "y"; every other non-empty
        // value is false, so "no", "0" and "2" give false.
        return value.startsWith("t") || value.equals("1") || value.equals("yes") || value.equals("y");
    }

    /**
     * Returns an integer config value.
     *
     * @param key config key
     * @param defaultValue default value when key is absent or invalid
     * @return parsed integer value
     */
    public int getInt(final String key, final int defaultValue) {
        String raw = values.get(normalizeKey(key));
        return parseIntValue(raw, defaultValue);
    }

    /**
     * Returns a string config value.
     *
     * @param key config key
     * @param defaultValue default value when key is absent or blank
     * @return resolved string value
     */
    public String getString(final String key, final String defaultValue) {
        String raw = values.get(normalizeKey(key));
        if (raw == null) {
            return defaultValue;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? defaultValue : trimmed;
    }

    private static String normalizeKey(final String key) {
        // A null key becomes the empty string instead of failing.
        return Objects.requireNonNullElse(key, "").trim().toLowerCase(Locale.ROOT);
    }

    private static int parseIntValue(final String raw, final int defaultValue) {
        if (raw == null) {
            return defaultValue;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return defaultValue;
        }
        // Strip everything except digits and minus signs before parsing.
        String digits = NON_INTEGER_CHARACTERS.matcher(trimmed).replaceAll("");
        // A value made only of minus signs after stripping cannot be parsed, and a decimal such
        // as "10.0" would join its digits into 100, so both use the default without trying.
        if (digits.isEmpty() || digits.equals("-") || trimmed.indexOf('.') >= 0) {
            return defaultValue;
        }
        try {
            // Text such as "5-3" or a number beyond the int range throws NumberFormatException,
            // which falls back to the default.
            return Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }
}
