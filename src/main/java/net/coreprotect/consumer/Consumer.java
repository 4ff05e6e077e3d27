/*
 * Drains queued log entries and rollback updates on one background daemon thread and writes them
 * to the database in batches. It retries SQLite busy errors, puts failed batches back at the front
 * of their queue, and decides when a failing batch must be dropped. A JVM-wide pause flag and a
 * fair read-write gate coordinate every consumer with maintenance: each consumer pass holds the
 * read lock, while acquireMaintenance takes the write lock and keeps consumers paused until its
 * lease closes. The lifecycle is start, then close or handoff. close flushes what remains within a
 * ten-second budget, handoff leaves the queues untouched, and releaseDatabaseLockAfterStop may run
 * only after the thread has ended.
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
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.process.RollbackUpdateProcess;
import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DuckDBRecovery;
import net.coreprotect.database.DuckDBSpatialIndex;

public final class Consumer implements AutoCloseable, Runnable {

    /**
     * Minimum spacing between heartbeat writes to the lock table while running. A status of zero
     * skips this throttle.
     */
    private static final long LOCK_UPDATE_INTERVAL_MILLIS = 15_000L;
    /**
     * Time allowed after a stop request for the final flush and for joining the thread. run also
     * uses it as the fallback budget when no deadline was set.
     */
    private static final long SHUTDOWN_FLUSH_BUDGET_MILLIS = 10_000L;
    /**
     * Caps attempts per batch and per WAL checkpoint. With a backoff of 10*attempt² ms capped at
     * 1000, the 29 sleeps before the last attempt total 3850 + 19*1000 = 22850 ms.
     */
    private static final int SQLITE_BUSY_MAX_ATTEMPTS = 30;
    /**
     * Static, so one flag pauses every consumer in the JVM. A pause stops new passes but does not
     * abort a batch that is already writing.
     */
    private static final AtomicBoolean PAUSED = new AtomicBoolean(false);
    /**
     * Sticky flag set when a ClickHouse receipt cannot be proven. While it is set, closing a
     * MaintenanceLease keeps PAUSED true. Only setPaused(false) clears it.
     */
    private static final AtomicBoolean CLICKHOUSE_PUBLICATION_FAILED = new AtomicBoolean(false);
    /**
     * Fair ordering, so a waiting maintenance writer is not starved by consumer passes that keep
     * reacquiring the read lock.
     */
    private static final ReentrantReadWriteLock MAINTENANCE_GATE = new ReentrantReadWriteLock(true);
    /**
     * Guards changes to PAUSED together with pauseGeneration and the failure handler, so these
     * three are always seen in a consistent state.
     */
    private static final Object PAUSE_MONITOR = new Object();
    /**
     * Bumped on every pause-state change. A lease compares it with the value it saw at acquisition
     * to tell whether anyone else changed the pause meanwhile.
     */
    private static long pauseGeneration;
    private static ClickHouseFailureHandler clickHouseFailureHandler;
    /**
     * Counts permanent preparation failures per entry storage token. Only the consumer thread
     * touches it (through flushOnce), so a plain HashMap is used.
     */
    private final Map<UUID, Integer> preparationFailures = new HashMap<>();
    /**
     * Counts DuckDB transaction failures, keyed by the storage token of a batch's first entry.
     */
    private final Map<UUID, Integer> transactionFailures = new HashMap<>();
    /**
     * True while a drained batch is being written. hasPendingWork uses it to count entries that
     * have left the queue but are not yet committed.
     */
    private final AtomicBoolean activeBatch = new AtomicBoolean(false);

    private final Logger logger;
    private final CoreProtectDatabase database;
    private final LogQueue queue;
    private final RollbackUpdateQueue rollbackUpdateQueue;
    private final String logTableName;
    private final String chatTableName;
    private final String commandTableName;
    private final String lockTableName;
    private final int maxBatchSize;
    private final long flushIntervalMillis;
    private final long idleConsumerDelayMillis;
    private final long sqliteCheckpointIntervalMillis;
    private final boolean databaseLockEnabled;
    private final boolean sqlite;

    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set by requestStop for a handoff. run then returns without a final flush.
     */
    private final AtomicBoolean skipShutdownFlush = new AtomicBoolean(false);
    private volatile Thread thread;
    /**
     * Zero means no deadline was set, and run substitutes its own budget.
     */
    private volatile long shutdownDeadlineMillis;

    /**
     * Starts at zero, so the first check after the first commit always runs a checkpoint.
     */
    private volatile long lastSqliteCheckpointAtMillis;
    /**
     * Starts at zero, so the first pass writes a heartbeat immediately.
     */
    private volatile long lastLockUpdateAtMillis;

    public Consumer(
            Logger logger,
            CoreProtectDatabase database,
            LogQueue queue,
            RollbackUpdateQueue rollbackUpdateQueue,
            String tablePrefix,
            int maxBatchSize,
            long flushIntervalMillis,
            CoreProtectConfig config) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.database = Objects.requireNonNull(database, "database");
        this.queue = Objects.requireNonNull(queue, "queue");
        this.rollbackUpdateQueue = Objects.requireNonNull(rollbackUpdateQueue, "rollbackUpdateQueue");
        // A batch size of zero or less becomes 1. An interval below 10 ms becomes 10, so the loop
        // cannot spin without sleeping.
        this.maxBatchSize = Math.max(1, maxBatchSize);
        this.flushIntervalMillis = Math.max(10L, flushIntervalMillis);

        // A null prefix counts as empty. With prefix "co_" the tables are co_log, co_chat,
        // co_command and co_database_lock.
        String prefix = Objects.requireNonNullElse(tablePrefix, "");
        this.logTableName = prefix + "log";
        this.chatTableName = prefix + "chat";
        this.commandTableName = prefix + "command";
        this.lockTableName = prefix + "database_lock";

        CoreProtectConfig cfg = Objects.requireNonNull(config, "config");
        // Converts seconds to milliseconds, so 300 becomes 300000. A value of zero or less
        // disables checkpoints.
        this.sqliteCheckpointIntervalMillis = Math.max(0L, cfg.sqliteCheckpointIntervalSeconds() * 1000L);
        this.idleConsumerDelayMillis = idleConsumerDelayMillis(this.database, this.flushIntervalMillis, cfg);
        this.databaseLockEnabled = cfg.databaseLockEnabled();
        this.sqlite = cfg.databaseType().isSqlite();
    }

    /**
     * Only the first call creates a thread. The thread is a daemon, so it does not keep the JVM
     * alive.
     */
    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        Thread t = new Thread(this, "CoreProtect-Consumer");
        t.setDaemon(true);
        this.thread = t;
        t.start();
    }

    /**
     * Only enqueues the entry. The write happens later on the consumer thread.
     */
    public void log(LogEntry entry) {
        queue.enqueue(entry);
    }

    /**
     * Resuming also clears the ClickHouse failure flag, so this is the only way out of that state.
     * Each call bumps the generation, so an open MaintenanceLease will not undo a pause set after
     * the lease was acquired.
     */
    public static void setPaused(boolean paused) {
        synchronized (PAUSE_MONITOR) {
            if (!paused) {
                CLICKHOUSE_PUBLICATION_FAILED.set(false);
            }
            PAUSED.set(paused);
            pauseGeneration++;
        }
    }

    public static boolean isPaused() {
        return PAUSED.get();
    }

    public static boolean isClickHousePublicationFailed() {
        return CLICKHOUSE_PUBLICATION_FAILED.get();
    }

    /**
     * Waits until every consumer pass in progress has released its read lock, then pauses all
     * consumers. A negative timeout counts as zero. On timeout it throws IllegalStateException and
     * holds nothing. The lease records whether the consumers were already paused, plus the new
     * generation, so close can restore the earlier state.
     */
    public static MaintenanceLease acquireMaintenance(long timeoutMillis) throws InterruptedException {
        var writeLock = MAINTENANCE_GATE.writeLock();
        if (!writeLock.tryLock(Math.max(0L, timeoutMillis), TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("Timed out waiting for active database consumers");
        }
        synchronized (PAUSE_MONITOR) {
            boolean paused = PAUSED.getAndSet(true);
            return new MaintenanceLease(writeLock, paused, ++pauseGeneration);
        }
    }

    /**
     * Same read side that consumer passes take, so other code in the package can hold off
     * maintenance while it uses the database.
     */
    static Lock databaseReadLock() {
        return MAINTENANCE_GATE.readLock();
    }

    /**
     * Counts queued items only. A batch in flight is counted by hasPendingWork instead.
     */
    public int pending() {
        return queue.size() + rollbackUpdateQueue.size();
    }

    public boolean hasPendingWork() {
        return pending() > 0 || activeBatch.get();
    }

    /**
     * Reports DuckDB as healthy only when local work is drained, no pause is active, and recovery
     * is neither pending, halted, nor holding work of its own.
     */
    static void markDuckDbHealthyIfDrained(CoreProtectDatabase database, boolean localDrained) {
        if (database.isDuckDB()
                && localDrained
                && !PAUSED.get()
                && !DuckDBRecovery.isPending()
                && !DuckDBRecovery.isHalted()
                && !DuckDBRecovery.hasPendingWork()) {
            DuckDBRecovery.markHealthy();
        }
    }

    @Override
    public void run() {
        List<LogEntry> buffer = new ArrayList<>(maxBatchSize);
        List<RollbackUpdateEntry> rollbackBuffer = new ArrayList<>(maxBatchSize);

        while (!stopRequested.get()) {
            try {
                // Recovery runs before the read lock is taken, so a maintenance writer is not
                // blocked by it.
                if (DuckDBRecovery.isPending()) {
                    DuckDBRecovery.recoverIfRequested();
                }
                int completed;
                int rollbackCompleted = 0;
                var readLock = MAINTENANCE_GATE.readLock();
                readLock.lockInterruptibly();
                try {
                    if (PAUSED.get()) {
                        completed = 0;
                    } else {
                        completed = flushOnce(buffer, 0L);
                        if (!PAUSED.get()) {
                            rollbackCompleted = flushRollbackUpdatesOnce(rollbackBuffer, 0L);
                        }
                        if (!PAUSED.get()) {
                            maybeUpdateDatabaseLock(CoreProtectDatabase.DATABASE_LOCK_ACTIVE);
                        }
                    }
                } finally {
                    readLock.unlock();
                }
                // A pass counts as progress only if neither step failed (-1) and at least one
                // wrote something. For example, completed=50 and rollbackCompleted=0 with a
                // backlog gives a delay of 0.
                boolean progress = !PAUSED.get() && completed >= 0 && rollbackCompleted >= 0 && (completed > 0 || rollbackCompleted > 0);
                Thread.sleep(nextFlushDelayMillis(
                        database.isClickHouse() || database.isDuckDB(),
                        pending() > 0,
                        progress,
                        flushIntervalMillis,
                        idleConsumerDelayMillis));
            } catch (InterruptedException ignored) {
                if (stopRequested.get()) {
                    break;
                }
            }
        }

        // Handoff: the queues are left intact for whoever takes over.
        if (skipShutdownFlush.get()) {
            return;
        }

        // Normally the deadline that requestStop set. Zero falls back to ten seconds from now.
        long deadline = shutdownDeadlineMillis;
        if (deadline <= 0L) {
            deadline = System.currentTimeMillis() + SHUTDOWN_FLUSH_BUDGET_MILLIS;
        }
        var readLock = MAINTENANCE_GATE.readLock();
        boolean locked = false;
        try {
            long remaining = Math.max(0L, deadline - System.currentTimeMillis());
            // If maintenance still holds the write lock when the deadline passes, no final flush
            // happens. reportPendingAfterStop then logs what remains.
            if (remaining <= 0L || !readLock.tryLock(remaining, TimeUnit.MILLISECONDS)) {
                return;
            }
            locked = true;
            flushUntilEmpty(buffer, rollbackBuffer, deadline);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            if (locked) {
                readLock.unlock();
            }
        }
    }

    /**
     * Columnar backends idle for at least their configured consumer delay. Other backends use the
     * flush interval.
     */
    static long idleConsumerDelayMillis(CoreProtectDatabase database, long flushIntervalMillis, CoreProtectConfig config) {
        if (database.isClickHouse()) {
            return Math.max(flushIntervalMillis, config.clickhouseConsumerDelayMillis());
        }
        if (database.isDuckDB()) {
            return Math.max(flushIntervalMillis, config.duckdbConsumerDelayMillis());
        }
        return flushIntervalMillis;
    }

    /**
     * With flush 100 and idle 2000: a backlog with progress gives 0, a columnar backend with no
     * backlog gives 2000, and a columnar backlog without progress gives 100. Row stores always get
     * 100 unless they are draining a backlog with progress.
     */
    static long nextFlushDelayMillis(
            boolean columnar,
            boolean backlog,
            boolean progress,
            long flushIntervalMillis,
            long idleConsumerDelayMillis) {
        if (backlog && progress) {
            return 0L;
        }
        return columnar && !backlog ? Math.max(flushIntervalMillis, idleConsumerDelayMillis) : flushIntervalMillis;
    }

    /**
     * Stops when paused, when both queues are empty, or at the deadline. A failed or empty pass
     * sleeps at most 250 ms and at least 1 ms, never past the deadline, so a failing batch cannot
     * spin.
     */
    private void flushUntilEmpty(List<LogEntry> buffer, List<RollbackUpdateEntry> rollbackBuffer, long deadline) {
        while (!PAUSED.get() && (queue.size() > 0 || rollbackUpdateQueue.size() > 0) && System.currentTimeMillis() < deadline) {
            int completed = flushOnce(buffer, deadline);
            int rollbackCompleted = PAUSED.get() ? 0 : flushRollbackUpdatesOnce(rollbackBuffer, deadline);
            if (completed < 0 || rollbackCompleted < 0 || (completed == 0 && rollbackCompleted == 0)) {
                try {
                    Thread.sleep(Math.min(250L, Math.max(1L, deadline - System.currentTimeMillis())));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Drains up to maxBatchSize entries and writes them in one transaction; ClickHouse uses a
     * plain handle with no transaction. Returns the count on commit, 0 when the queue was empty,
     * and -1 on any failure. On failure the entries go back to the front of the queue unless they
     * are discarded or the commit outcome is ambiguous. A nonzero deadline bounds retries during
     * shutdown.
     */
    private int flushOnce(List<LogEntry> buffer, long shutdownDeadlineMillis) {
        buffer.clear();
        int drained = queue.drainUpTo(buffer, maxBatchSize);
        if (drained <= 0) {
            return 0;
        }

        activeBatch.set(true);
        try {
            for (int attempt = 1; attempt <= SQLITE_BUSY_MAX_ATTEMPTS; attempt++) {
                if (!canAttempt(stopRequested, shutdownDeadlineMillis)) {
                    break;
                }
                // Single-element arrays let the transaction lambda record state that the catch
                // block reads afterwards.
                DuckDBSpatialIndex.Transaction[] spatial = new DuckDBSpatialIndex.Transaction[1];
                TransactionPhase[] transactionPhase = new TransactionPhase[] { TransactionPhase.BEFORE_BEGIN };
                boolean[] rolledBack = new boolean[] { false };
                try {
                    if (database.isClickHouse()) {
                        database.jdbi().useHandle(
                                handle -> net.coreprotect.consumer.process.Process.processLogBatch(
                                        database,
                                        handle,
                                        logTableName,
                                        chatTableName,
                                        commandTableName,
                                        buffer));
                    } else {
                        database.jdbi().useTransaction(
                                handle -> {
                                    // Reaching the lambda means begin succeeded. Failures before
                                    // it leave the phase at BEFORE_BEGIN.
                                    transactionPhase[0] = TransactionPhase.IN_TRANSACTION;
                                    if (database.isDuckDB()) {
                                        // Records whether DuckDB actually rolled back. That
                                        // decides whether the spatial index needs a reset and
                                        // whether the failure may be counted.
                                        handle.afterRollback(() -> rolledBack[0] = true);
                                        spatial[0] = DuckDBSpatialIndex.begin(handle, database.tablePrefix());
                                    }
                                    try {
                                        net.coreprotect.consumer.process.Process.processLogBatch(
                                                database,
                                                handle,
                                                logTableName,
                                                chatTableName,
                                                commandTableName,
                                                buffer);
                                        if (spatial[0] != null) {
                                            spatial[0].flush(handle.getConnection());
                                        }
                                        // Set after the work but before useTransaction commits.
                                        // From here on, a failure may have committed.
                                        transactionPhase[0] = TransactionPhase.READY_TO_COMMIT;
                                    } catch (RuntimeException | Error exception) {
                                        // Drops staged spatial changes, then rethrows so the
                                        // transaction rolls back.
                                        if (spatial[0] != null) {
                                            spatial[0].discard();
                                        }
                                        throw exception;
                                    }
                                });
                    }
                    // Both paths returned normally. The ClickHouse path never sets intermediate
                    // phases.
                    transactionPhase[0] = TransactionPhase.COMMITTED;
                    clearFailureTracking(buffer);
                    // The spatial index is published only after commit, so it never exposes rows
                    // whose write failed.
                    if (spatial[0] != null) {
                        spatial[0].publish();
                    }
                    // Cleared before the health check, so hasPendingWork sees only queued work.
                    activeBatch.set(false);
                    markDuckDbHealthyIfDrained(database, !hasPendingWork());
                    maybeCheckpointSqliteWal();
                    return drained;
                } catch (Exception e) {
                    // Also covers failures that happen outside the lambda, such as at commit or
                    // during publish.
                    if (spatial[0] != null) {
                        spatial[0].discard();
                    }
                    boolean recoveryRequested = DuckDBRecovery.request(e);
                    // Only DuckDB treats a failure at or after the commit boundary as ambiguous.
                    // Other backends always requeue.
                    boolean ambiguous = database.isDuckDB() && transactionPhase[0].ambiguous();
                    // A busy error retries the same drained entries after backoff, as long as
                    // attempts and the stop or deadline condition allow it.
                    if (isSqliteBusy(e) && attempt < SQLITE_BUSY_MAX_ATTEMPTS && canAttempt(stopRequested, shutdownDeadlineMillis)) {
                        sleepBusyBackoff(attempt, shutdownDeadlineMillis);
                        continue;
                    }
                    // Ambiguous batches are not requeued, because replaying rows that may already
                    // be committed could duplicate them. Their counters are cleared and the
                    // spatial index is reset instead.
                    if (!ambiguous) {
                        // If DuckDB began the transaction but no rollback callback fired, the
                        // in-memory spatial state may not match the table, so it is reset.
                        if (database.isDuckDB()
                                && transactionPhase[0] != TransactionPhase.BEFORE_BEGIN
                                && !rolledBack[0]) {
                            DuckDBSpatialIndex.reset();
                        }
                        // A failure counts toward discarding only when recovery, pause, a
                        // ClickHouse failure and busy errors are all ruled out. For DuckDB it must
                        // also be known that nothing was left half-applied.
                        boolean canCountFailure = !recoveryRequested
                                && !DuckDBRecovery.isPending()
                                && !DuckDBRecovery.isHalted()
                                && !PAUSED.get()
                                && !CLICKHOUSE_PUBLICATION_FAILED.get()
                                && !isSqliteBusy(e)
                                && (!database.isDuckDB()
                                        || transactionPhase[0] == TransactionPhase.BEFORE_BEGIN
                                        || rolledBack[0]);
                        boolean batchDiscarded = false;
                        if (canCountFailure) {
                            // A permanent preparation failure can remove the single offending
                            // entry after three failures. Other counted DuckDB failures can drop
                            // the whole batch after three.
                            if (EventPreparationException.find(e) != null) {
                                discardFailedPreparation(buffer, e);
                            } else if (database.isDuckDB()
                                    && EventPreparationException.shouldLimitRetries(e, database.type())) {
                                batchDiscarded = discardFailedTransaction(buffer, drained, e);
                            }
                        }
                        if (batchDiscarded) {
                            return drained;
                        }
                        // Prepending keeps queue order, so the next pass drains the same batch
                        // first.
                        requeue(buffer);
                    } else {
                        clearFailureTracking(buffer);
                        DuckDBSpatialIndex.reset();
                    }
                    // Every failure path returns -1. The branches differ only in what they log.
                    if (recoveryRequested) {
                        if (ambiguous) {
                            logger.warning("DuckDB consumer log batch failed after the commit boundary; " + drained
                                    + " entries will not be replayed because their commit outcome is ambiguous.");
                        }
                        return -1;
                    }
                    // Pauses all consumers. Entries already requeued stay queued until the pause
                    // is lifted.
                    if (pauseForClickHousePublicationFailure(logger, "log batch", e)) {
                        return -1;
                    }
                    if (ambiguous) {
                        logger.log(Level.SEVERE, "CoreProtect consumer failed after the log transaction commit boundary; " + drained
                                + " entries will not be replayed.", e);
                        return -1;
                    }
                    logFlushError(drained, e);
                    return -1;
                }
            }

            // Busy retries exhausted, or stop/shutdown deadline allows no further attempt.
            requeue(buffer);
        } finally {
            // Runs on every exit, including the early returns inside the loop.
            activeBatch.set(false);
        }

        // Tells an expired shutdown budget apart from running out of busy retries.
        if (shutdownDeadlineMillis > 0L && System.currentTimeMillis() >= shutdownDeadlineMillis) {
            logger.log(Level.WARNING, "CoreProtect consumer shutdown flush budget expired with " + drained + " log entries remaining.");
        } else {
            logger.log(Level.SEVERE, "CoreProtect consumer exceeded SQLite busy retry budget while flushing (drained=" + drained + ").");
        }
        return -1;
    }

    /**
     * Same shape as flushOnce, but for rollback updates and with no discarding. Every non-busy
     * failure, including an ambiguous DuckDB failure at the commit boundary, puts the whole batch
     * back at the front of the queue. The log messages describe that retry as idempotent.
     */
    private int flushRollbackUpdatesOnce(List<RollbackUpdateEntry> buffer, long shutdownDeadlineMillis) {
        buffer.clear();
        int drained = rollbackUpdateQueue.drainUpTo(buffer, maxBatchSize);
        if (drained <= 0) {
            return 0;
        }
        activeBatch.set(true);
        try {
            for (int attempt = 1; attempt <= SQLITE_BUSY_MAX_ATTEMPTS; attempt++) {
                if (!canAttempt(stopRequested, shutdownDeadlineMillis)) {
                    break;
                }
                TransactionPhase[] transactionPhase = new TransactionPhase[] { TransactionPhase.BEFORE_BEGIN };
                try {
                    if (database.isClickHouse()) {
                        database.jdbi().useHandle(
                                handle -> RollbackUpdateProcess.processRollbackUpdateBatch(database, handle, buffer));
                    } else {
                        database.jdbi().useTransaction(
                                handle -> {
                                    transactionPhase[0] = TransactionPhase.IN_TRANSACTION;
                                    RollbackUpdateProcess.processRollbackUpdateBatch(database, handle, buffer);
                                    transactionPhase[0] = TransactionPhase.READY_TO_COMMIT;
                                });
                    }
                    transactionPhase[0] = TransactionPhase.COMMITTED;
                    // Handed to complete only after commit. Failures go through prepend instead.
                    rollbackUpdateQueue.complete(buffer);
                    activeBatch.set(false);
                    markDuckDbHealthyIfDrained(database, !hasPendingWork());
                    maybeCheckpointSqliteWal();
                    return drained;
                } catch (Exception e) {
                    boolean recoveryRequested = DuckDBRecovery.request(e);
                    boolean ambiguous = database.isDuckDB() && transactionPhase[0].ambiguous();
                    if (isSqliteBusy(e) && attempt < SQLITE_BUSY_MAX_ATTEMPTS && canAttempt(stopRequested, shutdownDeadlineMillis)) {
                        sleepBusyBackoff(attempt, shutdownDeadlineMillis);
                        continue;
                    }
                    // Runs before any logging, so the entries are back in the queue whichever
                    // branch follows.
                    requeueRollbackUpdates(buffer);
                    if (recoveryRequested) {
                        logger.warning("DuckDB rollback-update batch failed "
                                + (ambiguous ? "at the commit boundary" : "before commit")
                                + " and was retained for idempotent retry.");
                        return -1;
                    }
                    if (pauseForClickHousePublicationFailure(logger, "rollback update batch", e)) {
                        return -1;
                    }
                    if (ambiguous) {
                        logger.log(Level.SEVERE, "CoreProtect consumer failed after the rollback-update transaction commit boundary; "
                                + drained + " entries were retained for idempotent retry.", e);
                        return -1;
                    }
                    logger.log(Level.SEVERE, "CoreProtect consumer failed to flush " + drained + " rollback update entries (will retry).", e);
                    e.printStackTrace();
                    return -1;
                }
            }
            requeueRollbackUpdates(buffer);
        } finally {
            activeBatch.set(false);
        }
        if (shutdownDeadlineMillis > 0L && System.currentTimeMillis() >= shutdownDeadlineMillis) {
            logger.log(Level.WARNING, "CoreProtect consumer shutdown flush budget expired with " + drained + " rollback updates remaining.");
        } else {
            logger.log(Level.SEVERE, "CoreProtect consumer exceeded SQLite busy retry budget while flushing rollback updates (drained=" + drained + ").");
        }
        return -1;
    }

    private void requeueRollbackUpdates(List<RollbackUpdateEntry> entries) {
        retainRollbackUpdates(rollbackUpdateQueue, entries);
    }

    /**
     * A null queue throws NullPointerException. Entries go to the front in their current order.
     */
    static void retainRollbackUpdates(RollbackUpdateQueue queue, List<RollbackUpdateEntry> entries) {
        Objects.requireNonNull(queue, "queue").prepend(entries);
    }

    /**
     * Removes the counters for entries that were committed or given up. Tokens that have no
     * counter are ignored.
     */
    private void clearFailureTracking(List<LogEntry> entries) {
        for (LogEntry entry : entries) {
            UUID token = entry.storageToken();
            preparationFailures.remove(token);
            transactionFailures.remove(token);
        }
    }

    /**
     * Acts only if the exception chain carries a preparation failure that is permanent for this
     * database type and names a LogEntry still in this batch. For token T, the first two failures
     * only count. The third removes just T from entries, so the caller requeues the rest.
     */
    private void discardFailedPreparation(List<LogEntry> entries, Exception failure) {
        EventPreparationException preparation = EventPreparationException.find(failure);
        if (preparation == null || !preparation.isPermanent(database.type()) || !(preparation.entry() instanceof LogEntry failed)) {
            return;
        }
        UUID token = failed.storageToken();
        if (entries.stream().noneMatch(entry -> entry.storageToken().equals(token))) {
            return;
        }
        int attempts = preparationFailures.merge(token, 1, Integer::sum);
        if (attempts < 3) {
            return;
        }
        entries.removeIf(entry -> entry.storageToken().equals(token));
        preparationFailures.remove(token);
        transactionFailures.remove(token);
        logger.log(Level.SEVERE,
                "Discarded one consumer entry after three permanent preparation failures; remaining entries will retry.",
                failure);
    }

    /**
     * Keyed on the batch's first entry. Requeueing restores order, so a batch that keeps failing
     * usually starts with the same token. On the third counted failure, for example with
     * drained=500, all 500 entries are dropped and the method returns true, so the caller returns
     * without requeueing.
     */
    private boolean discardFailedTransaction(List<LogEntry> entries, int drained, Exception failure) {
        if (entries.isEmpty()) {
            return false;
        }
        UUID token = entries.get(0).storageToken();
        if (transactionFailures.merge(token, 1, Integer::sum) < 3) {
            return false;
        }
        clearFailureTracking(entries);
        entries.clear();
        DuckDBSpatialIndex.reset();
        logger.log(
                Level.SEVERE,
                "Discarded " + drained + " consumer log entries after three failed DuckDB transaction attempts.",
                failure);
        return true;
    }

    private void requeue(List<LogEntry> entries) {
        queue.prepend(entries);
    }

    private void logFlushError(int drained, Exception e) {
        logger.log(Level.SEVERE, "CoreProtect consumer failed to flush " + drained + " log entries (will retry).", e);
        e.printStackTrace();
    }

    /**
     * Called after each committed batch and runs at most once per interval. The timestamp is
     * stored before trying, so a failing checkpoint waits for the next interval. TRUNCATE also
     * resets the WAL file to zero length. Busy errors are retried with backoff until attempts run
     * out or a stop is requested.
     */
    private void maybeCheckpointSqliteWal() {
        if (sqliteCheckpointIntervalMillis <= 0L) {
            return;
        }
        if (!sqlite) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = lastSqliteCheckpointAtMillis;
        if (now - last < sqliteCheckpointIntervalMillis) {
            return;
        }
        lastSqliteCheckpointAtMillis = now;

        for (int attempt = 1; attempt <= SQLITE_BUSY_MAX_ATTEMPTS; attempt++) {
            if (stopRequested.get()) {
                return;
            }
            try {
                database.jdbi().useHandle(handle -> handle.execute("PRAGMA wal_checkpoint(TRUNCATE)"));
                return;
            } catch (Exception e) {
                if (!isSqliteBusy(e) || attempt >= SQLITE_BUSY_MAX_ATTEMPTS) {
                    logger.log(Level.SEVERE, "CoreProtect failed to checkpoint SQLite WAL.", e);
                    e.printStackTrace();
                    return;
                }
                sleepBusyBackoff(attempt);
            }
        }
    }

    /**
     * A nonzero status is a heartbeat, written at most every 15 s. Status zero is always written.
     * The time is stored in Unix seconds. All failures are caught here, after first giving DuckDB
     * recovery and the ClickHouse pause a chance to handle them.
     */
    private void maybeUpdateDatabaseLock(int status) {
        if (!databaseLockEnabled) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = lastLockUpdateAtMillis;
        if (status != CoreProtectDatabase.DATABASE_LOCK_INACTIVE) {
            if (now - last < LOCK_UPDATE_INTERVAL_MILLIS) {
                return;
            }
        }
        lastLockUpdateAtMillis = now;

        long unixSeconds = now / 1000L;
        try {
            database.updateDatabaseLock(status, unixSeconds);
        } catch (Exception e) {
            if (DuckDBRecovery.request(e)) {
                return;
            }
            if (pauseForClickHousePublicationFailure(logger, "database lock", e)) {
                return;
            }
            logger.log(Level.SEVERE, "CoreProtect failed to update database lock table.", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns false for unrelated failures. Otherwise it sets the sticky flag and the pause, and
     * reads the handler under the monitor. The callback runs after the monitor is released.
     */
    public static boolean pauseForClickHousePublicationFailure(Logger logger, String operation, Throwable failure) {
        if (!CoreProtectDatabase.isClickHousePublicationFailure(failure)) {
            return false;
        }
        ClickHouseFailureHandler failureHandler;
        synchronized (PAUSE_MONITOR) {
            CLICKHOUSE_PUBLICATION_FAILED.set(true);
            PAUSED.set(true);
            pauseGeneration++;
            failureHandler = clickHouseFailureHandler;
        }
        if (failureHandler != null) {
            failureHandler.callback.accept(failure);
        }
        logger.log(
                Level.SEVERE,
                "CoreProtect could not prove the durable ClickHouse receipt for a " + operation
                        + "; persistence is paused and queued entries will not be retried until restart.",
                failure);
        return true;
    }

    /**
     * Holds one handler at a time. A later install replaces the earlier one.
     */
    public static void installClickHouseFailureHandler(Object owner, java.util.function.Consumer<Throwable> callback) {
        synchronized (PAUSE_MONITOR) {
            clickHouseFailureHandler = new ClickHouseFailureHandler(Objects.requireNonNull(owner, "owner"), Objects.requireNonNull(callback, "callback"));
        }
    }

    /**
     * Compares owners by identity, so an owner can only remove its own handler.
     */
    public static void removeClickHouseFailureHandler(Object owner) {
        synchronized (PAUSE_MONITOR) {
            if (clickHouseFailureHandler != null && clickHouseFailureHandler.owner == owner) {
                clickHouseFailureHandler = null;
            }
        }
    }

    /**
     * Always false for non-SQLite databases. Otherwise it walks the whole cause chain and matches
     * lowercased messages.
     */
    private boolean isSqliteBusy(Exception e) {
        if (!sqlite) {
            return false;
        }
        Throwable t = e;
        while (t != null) {
            String message = t.getMessage();
            if (message != null) {
                String m = message.toLowerCase();
                if (m.contains("sqlite_busy")
                        || m.contains("database is locked")
                        || m.contains("database is busy")
                        || m.contains("busy")) {
                    return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * During the shutdown flush only the deadline matters, because the stop flag is already set.
     * During normal running the stop flag ends retries.
     */
    private static boolean canAttempt(AtomicBoolean stopRequested, long shutdownDeadlineMillis) {
        return shutdownDeadlineMillis > 0L
                ? System.currentTimeMillis() < shutdownDeadlineMillis
                : !stopRequested.get();
    }

    /**
     * Attempt 3 sleeps 90 ms, and attempt 10 onward sleeps 1000 ms. The sleep is capped at the
     * time left before the deadline, with a minimum of 1 ms. An interrupt restores the flag and
     * returns early; the caller's next canAttempt check decides whether to continue.
     */
    private static void sleepBusyBackoff(int attempt, long shutdownDeadlineMillis) {
        long sleepMillis = Math.min(1000L, 10L * attempt * attempt);
        if (shutdownDeadlineMillis > 0L) {
            sleepMillis = Math.min(sleepMillis, Math.max(1L, shutdownDeadlineMillis - System.currentTimeMillis()));
        }
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sleepBusyBackoff(int attempt) {
        sleepBusyBackoff(attempt, 0L);
    }

    /**
     * Tracks how far a batch got, so a failure can be judged as surely uncommitted or possibly
     * committed.
     */
    enum TransactionPhase {
        BEFORE_BEGIN,
        IN_TRANSACTION,
        READY_TO_COMMIT,
        COMMITTED;

        // Once the batch reached the commit point, a failure leaves the commit outcome unknown.
        boolean ambiguous() {
            return this == READY_TO_COMMIT || this == COMMITTED;
        }
    }

    @Override
    public void close() {
        stop(false);
    }

    /**
     * Stops without flushing or warning, leaving the queues intact.
     */
    public void handoff() {
        stop(true);
    }

    /**
     * One deadline covers both the final flush and the join.
     */
    private void stop(boolean preserveQueue) {
        long deadline = System.currentTimeMillis() + SHUTDOWN_FLUSH_BUDGET_MILLIS;
        requestStop(preserveQueue, deadline);
        awaitStopped(deadline);
        reportPendingAfterStop(preserveQueue);
    }

    /**
     * The flags are set before the interrupt, so the woken thread sees the stop. Preserving the
     * queue zeroes the deadline, so run skips the flush.
     */
    public void requestStop(boolean preserveQueue, long deadlineMillis) {
        skipShutdownFlush.set(preserveQueue);
        shutdownDeadlineMillis = preserveQueue ? 0L : deadlineMillis;
        stopRequested.set(true);
        Thread t = this.thread;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Returns whether the thread has ended. A deadline that has already passed skips the join. An
     * interrupt restores the flag.
     */
    public boolean awaitStopped(long deadlineMillis) {
        Thread t = this.thread;
        if (t != null && t.isAlive()) {
            try {
                long remaining = Math.max(0L, deadlineMillis - System.currentTimeMillis());
                if (remaining > 0L) {
                    t.join(remaining);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        return t == null || !t.isAlive();
    }

    /**
     * Waits with no limit, repeating the join after interrupts and restoring the interrupt flag at
     * the end.
     */
    public void awaitStopped() {
        Thread t = this.thread;
        if (t == null) {
            return;
        }
        boolean interrupted = false;
        while (t.isAlive()) {
            try {
                t.join();
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Throws while the thread is alive. After a ClickHouse failure the lock row is left as it is.
     * Status zero bypasses the heartbeat throttle.
     */
    public void releaseDatabaseLockAfterStop() {
        Thread t = this.thread;
        if (t != null && t.isAlive()) {
            throw new IllegalStateException("Cannot release database ownership while the consumer is running");
        }
        if (!CLICKHOUSE_PUBLICATION_FAILED.get()) {
            try {
                maybeUpdateDatabaseLock(CoreProtectDatabase.DATABASE_LOCK_INACTIVE);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A preserved queue is left on purpose, so nothing is reported for it.
     */
    public void reportPendingAfterStop(boolean preserveQueue) {
        int remaining = queue.size();
        if (!preserveQueue && remaining > 0) {
            logger.log(Level.SEVERE, "CoreProtect consumer stopped with " + remaining + " pending log entries that were not flushed.");
        }
        int remainingRollbackUpdates = rollbackUpdateQueue.size();
        if (!preserveQueue && remainingRollbackUpdates > 0) {
            logger.log(Level.SEVERE, "CoreProtect consumer stopped with " + remainingRollbackUpdates
                    + " pending rollback updates that were not flushed.");
        }
    }

    /**
     * Holds the maintenance write lock until closed. Close it on the acquiring thread:
     * ReentrantReadWriteLock throws IllegalMonitorStateException when a write lock is unlocked by
     * a thread that does not own it.
     */
    public static final class MaintenanceLease implements AutoCloseable {
        private final Lock writeLock;
        private final long acquiredPauseGeneration;
        private boolean restorePaused;
        private boolean closed;

        private MaintenanceLease(Lock writeLock, boolean restorePaused, long acquiredPauseGeneration) {
            this.writeLock = writeLock;
            this.restorePaused = restorePaused;
            this.acquiredPauseGeneration = acquiredPauseGeneration;
        }

        public void keepPaused() {
            restorePaused = true;
        }

        public void resumeOnClose() {
            restorePaused = false;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            synchronized (PAUSE_MONITOR) {
                if (restorePaused || CLICKHOUSE_PUBLICATION_FAILED.get()) {
                    PAUSED.set(true);
                } else if (pauseGeneration == acquiredPauseGeneration) {
                    PAUSED.set(false);
                }
            }
            writeLock.unlock();
        }
    }

    /**
     * The owner is compared by identity on removal.
     */
    private record ClickHouseFailureHandler(Object owner, java.util.function.Consumer<Throwable> callback) {
    }
}
