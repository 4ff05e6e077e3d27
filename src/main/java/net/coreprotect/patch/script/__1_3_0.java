/*
 * Adds a rolled_back flag column to the log and container tables and an item_data column to the
 * container table, choosing each column type by database. Each ALTER runs on its own and any
 * failure inside it is swallowed, so re-running the step on a schema that already has the columns
 * still returns true.
 */
package net.coreprotect.patch.script;

import java.util.Objects;

import net.coreprotect.database.DatabaseType;

import org.jdbi.v3.core.Handle;

public final class __1_3_0 {

    private __1_3_0() {
    }

    public static boolean patch(Handle handle, String tablePrefix, DatabaseType databaseType) {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(databaseType, "databaseType");
        // A null prefix means unprefixed tables such as "log"; with prefix "co_" the targets are
        // "co_log" and "co_container".
        String prefix = Objects.requireNonNullElse(tablePrefix, "");

        try {
            ensureRolledBackColumn(handle, prefix + "log", databaseType);
            ensureRolledBackColumn(handle, prefix + "container", databaseType);
            ensureItemDataColumn(handle, prefix + "container", databaseType);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static void ensureRolledBackColumn(Handle handle, String tableName, DatabaseType databaseType) {
        String columnType = databaseType.isSqlite() ? "INTEGER" : "TINYINT";
        // NOT NULL DEFAULT 0 gives rows that already exist a value of 0, which the constraint
        // requires.
        String sql = "ALTER TABLE " + tableName + " ADD COLUMN rolled_back " + columnType + " NOT NULL DEFAULT 0";
        try {
            handle.execute(sql);
        }
        catch (Exception ignored) {
            // Ignore if the column already exists.
        }
    }

    private static void ensureItemDataColumn(Handle handle, String tableName, DatabaseType databaseType) {
        String columnType = databaseType.isMysql() ? "LONGTEXT" : databaseType.isDuckDB() ? "VARCHAR" : "TEXT";
        String sql = "ALTER TABLE " + tableName + " ADD COLUMN item_data " + columnType;
        try {
            handle.execute(sql);
        }
        catch (Exception ignored) {
            // Ignore if the column already exists.
        }
    }
}
