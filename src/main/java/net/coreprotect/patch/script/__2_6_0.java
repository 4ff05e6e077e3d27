/*
 * Rebuilds the case-insensitive index over the first 16 characters of message in the chat and
 * command tables, on SQLite only. Both rebuilds share one transaction, so a failure rolls back
 * both and the step returns false.
 */
package net.coreprotect.patch.script;

import java.util.Objects;

import net.coreprotect.database.DatabaseType;

import org.jdbi.v3.core.Handle;

public final class __2_6_0 {

    private __2_6_0() {
    }

    public static boolean patch(Handle handle, String tablePrefix, DatabaseType databaseType) {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(databaseType, "databaseType");
        // Other database types need nothing from this step and report success.
        if (!databaseType.isSqlite()) {
            return true;
        }

        String prefix = Objects.requireNonNullElse(tablePrefix, "");
        try {
            handle.useTransaction(transaction -> {
                recreateMessagePrefixIndex(transaction, prefix + "chat");
                recreateMessagePrefixIndex(transaction, prefix + "command");
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static void recreateMessagePrefixIndex(Handle handle, String tableName) {
        String indexName = "idx_" + tableName + "_message_prefix";
        // Dropping first replaces any same-named index with this definition.
        handle.execute("DROP INDEX IF EXISTS " + indexName);
        handle.execute("CREATE INDEX " + indexName + " ON " + tableName + " (substr(message, 1, 16) COLLATE NOCASE)");
    }
}
