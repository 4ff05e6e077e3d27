/*
 * Thrown when one queued entry (a LogEntry or a ContainerLogEntry) cannot be turned into a
 * database row. The consumers find it anywhere in a failure's causes and suppressed exceptions,
 * and use isPermanent / shouldLimitRetries to tell a fault in the data, which will fail again the
 * same way, from a passing one (a lost connection, a busy or locked database, a write conflict, an
 * interrupted thread, a failed ClickHouse publication), which is worth retrying without limit.
 */
package net.coreprotect.consumer;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DatabaseType;

public final class EventPreparationException extends RuntimeException {
    private final transient Object entry;

    public EventPreparationException(Object entry, Throwable cause) {
        super("Unable to prepare CoreProtect event for storage: " + cause, cause);
        this.entry = entry;
    }

    /** The entry that could not be prepared: a LogEntry or a ContainerLogEntry. */
    public Object entry() {
        return entry;
    }

    /** Whether this entry will fail the same way on every retry. */
    public boolean isPermanent(DatabaseType type) {
        return !isTransient(getCause(), type);
    }

    /** The first EventPreparationException among a failure's causes and suppressed exceptions. */
    public static EventPreparationException find(Throwable failure) {
        return (EventPreparationException) search(failure, EventPreparationException.class::isInstance);
    }

    /** Whether a failed batch should count toward being dropped, rather than be retried freely. */
    public static boolean shouldLimitRetries(Throwable failure, DatabaseType type) {
        return failure != null && !isTransient(failure, type);
    }

    private static boolean isTransient(Throwable failure, DatabaseType type) {
        return failure != null && search(failure, cause -> isTransientCause(cause, type)) != null;
    }

    private static boolean isTransientCause(Throwable cause, DatabaseType type) {
        if (cause instanceof InterruptedException || cause instanceof InterruptedIOException
                || cause instanceof SocketException || cause instanceof SQLTransientException
                || cause instanceof SQLRecoverableException || cause instanceof SQLNonTransientConnectionException
                || CoreProtectDatabase.isClickHousePublicationFailure(cause)) {
            return true;
        }
        String state = cause instanceof SQLException sql ? sql.getSQLState() : null;
        if (state != null && (state.startsWith("08") || state.startsWith("40") || state.equals("HYT00"))) {
            return true;
        }
        String message = cause.getMessage() == null ? "" : cause.getMessage().toLowerCase(Locale.ROOT);
        if (message.contains("connection is not available")) {
            return true;
        }
        return switch (type) {
            case SQLITE -> message.contains("sqlite_busy") || message.contains("database is locked");
            case DUCKDB -> message.contains("transactioncontext error") || message.contains("conflict");
            default -> false;
        };
    }

    /** Breadth-first over causes and suppressed exceptions; each throwable is visited once. */
    private static Throwable search(Throwable root, Predicate<Throwable> match) {
        Deque<Throwable> pending = new ArrayDeque<>();
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        if (root != null) {
            pending.add(root);
        }
        while (!pending.isEmpty()) {
            Throwable current = pending.removeFirst();
            if (!visited.add(current)) {
                continue;
            }
            if (match.test(current)) {
                return current;
            }
            if (current.getCause() != null) {
                pending.addLast(current.getCause());
            }
            Collections.addAll(pending, current.getSuppressed());
        }
        return null;
    }
}
