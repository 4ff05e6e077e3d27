/*
 * The database backends the plug-in can store its log in. parse reads the database-type setting;
 * when it is missing or blank, the legacy use-mysql flag picks MySQL, and otherwise SQLite, the
 * backend of configurations written before database-type existed.
 */
package net.coreprotect.database;

import java.util.Locale;

public enum DatabaseType {
    MYSQL("MySQL"),
    SQLITE("SQLite"),
    DUCKDB("DuckDB"),
    CLICKHOUSE("ClickHouse");

    private final String displayName;

    DatabaseType(String displayName) {
        this.displayName = displayName;
    }

    public static DatabaseType parse(String configured, boolean legacyUseMysql) {
        String value = configured == null ? "" : configured.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return legacyUseMysql ? MYSQL : SQLITE;
        }
        for (DatabaseType type : values()) {
            if (type.name().toLowerCase(Locale.ROOT).equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported database-type '" + configured.trim()
                + "' (expected sqlite, mysql, duckdb or clickhouse)");
    }

    public String displayName() {
        return displayName;
    }

    public boolean isMysql() {
        return this == MYSQL;
    }

    public boolean isSqlite() {
        return this == SQLITE;
    }

    public boolean isDuckDB() {
        return this == DUCKDB;
    }

    public boolean isClickHouse() {
        return this == CLICKHOUSE;
    }

    /** SQLite and DuckDB run inside the server process, in a file of the data folder. */
    public boolean isEmbedded() {
        return this == SQLITE || this == DUCKDB;
    }

    /** DuckDB and ClickHouse store by column and page lookups in SQL. */
    public boolean isColumnar() {
        return this == DUCKDB || this == CLICKHOUSE;
    }
}
