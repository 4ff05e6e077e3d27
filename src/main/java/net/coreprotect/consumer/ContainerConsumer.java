/*
 * Runs a background daemon thread that drains container log entries from a ContainerLogQueue in
 * batches and writes each batch to the database. Each loop pass runs any pending DuckDB recovery,
 * then holds the shared read lock from Consumer while flushOnce runs, then sleeps for the delay
 * Consumer picks. flushOnce writes a batch on a ClickHouse handle or inside a transaction. On
 * failure it retries SQLite busy errors in place, puts the batch back at the queue front, discards
 * entries after three counted failures, or drops batches whose commit outcome is unknown. close
 * stops the thread and flushes what is left within a time budget. handoff stops it without that
 * final flush.
 */
package net.coreprotect.consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.process.ContainerProcess;
import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DuckDBRecovery;
import net.coreprotect.database.DuckDBSpatialIndex;

import org.jdbi.v3.core.Handle;

public final class ContainerConsumer implements AutoCloseable, Runnable {

    /**
     * Limits attempts per batch and per WAL checkpoint; with the backoff in sleepBusyBackoff, 29
     * waits add up to about 2.85 s for attempts 1 to 9 plus 20 s at the 1000 ms cap, roughly 22.85
     * s in all.
     */
    private static final int SQLITE_BUSY_MAX_ATTEMPTS = 30;
    /**
     * Used by stop for both the final flush and the thread join, and by run as a fallback when no
     * positive deadline was set.
     */
    private static final long SHUTDOWN_FLUSH_BUDGET_MILLIS = 10_000L;

    private final Logger logger;
    private final CoreProtectDatabase database;
    private final ContainerLogQueue queue;
    private final String tableName;
    private final int maxBatchSize;
    private final long flushIntervalMillis;
    private final long idleConsumerDelayMillis;
    private final long sqliteCheckpointIntervalMillis;
    private final boolean sqlite;
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean skipShutdownFlush = new AtomicBoolean(false);
    /**
     * Counts permanent preparation failures per entry storage token; flushOnce is only reached
     * from the consumer thread, so a plain HashMap is used.
     */
    private final Map<UUID, Integer> preparationFailures = new HashMap<>();
    /**
     * Counts failed DuckDB transactions, keyed only by the token of the first entry in the batch.
     */
    private final Map<UUID, Integer> transactionFailures = new HashMap<>();
    /**
     * Set while a drained batch is out of the queue, so hasPendingWork still reports work the
     * queue size no longer shows.
     */
    private final AtomicBoolean activeBatch = new AtomicBoolean(false);
    private volatile Thread thread;
    /**
     * Zero means no deadline; retries are then bounded only by stopRequested.
     */
    private volatile long shutdownDeadlineMillis;
    /**
     * Starts at 0, so the first commit after startup runs a checkpoint whenever checkpoints are
     * enabled.
     */
    private volatile long lastSqliteCheckpointAtMillis;

