/*
 * Checks its arguments and passes a non-empty batch of container entries to the database insert,
 * returning that call's result. An empty batch returns 0 without using the handle or the database.
 */
package net.coreprotect.consumer.process;

import java.util.List;
import java.util.Objects;

import net.coreprotect.consumer.ContainerLogEntry;
import net.coreprotect.database.CoreProtectDatabase;

import org.jdbi.v3.core.Handle;

public final class ContainerProcess {

    private ContainerProcess() {
    }

    public static int processContainerBatch(
        CoreProtectDatabase database,
        Handle handle,
        String tableName,
        List<ContainerLogEntry> batch) {
        Objects.requireNonNull(database, "database");
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(tableName, "tableName");
        Objects.requireNonNull(batch, "batch");

        // Skipping the call for an empty batch means no statement is built for nothing.
        if (batch.isEmpty()) {
            return 0;
        }

        return database.insertContainerBatch(handle, tableName, batch);
    }
}
