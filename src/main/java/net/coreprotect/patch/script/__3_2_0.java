/*
 * Calls DuckDBSpatialIndex.repairEmptyGaps with the table prefix on DuckDB databases and does
 * nothing on others. The call always runs inside a transaction: an open one held by the caller is
 * reused, otherwise a new one is opened, and any exception is printed and reported as false.
 */
package net.coreprotect.patch.script;

import java.util.Objects;

import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.DuckDBSpatialIndex;

import org.jdbi.v3.core.Handle;

public final class __3_2_0 {

    private __3_2_0() {
    }

    public static boolean patch(Handle handle, String tablePrefix, DatabaseType databaseType) {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(databaseType, "databaseType");
        if (!databaseType.isDuckDB()) {
            return true;
        }

        String prefix = Objects.requireNonNullElse(tablePrefix, "");
        try {
            // Using the current connection directly avoids starting a nested transaction.
            if (handle.isInTransaction()) {
                DuckDBSpatialIndex.repairEmptyGaps(handle.getConnection(), prefix);
            }
            else {
                handle.useTransaction(transaction -> DuckDBSpatialIndex.repairEmptyGaps(transaction.getConnection(), prefix));
            }
            return true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