    public ContainerConsumer(Logger logger, CoreProtectDatabase database, ContainerLogQueue queue, String tablePrefix, int maxBatchSize, long flushIntervalMillis, CoreProtectConfig config) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.database = Objects.requireNonNull(database, "database");
        this.queue = Objects.requireNonNull(queue, "queue");
        // Clamps so a batch holds at least 1 entry and the flush interval is at least 10 ms.
        this.maxBatchSize = Math.max(1, maxBatchSize);
        this.flushIntervalMillis = Math.max(10L, flushIntervalMillis);
        String prefix = Objects.requireNonNullElse(tablePrefix, "");
        // For example, prefix "co_" gives "co_container", and a null prefix gives plain
        // "container".
        this.tableName = prefix + "container";
        CoreProtectConfig cfg = Objects.requireNonNull(config, "config");
        // Converts seconds to milliseconds; zero or negative values become 0, which turns
        // checkpoints off in maybeCheckpointSqliteWal.
        this.sqliteCheckpointIntervalMillis = Math.max(0L, cfg.sqliteCheckpointIntervalSeconds() * 1000L);
        this.idleConsumerDelayMillis = Consumer.idleConsumerDelayMillis(this.database, this.flushIntervalMillis, cfg);
        this.sqlite = cfg.databaseType().isSqlite();
    }

    public void start() {
        // Only the first call starts a thread; later calls return, including after a stop, because
        // started is never reset.
        if (!started.compareAndSet(false, true)) {
            return;
        }

        Thread t = new Thread(this, "CoreProtect-Container-Consumer");
        // Daemon, so this thread alone never keeps the JVM running.
        t.setDaemon(true);
        this.thread = t;
        t.start();
    }

    public void log(ContainerLogEntry entry) {
        queue.enqueue(entry);
    }

    public int pending() {
        return queue.size();
    }

    public boolean hasPendingWork() {
        // Checking activeBatch covers the window after drainUpTo has removed entries but before
        // they are written or requeued.
        return pending() > 0 || activeBatch.get();
    }

    @Override
    public void run() {
        // One buffer is reused for every batch; flushOnce clears it before each drain.
        List<ContainerLogEntry> buffer = new ArrayList<>(maxBatchSize);
        while (!stopRequested.get()) {
            try {
                if (DuckDBRecovery.isPending()) {
                    DuckDBRecovery.recoverIfRequested();
                }
                Lock readLock = Consumer.databaseReadLock();
                // Waits interruptibly so the interrupt from requestStop can end the wait for the
                // lock.
                readLock.lockInterruptibly();
                int flushed;
                try {
                    // While paused nothing is drained, and flushed stays 0.
                    flushed = Consumer.isPaused() ? 0 : flushOnce(buffer, 0L);
                } finally {
                    readLock.unlock();
                }
                // The lock is released before sleeping; the delay depends on the backend, on
                // whether entries remain and on whether this pass wrote a batch while not paused.
                Thread.sleep(Consumer.nextFlushDelayMillis(database.isClickHouse() || database.isDuckDB(), pending() > 0, !Consumer.isPaused() && flushed > 0, flushIntervalMillis, idleConsumerDelayMillis));
            } catch (InterruptedException ex) {
                // An interrupt without a stop request is ignored and the loop goes on.
                if (stopRequested.get()) {
                    break;
                }
            }
        }

        // Final flush runs only for close-style stops; handoff sets skipShutdownFlush so the queue
        // is left as it is.
        if (!skipShutdownFlush.get()) {
            long deadline = shutdownDeadlineMillis;
            // A deadline of zero or less falls back to a fresh 10 s budget from now.
            if (deadline <= 0L) {
                deadline = System.currentTimeMillis() + SHUTDOWN_FLUSH_BUDGET_MILLIS;
            }
            Lock readLock = Consumer.databaseReadLock();
            boolean locked = false;
            try {
                long remaining = Math.max(0L, deadline - System.currentTimeMillis());
                // tryLock is bounded by the time left, so a held lock cannot stall shutdown past
                // the deadline; if the lock is not obtained, nothing is flushed.
                if (remaining > 0L && readLock.tryLock(remaining, TimeUnit.MILLISECONDS)) {
                    locked = true;
                    flushUntilEmpty(buffer, deadline);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } finally {
                if (locked) {
                    readLock.unlock();
                }
            }
        }
    }

    private void flushUntilEmpty(List<ContainerLogEntry> buffer, long deadline) {
        // A successful batch loops again at once; an empty or failed pass sleeps first, so a
        // failing batch is retried until the deadline or a pause.
        while (!Consumer.isPaused() && queue.size() > 0 && System.currentTimeMillis() < deadline) {
            int completed = flushOnce(buffer, deadline);
            if (completed > 0) {
                continue;
            }
            try {
                // Sleeps at most 250 ms and never past the deadline: with 100 ms left it sleeps
                // 100 ms, and at or past the deadline it sleeps 1 ms.
                Thread.sleep(Math.min(250L, Math.max(1L, deadline - System.currentTimeMillis())));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Returns the drained count when the batch commits or is discarded, 0 when the queue is empty,
     * and -1 on failure; the deadline parameter shadows the field and is 0 in the normal loop.
     */
    private int flushOnce(List<ContainerLogEntry> buffer, long shutdownDeadlineMillis) {
        buffer.clear();
        int drained = queue.drainUpTo(buffer, maxBatchSize);
        if (drained <= 0) {
            return 0;
        }
        // Set before the try so the finally always clears it, whichever path returns.
        activeBatch.set(true);

        try {
            int attempt = 1;
            while (attempt <= SQLITE_BUSY_MAX_ATTEMPTS && canAttempt(stopRequested, shutdownDeadlineMillis)) {
                // Single-element arrays let the lambda record state that the catch block reads,
                // since lambdas capture only effectively final locals.
                DuckDBSpatialIndex.Transaction[] spatial = new DuckDBSpatialIndex.Transaction[1];
                Consumer.TransactionPhase[] transactionPhase = new Consumer.TransactionPhase[] { Consumer.TransactionPhase.BEFORE_BEGIN };
                boolean[] rolledBack = new boolean[] { false };
                try {
                    if (database.isClickHouse()) {
                        // ClickHouse writes run on a plain handle, without a transaction.
                        database.jdbi().useHandle((Handle handle) -> ContainerProcess.processContainerBatch(database, handle, tableName, buffer));
                    } else {
                        database.jdbi().useTransaction((Handle handle) -> {
                            // The phase records how far the transaction got, so the catch can tell
                            // whether a commit may already have happened.
                            transactionPhase[0] = Consumer.TransactionPhase.IN_TRANSACTION;
                            if (database.isDuckDB()) {
                                // Marks a confirmed rollback, which later decides whether the
                                // failure may count toward discarding and whether the spatial
                                // index must be reset.
                                handle.afterRollback(() -> rolledBack[0] = true);
                                spatial[0] = DuckDBSpatialIndex.begin(handle, database.tablePrefix());
                            }
                            try {
                                ContainerProcess.processContainerBatch(database, handle, tableName, buffer);
                                if (spatial[0] != null) {
                                    spatial[0].flush(handle.getConnection());
                                }
                                // Set after all work succeeds but before useTransaction commits; a
                                // failure after this point is judged by
                                // TransactionPhase.ambiguous.
                                transactionPhase[0] = Consumer.TransactionPhase.READY_TO_COMMIT;
                            } catch (RuntimeException | Error exception) {
                                // Staged spatial changes are dropped before rethrowing, so
                                // useTransaction rolls back and nothing is published.
                                if (spatial[0] != null) {
                                    spatial[0].discard();
                                }
                                throw exception;
                            }
                        });
                    }
                    // Reached only when the write returned normally.
                    transactionPhase[0] = Consumer.TransactionPhase.COMMITTED;
                    clearFailureTracking(buffer);
                    if (spatial[0] != null) {
                        // Spatial index changes become visible only after the commit.
                        spatial[0].publish();
                    }
                    // Cleared before the health check so hasPendingWork reflects only what is
                    // still queued.
                    activeBatch.set(false);
                    Consumer.markDuckDbHealthyIfDrained(database, !hasPendingWork());

                    maybeCheckpointSqliteWal();
                    return drained;
                } catch (Exception e) {
                    // Drops staged spatial data from this attempt whichever path the exception
                    // took.
                    if (spatial[0] != null) {
                        spatial[0].discard();
                    }
                    boolean recoveryRequested = DuckDBRecovery.request(e);
                    boolean ambiguous = database.isDuckDB() && transactionPhase[0].ambiguous();
                    // A busy error retries the same buffer in place, without requeueing, until
                    // attempts run out or the stop or deadline check fails.
                    if (isSqliteBusy(e) && attempt < SQLITE_BUSY_MAX_ATTEMPTS && canAttempt(stopRequested, shutdownDeadlineMillis)) {
                        sleepBusyBackoff(attempt, shutdownDeadlineMillis);
                        attempt++;
                        continue;
                    }

                    if (!ambiguous) {
                        // A DuckDB transaction that began without a confirmed rollback may have
                        // left the shared spatial index out of step, so it is reset.
                        if (database.isDuckDB()
                                && transactionPhase[0] != Consumer.TransactionPhase.BEFORE_BEGIN
                                && !rolledBack[0]) {
                            DuckDBSpatialIndex.reset();
                        }
                        // A failure counts toward discarding only when it reflects the batch
                        // itself: not recovery, pause, ClickHouse publication failure or SQLite
                        // busy, and for DuckDB only if the transaction never began or was
                        // confirmed rolled back.
                        boolean canCountFailure = !recoveryRequested
                                && !DuckDBRecovery.isPending()
                                && !DuckDBRecovery.isHalted()
                                && !Consumer.isPaused()
                                && !Consumer.isClickHousePublicationFailed()
                                && !isSqliteBusy(e)
                                && (!database.isDuckDB()
                                        || transactionPhase[0] == Consumer.TransactionPhase.BEFORE_BEGIN
                                        || rolledBack[0]);
                        boolean batchDiscarded = false;
                        if (canCountFailure) {
                            if (EventPreparationException.find(e) != null) {
                                // Removes only the failing entry, and only on its third strike;
                                // the rest of the buffer is requeued below.
                                discardFailedPreparation(buffer, e);
                            } else if (database.isDuckDB()
                                    && EventPreparationException.shouldLimitRetries(e, database.type())) {
                                // On the third strike the whole batch is dropped and nothing is
                                // requeued.
                                batchDiscarded = discardFailedTransaction(buffer, drained, e);
                            }
                        }
                        if (batchDiscarded) {
                            return drained;
                        }
                        // Returns the batch to the queue front in its original order, so the next
                        // drain retries the same entries first.
                        requeue(buffer);
                    } else {
                        // The commit outcome is unknown; replaying the batch
                        // could duplicate writes.
                        clearFailureTracking(buffer);
                        // The batch is neither requeued nor counted; the spatial index is reset
                        // because the committed state is unknown.
                        DuckDBSpatialIndex.reset();
                    }
                    if (recoveryRequested) {
                        if (ambiguous) {
                            logger.warning("DuckDB container batch failed after the commit boundary; "
                                    + drained + " entries will not be replayed because their commit outcome is ambiguous.");
                        }
                        // Any requeue has already happened; the next loop pass runs the recovery.
                        return -1;
                    }
                    // Returns true when it has paused the consumer for this exception.
                    if (Consumer.pauseForClickHousePublicationFailure(logger, "container batch", e)) {
                        return -1;
                    }
                    if (ambiguous) {
                        logger.log(Level.SEVERE, "CoreProtect container consumer failed after the transaction commit "
                                + "boundary; " + drained + " entries will not be replayed.", e);
                        return -1;
                    }
                    // Ordinary failure: the batch is already back in the queue and will be retried
                    // on a later pass.
                    logFlushError(drained, e);
                    return -1;
                }
            }

            // Attempts exhausted or stop/deadline reached; requeue for later.
            requeue(buffer);
        } finally {
            // Runs on every return from the try, including the returns inside the retry loop.
            activeBatch.set(false);
        }

        // The loop ended either because the shutdown deadline passed or because busy attempts or
        // the stop check ran out; the log message says which.
        if (shutdownDeadlineMillis > 0 && System.currentTimeMillis() >= shutdownDeadlineMillis) {
            logger.log(Level.WARNING, "CoreProtect container consumer shutdown flush budget expired with "
                    + drained + " entries remaining.");
        } else {
            logger.log(Level.SEVERE, "CoreProtect container consumer exceeded SQLite busy retry budget while flushing (drained=" + drained + ").");
        }
        return -1;
    }

    /**
     * Called after a commit or a discard so the failure counts of finished entries do not pile up
     * in the maps.
     */
    private void clearFailureTracking(List<ContainerLogEntry> entries) {
        for (ContainerLogEntry entry : entries) {
            UUID token = entry.storageToken();
            preparationFailures.remove(token);
            transactionFailures.remove(token);
        }
    }

    private void discardFailedPreparation(List<ContainerLogEntry> entries, Exception failure) {
        EventPreparationException preparation = EventPreparationException.find(failure);
        // Only acts on a failure that is permanent for this database type and names a
        // ContainerLogEntry.
        if (preparation == null
                || !preparation.isPermanent(database.type())
                || !(preparation.entry() instanceof ContainerLogEntry)) {
            return;
        }
        UUID token = ((ContainerLogEntry) preparation.entry()).storageToken();
        // Ignores failures whose entry is not in the current batch.
        if (entries.stream().noneMatch(entry -> entry.storageToken().equals(token))) {
            return;
        }
        int count = preparationFailures.merge(token, 1, Integer::sum);
        // Strikes one and two only count; the third removes every buffer entry with that token and
        // clears its counts.
        if (count < 3) {
            return;
        }
        entries.removeIf(entry -> entry.storageToken().equals(token));
        preparationFailures.remove(token);
        transactionFailures.remove(token);
        logger.log(Level.SEVERE, "Discarded one consumer entry after three permanent preparation failures; "
                + "remaining entries will retry.", failure);
    }

    private boolean discardFailedTransaction(List<ContainerLogEntry> entries, int drained, Exception failure) {
        if (entries.isEmpty()) {
            return false;
        }
        // Requeue puts the batch back at the front in order, so a retry with the same batch size
        // starts with the same entry. Its count reaches 3 on the third failed attempt, and then
        // the whole batch is dropped.
        UUID token = entries.get(0).storageToken();
        int count = transactionFailures.merge(token, 1, Integer::sum);
        if (count < 3) {
            return false;
        }
        clearFailureTracking(entries);
        entries.clear();
        // Dropped entries may have left staged spatial state behind, so the shared index is reset.
        DuckDBSpatialIndex.reset();
        logger.log(Level.SEVERE, "Discarded " + drained + " consumer container entries after three failed "
                + "DuckDB transaction attempts.", failure);
        return true;
    }

    private void requeue(List<ContainerLogEntry> entries) {
        queue.prepend(entries);
    }

    private void logFlushError(int drained, Exception e) {
        logger.log(Level.SEVERE, "CoreProtect container consumer failed to flush " + drained + " container entries (will retry).", e);
        e.printStackTrace();
    }

    private void maybeCheckpointSqliteWal() {
        if (sqliteCheckpointIntervalMillis <= 0L) {
            return;
        }
        if (!sqlite) {
            return;
        }

        long now = System.currentTimeMillis();
        // The timestamp is written by the consumer thread only, after commits.
        long last = lastSqliteCheckpointAtMillis;
        if (now - last < sqliteCheckpointIntervalMillis) {
            return;
        }

        // Recorded before the attempt, so a failing checkpoint waits a full interval before it is
        // tried again.
        lastSqliteCheckpointAtMillis = now;
        int attempt = 1;
        while (attempt <= SQLITE_BUSY_MAX_ATTEMPTS && !stopRequested.get()) {
            try {
                // TRUNCATE mode checkpoints the write-ahead log and then truncates the WAL file to
                // zero bytes.
                database.jdbi().useHandle((Handle handle) -> handle.execute("PRAGMA wal_checkpoint(TRUNCATE)"));
                return;
            } catch (Exception e) {
                // Busy errors back off without a deadline; only stopRequested ends the retries
                // early.
                if (isSqliteBusy(e) && attempt < SQLITE_BUSY_MAX_ATTEMPTS) {
                    sleepBusyBackoff(attempt);
                    attempt++;
                    continue;
                }
                logger.log(Level.SEVERE, "CoreProtect failed to checkpoint SQLite WAL for container logs.", e);
                e.printStackTrace();
                return;
            }
        }
    }

    private boolean isSqliteBusy(Exception e) {
        // Always false for other backends, so their errors are never retried as busy.
        if (!sqlite) {
            return false;
        }
        // Walks the whole cause chain, because drivers often wrap the SQLite error. Matching is a
        // lowercase substring test, so any message containing "busy" counts.
        for (Throwable t = e; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (message != null) {
                String m = message.toLowerCase();
                if (m.contains("sqlite_busy") || m.contains("database is locked") || m.contains("database is busy") || m.contains("busy")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean canAttempt(AtomicBoolean stopRequested, long shutdownDeadlineMillis) {
        // A positive deadline takes precedence; during the final flush stopRequested is already
        // true, yet attempts are allowed until the deadline passes.
        if (shutdownDeadlineMillis > 0) {
            return System.currentTimeMillis() < shutdownDeadlineMillis;
        }
        return !stopRequested.get();
    }

    private static void sleepBusyBackoff(int attempt) {
        sleepBusyBackoff(attempt, 0L);
    }

    private static void sleepBusyBackoff(int attempt, long shutdownDeadlineMillis) {
        // Quadratic backoff capped at 1 s: attempt 3 sleeps 90 ms, and attempt 10 or later sleeps
        // 1000 ms.
        long sleepMillis = Math.min(1000L, 10L * attempt * attempt);
        if (shutdownDeadlineMillis > 0) {
            // Near the deadline the sleep is cut to the time left, but lasts at least 1 ms.
            sleepMillis = Math.min(sleepMillis, Math.max(1L, shutdownDeadlineMillis - System.currentTimeMillis()));
        }
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag instead of throwing, so callers keep going and can see
            // the interrupt later.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        stop(false);
    }

    public void handoff() {
        stop(true);
    }

    private void stop(boolean preserveQueue) {
        // One deadline bounds both the worker's final flush and the join.
        long deadlineMillis = System.currentTimeMillis() + SHUTDOWN_FLUSH_BUDGET_MILLIS;
        requestStop(preserveQueue, deadlineMillis);
        awaitStopped(deadlineMillis);
        reportPendingAfterStop(preserveQueue);
    }

    public void requestStop(boolean preserveQueue, long deadlineMillis) {
        // Both flags are written before stopRequested and the interrupt, so the thread sees them
        // when it leaves its loop.
        skipShutdownFlush.set(preserveQueue);
        // handoff gets deadline 0, which means no final flush; only stopRequested then bounds
        // retries.
        shutdownDeadlineMillis = preserveQueue ? 0L : deadlineMillis;
        stopRequested.set(true);
        Thread t = this.thread;
        if (t != null) {
            // The interrupt wakes the thread from its sleep or from waiting on the lock.
            t.interrupt();
        }
    }

    public boolean awaitStopped(long deadlineMillis) {
        Thread t = this.thread;
        // Returns true if the thread was never started or has ended; it joins only while time is
        // left and never waits past the deadline.
        if (t != null && t.isAlive()) {
            try {
                long remaining = Math.max(0L, deadlineMillis - System.currentTimeMillis());
                if (remaining > 0L) {
                    t.join(remaining);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return t == null || !t.isAlive();
    }

    public void awaitStopped() {
        Thread t = this.thread;
        if (t == null) {
            return;
        }
        boolean interrupted = false;
        // Waits with no time limit and keeps joining through interrupts, then restores the flag
        // once the thread is gone.
        while (t.isAlive()) {
            try {
                t.join();
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void reportPendingAfterStop(boolean preserveQueue) {
        int remaining = queue.size();
        // After a handoff the remaining entries are expected, so they are only reported for a
        // flushing stop.
        if (!preserveQueue && remaining > 0) {
            logger.log(Level.SEVERE, "CoreProtect container consumer stopped with " + remaining + " pending entries that were not flushed.");
        }
    }
}
