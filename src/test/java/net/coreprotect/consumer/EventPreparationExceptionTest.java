/*
 * Checks that a preparation failure is found when it is attached inside another exception, and
 * when it counts as permanent or limits retries for a given database type.
 */
package net.coreprotect.consumer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import net.coreprotect.database.DatabaseType;

class EventPreparationExceptionTest {

    @Test
    void isFoundAmongCausesAndSuppressedExceptions() {
        EventPreparationException preparation = new EventPreparationException("entry", new IllegalArgumentException("bad data"));
        RuntimeException batch = new RuntimeException("batch failed", new IllegalStateException("wrapped"));
        // The preparation failure sits among the suppressed exceptions of the batch's cause, and
        // find still reaches it.
        batch.getCause().addSuppressed(preparation);
        assertSame(preparation, EventPreparationException.find(batch));
        // With no preparation failure anywhere in the chain, find gives null.
        assertNull(EventPreparationException.find(new RuntimeException("other")));
    }

    @Test
    void onlyFaultsInTheDataArePermanent() {
        // A fault in the entry's data, such as NumberFormatException, is permanent.
        assertTrue(new EventPreparationException("entry", new NumberFormatException("x")).isPermanent(DatabaseType.SQLITE));
        SQLException busy = new SQLException("[SQLITE_BUSY] The database file is locked (database is locked)");
        // A SQLITE_BUSY lock is not permanent on SQLite, yet the same exception counts as
        // permanent under MySQL.
        assertFalse(new EventPreparationException("entry", busy).isPermanent(DatabaseType.SQLITE));
        assertTrue(new EventPreparationException("entry", busy).isPermanent(DatabaseType.MYSQL));
        // On DuckDB, an exception with SQL state 08S01 does not limit retries, while a conversion
        // error does.
        assertFalse(EventPreparationException.shouldLimitRetries(new SQLException("gone", "08S01"), DatabaseType.DUCKDB));
        assertTrue(EventPreparationException.shouldLimitRetries(new SQLException("Conversion Error: bad"), DatabaseType.DUCKDB));
    }
}
