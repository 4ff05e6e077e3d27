/*
 * Checks its arguments and passes a non-empty batch of rollback updates to the database, returning
 * that call's result. An empty batch returns 0 and never uses the handle or the database.
 */
package net.coreprotect.consumer.process;

import java.util.List;
import java.util.Objects;

import net.coreprotect.consumer.RollbackUpdateEntry;
import net.coreprotect.database.CoreProtectDatabase;

import org.jdbi.v3.core.Handle;

public final class RollbackUpdateProcess {

    private RollbackUpdateProcess() {
    }

    public static int processRollbackUpdateBatch(
        CoreProtectDatabase database,
        Handle handle,
        List<RollbackUpdateEntry> batch) {
        Objects.requireNonNull(database, "database");
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(batch, "batch");

        if (batch.isEmpty()) {
            return 0;
        }

        return database.applyRollbackUpdates(handle, batch);
    }
}
