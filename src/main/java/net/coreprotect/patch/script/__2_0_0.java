/*
 * Creates a composite index on (world, x, z, logged_at_utc) for the log and container tables.
 * Errors from index creation are swallowed inside ensureLogRotationLookupIndex, so an existing
 * index, or any other failure there, still leaves the step returning true.
 */
package net.coreprotect.patch.script;

import java.util.Objects;

import net.coreprotect.database.DatabaseType;

import org.jdbi.v3.core.Handle;

public final class __2_0_0 {

    private __2_0_0() {
    }

    public static boolean patch(Handle handle, String tablePrefix, DatabaseType databaseType) {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(databaseType, "databaseType");
        String prefix = Objects.requireNonNullElse(tablePrefix, "");

        try {
            ensureLogRotationLookupIndex(handle, prefix + "log", databaseType.isMysql());
            ensureLogRotationLookupIndex(handle, prefix + "container", databaseType.isMysql());
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static void ensureLogRotationLookupIndex(Handle handle, String tableName, boolean mysql) {
        // With prefix "co_" the table "co_log" gives the index name "idx_co_log_world_xz_time".
        String indexName = "idx_" + tableName + "_world_xz_time";
        String columns = " (world, x, z, logged_at_utc)";

        try {
            // The MySQL statement has no IF NOT EXISTS, so a second run depends on the ignored
            // exception, while the other branch skips an existing index in the database itself.
            if (mysql) {
                handle.execute("CREATE INDEX " + indexName + " ON " + tableName + columns);
            }
            else {
                handle.execute("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + columns);
            }
        }
        catch (Exception ignored) {
            // Ignore if the index already exists.
        }
    }
}
