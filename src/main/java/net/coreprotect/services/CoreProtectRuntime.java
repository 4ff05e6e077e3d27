/*
 * Runs the logging services on the Hytale platform and controls their lifecycle. enable() loads
 * config, opens and patches the database, creates the shared in-memory queues, starts the two
 * consumer workers, then registers commands and listeners; disable() tears all of this down. Game
 * hooks pass entries through log() and logContainer(), which filter by blacklist and enqueue, and
 * the consumers drain those queues into the database. Read leases, rollback claims and a single
 * maintenance claim are counted under operationMonitor, and shutdown resource cleanup waits for
 * those counts or is deferred until they reach zero. Reload replaces config, database and
 * consumers but keeps the same queues, and a fence generation counter stops a reload from clearing
 * a database failure that happened after it started.
 */
package net.coreprotect.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.command.CommandRouter;
import net.coreprotect.command.CommandThrottle;
import net.coreprotect.command.CoreProtectCommandBootstrap;
import net.coreprotect.command.PurgeSubcommand;
import net.coreprotect.config.Blacklist;
import net.coreprotect.config.ConfigService;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.Consumer;
import net.coreprotect.consumer.ContainerConsumer;
import net.coreprotect.consumer.ContainerLogEntry;
import net.coreprotect.consumer.InMemoryContainerLogQueue;
import net.coreprotect.consumer.InMemoryLogQueue;
import net.coreprotect.consumer.InMemoryRollbackUpdateQueue;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.consumer.RollbackUpdateEntry;
import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DatabaseBootstrap;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.DuckDBRecovery;
import net.coreprotect.database.DuckDBSpatialIndex;
import net.coreprotect.history.HistoryActions;
import net.coreprotect.hytale.HytaleCommandBridge;
import net.coreprotect.hytale.HytaleCommandWrapper;
import net.coreprotect.hytale.listener.ChatLoggingListener;
import net.coreprotect.hytale.listener.CommandPacketListener;
import net.coreprotect.hytale.listener.ContainerWindowTransactionListener;
import net.coreprotect.hytale.listener.EntityHistorySystems;
import net.coreprotect.hytale.listener.FluidPacketListener;
import net.coreprotect.hytale.listener.FluidSectionChangeSystem;
import net.coreprotect.hytale.listener.InspectBreakBlockEventSystem;
import net.coreprotect.hytale.listener.InspectDamageBlockEventSystem;
import net.coreprotect.hytale.listener.InspectEcsHelper;
import net.coreprotect.hytale.listener.InspectListener;
import net.coreprotect.hytale.listener.InspectMousePacketListener;
import net.coreprotect.hytale.listener.InspectPickupPacketListener;
import net.coreprotect.hytale.listener.InspectPlaceBlockEventSystem;
import net.coreprotect.hytale.listener.InspectUseBlockEventSystem;
import net.coreprotect.hytale.listener.ItemHistorySystems;
import net.coreprotect.hytale.listener.LogBreakBlockEventSystem;
import net.coreprotect.hytale.listener.LogPickupItemEventSystem;
import net.coreprotect.hytale.listener.LogPlaceBlockEventSystem;
import net.coreprotect.hytale.listener.LogPlayerInteractListener;
import net.coreprotect.hytale.listener.LogUseBlockEventSystem;
import net.coreprotect.hytale.lookup.HytaleLookupExecutor;
import net.coreprotect.hytale.rollback.HytaleRollbackRestoreExecutor;
import net.coreprotect.inspect.InspectManager;
import net.coreprotect.inspect.InspectSessionStore;
import net.coreprotect.language.LanguageService;
import net.coreprotect.language.Phrase;
import net.coreprotect.message.Messages;
import net.coreprotect.patch.PatchService;
import net.coreprotect.platform.PlatformSender;

/**
 * Runtime holder for CoreProtect services on Hytale.
 *
 * <p>Wires the Hytale-specific dependencies (event registry, entity store, command registry) into
 * the shared runtime services (queue, consumer, config, database).
 */
public final class CoreProtectRuntime {

    /**
     * Batch size given to every Consumer and ContainerConsumer built here, whether on enable, on
     * reload or when reload restores the previous workers.
     */
    private static final int CONSUMER_MAX_BATCH_SIZE = 250;
    /**
     * Flush interval given to the same consumers as the batch size above.
     */
    private static final long CONSUMER_FLUSH_INTERVAL_MILLIS = 250L;
    /**
     * One wall-clock budget shared by both workers in stopConsumersForShutdown, so the combined
     * wait is about this long and not double. Reload also passes it to
     * Consumer.acquireMaintenance.
     */
    private static final long CONSUMER_SHUTDOWN_WAIT_MILLIS = 10_000L;
    /**
     * Default time disable() waits for reads, rollbacks, maintenance and detached cleanup before
     * it defers resource cleanup. A failed enable() also uses this wait.
     */
    private static final long MAINTENANCE_SHUTDOWN_WAIT_MILLIS = 30_000L;
    /**
     * Rollback row ids are queued in entries of at most this many. For example, 2500 ids become
     * entries of 1000, 1000 and 500, each with its own completion future.
     */
    private static final int ROLLBACK_UPDATE_CHUNK_SIZE = 1000;

    private final CoreProtectHytale plugin;
    private final Logger logger;
    /**
     * Only the caller that wins compareAndSet(false, true) may reload. The flag is cleared when
     * the reload task ends or fails to schedule, so at most one reload runs at a time.
     */
    private final AtomicBoolean reloadInProgress = new AtomicBoolean(false);
    /**
     * True while the database is fenced after an ambiguous or failed transaction. While set, new
     * reads and rollback markers are refused, the next reload must close and reopen the database,
     * and shutdown preserves queued data instead of flushing it.
     */
    private final AtomicBoolean databaseReopenRequired = new AtomicBoolean(false);
    /**
     * Starts true, so nothing is logged, leased or claimed until enable() clears it. disable()
     * sets it again before anything else.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(true);
    /**
     * Guards the counters and flags below, the queue references and the cleanup state. disable()
     * waits on it with a timeout, and every release path calls notifyAll so that wait can
     * re-check.
     */
    private final Object operationMonitor = new Object();
    /**
     * Incremented by every fenceDatabase call. A reload records the value it saw and releases the
     * fence only if the value has not changed since.
     */
    private long databaseFenceGeneration;
    /**
     * Count of open DatabaseReadLease objects. Any nonzero count blocks a maintenance claim and
     * shutdown resource cleanup.
     */
    private int activeDatabaseReads;
    /**
     * Count of open rollback claims. A nonzero count blocks maintenance and shutdown cleanup, but
     * not reads.
     */
    private int activeRollbackOperations;
    /**
     * True while the single maintenance claim is open. It blocks new rollbacks, other maintenance
     * and unclaimed reads.
     */
    private boolean maintenanceOperationActive;
    /**
     * True while a background task waits for detached workers to stop and closes their database.
     * Reads, claims and shutdown cleanup are all refused until it clears.
     */
    private boolean consumerCleanupPending;
    private EntityHistorySystems entityHistorySystems;
    private ItemHistorySystems itemHistorySystems;
    /**
     * Makes cleanupPlatformState run once per enable cycle; enable() resets it.
     */
    private boolean shutdownPlatformCleanupStarted;
    private final ShutdownCleanupState shutdownCleanupState = new ShutdownCleanupState();
    /**
     * The open maintenance claim. disable() uses it to request cancellation, and
     * tryAcquireDatabaseRead uses it to check that a claimed read comes from this exact claim.
     */
    private OperationClaim activeMaintenanceOperation;

    // Inspect and fluid optional components (may be null if not supported).
    private volatile InspectMousePacketListener inspectPacketListener;
    /**
     * Each listener below is stored before its enable() call, so cleanupPlatformState can always
     * find and disable it.
     */
    private volatile InspectPickupPacketListener inspectPickupPacketListener;
    private volatile ContainerWindowTransactionListener containerWindowTransactionListener;
    private volatile FluidPacketListener fluidPacketListener;
    private volatile CommandPacketListener commandPacketListener;
    private volatile InspectEcsHelper inspectHelper;

    /**
     * The live database. Code that queries it should hold a DatabaseReadLease, so that reload or
     * shutdown cannot close it mid-query.
     */
    private volatile CoreProtectDatabase database;
    private volatile Consumer consumer;
    private volatile ContainerConsumer containerConsumer;
    private volatile CoreProtectConfig config;
    private volatile Blacklist blacklist;
    private volatile InspectManager inspectManager;
    private volatile InspectSessionStore inspectSessionStore;
    /**
     * The three queues are created once per enable and carried across reloads. Entries logged
     * during a reload therefore reach the replacement consumers.
     */
    private volatile InMemoryLogQueue queue;
    private volatile InMemoryContainerLogQueue containerQueue;
    private volatile InMemoryRollbackUpdateQueue rollbackUpdateQueue;

    public CoreProtectRuntime(CoreProtectHytale plugin) {
        // The runtime stays shut down after construction until enable() succeeds.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.logger = plugin.getCoreProtectLogger();
    }

    /** Creates a logger-only runtime without Hytale services. */
    CoreProtectRuntime(Logger logger) {
        // Plugin is null here, so enable, reload, listener registration and command registration,
        // which all call plugin methods, need the other constructor.
        this.plugin = null;
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    public Consumer consumer() {
        return consumer;
    }

    public CoreProtectConfig config() {
        return config;
    }

    /** Atomically claims the current database generation for a read operation. */
    public DatabaseReadLease tryAcquireDatabaseRead() {
        // An unclaimed read, refused while any maintenance claim is open. Returns null instead of
        // throwing, so callers must check the result.
        return tryAcquireDatabaseRead(null);
    }

    /**
     * Everything runs under operationMonitor. The read is refused on shutdown, while fenced, or
     * while detached cleanup is pending. With a claim, the read is allowed only if the claim is
     * still open and is either the current maintenance claim or an active rollback claim. On
     * success activeDatabaseReads goes up, and maintenance and shutdown both wait for it until the
     * lease is closed.
     */
    private DatabaseReadLease tryAcquireDatabaseRead(OperationClaim operationClaim) {
        synchronized (operationMonitor) {
            if (shuttingDown.get()
                    || databaseReopenRequired.get()
                    || consumerCleanupPending) {
                return null;
            }
            if (operationClaim == null) {
                if (maintenanceOperationActive) {
                    return null;
                }
            } else if (!operationClaim.active.get()
                    || (operationClaim.kind == OperationKind.MAINTENANCE
                    && activeMaintenanceOperation != operationClaim)
                    || (operationClaim.kind == OperationKind.ROLLBACK
                    && !operationClaim.isActiveRollbackClaim())) {
                return null;
            }
            // Both fields are read under the monitor, so the lease gets a matching database and
            // config even if a reload swaps them just afterward.
            CoreProtectDatabase activeDatabase = database;
            CoreProtectConfig activeConfig = config;
            if (activeDatabase == null || activeConfig == null) {
                return null;
            }
            activeDatabaseReads++;
            return new DatabaseReadLease(activeDatabase, activeConfig);
        }
    }

    public Blacklist blacklist() {
        return blacklist;
    }

    public InspectManager inspectManager() {
        return inspectManager;
    }

    /** Returns the inspect ECS helper, or null if inspect mode is not available. */
    public InspectEcsHelper inspectHelper() {
        return inspectHelper;
    }

    /** Returns the fluid packet listener, or null when it is not active. */
    public FluidPacketListener fluidPacketListener() {
        return fluidPacketListener;
    }

    public ContainerWindowTransactionListener containerWindowTransactionListener() {
        return containerWindowTransactionListener;
    }

    public void log(LogEntry entry) {
        // Null entries are dropped. Filtering happens outside the monitor and only the enqueue is
        // locked, which keeps the locked section short.
        if (entry == null) return;

        // Read once into a local, because reload can replace the volatile field at the same time.
        Blacklist active = blacklist;
        if (active != null) {
            String typeToken;
            // A type token is extracted from the entry data only for history actions and for block
            // place, break and interaction. Any other action is checked against the blacklist with
            // a null token.
            if (HistoryActions.ALL.contains(entry.action())) {
                typeToken = net.coreprotect.consumer.process.Process.extractTypeToken(entry.data());
            } else {
                typeToken =
                        switch (entry.action()) {
                            case "block_place", "block_break", "block_interaction" ->
                                    net.coreprotect.consumer.process.Process.extractTypeToken(entry.data());
                            default -> null;
                        };
            }
            if (active.isBlacklisted(entry.actor(), typeToken)) {
                return;
            }
            // Command entries also go through the command blacklist, which is given the command
            // text from the entry data.
            if ("command".equals(entry.action()) && active.isCommandBlacklisted(entry.actor(), entry.data())) {
                return;
            }
        }

        // Enqueueing under the monitor means an entry never lands in a queue that shutdown cleanup
        // has already taken and nulled; once shuttingDown is set, entries are dropped.
        synchronized (operationMonitor) {
            if (shuttingDown.get()) {
                return;
            }
            InMemoryLogQueue logQueueRef = queue;
            // Null before enable publishes the queue and after shutdown cleanup; entries are
            // silently discarded in both cases.
            if (logQueueRef != null) {
                logQueueRef.enqueue(entry);
            }
        }
    }

    public void logContainer(ContainerLogEntry entry) {
        // A container entry is skipped if either its item type or its container type is
        // blacklisted for the actor. The shutdown and null-queue rules match log().
        if (entry == null) return;

        Blacklist active = blacklist;
        if (active != null && (active.isBlacklisted(entry.actor(), entry.itemType())
                || active.isBlacklisted(entry.actor(), entry.containerType()))) {
            return;
        }

        synchronized (operationMonitor) {
            if (shuttingDown.get()) {
                return;
            }
            InMemoryContainerLogQueue containerQueueRef = containerQueue;
            if (containerQueueRef != null) {
                containerQueueRef.enqueue(entry);
            }
        }
    }

    public boolean enable() {
        // Returns false without throwing if shutdown cleanup from an earlier disable is still
        // pending or operations are still active, and also if bootstrap or install fails. An Error
        // is logged and rethrown. Order: clear the shutdown flags, bootstrap config and database,
        // publish the queues and start the consumers, then register commands and listeners.
        synchronized (operationMonitor) {
            // prepareForEnable refuses while cleanup is PENDING, DEFERRED or IN_PROGRESS. A new
            // database is therefore never opened while an old shutdown still holds the old one.
            if (!shutdownCleanupState.prepareForEnable(shutdownCleanupBlocked())) {
                logger.severe(
                        "CoreProtect runtime cannot be enabled while shutdown cleanup is pending.");
                return false;
            }
            shutdownPlatformCleanupStarted = false;
            shuttingDown.set(false);
        }
        // Any fence or pause left from an earlier run is cleared, so persistence starts unpaused.
        databaseReopenRequired.set(false);
        Consumer.setPaused(false);

        Bootstrapped boot;
        try {
            boot = bootstrapConfigAndDatabase();
        } catch (Exception | Error e) {
            // Closes the gate again; nothing was installed yet, so there is nothing to disable.
            shuttingDown.set(true);
            logger.severe("Failed to initialize CoreProtect services: " + e.getMessage());
            e.printStackTrace();
            if (e instanceof Error error) {
                throw error;
            }
            return false;
        }

        try {
            database = boot.database;
            InMemoryLogQueue q = new InMemoryLogQueue();
            InMemoryContainerLogQueue containerQ = new InMemoryContainerLogQueue();
            InMemoryRollbackUpdateQueue rollbackQ = new InMemoryRollbackUpdateQueue();
            InspectManager inspector = new InspectManager();
            InspectSessionStore inspectSessions = new InspectSessionStore();

            config = boot.config;
            blacklist = boot.blacklist;
            // Queues are published before the consumers start. Until this point log() has been
            // dropping entries, because the queue fields were still null.
            queue = q;
            containerQueue = containerQ;
            rollbackUpdateQueue = rollbackQ;
            // Both failure handlers are registered before the consumers are started.
            installClickHouseFailureHandler();
            DuckDBRecovery.install(this, logger);
            consumer = startConsumer(boot.database, q, rollbackQ, boot.config);
            containerConsumer = startContainerConsumer(boot.database, containerQ, boot.config);
            inspectManager = inspector;
            inspectSessionStore = inspectSessions;

            if (boot.config.legacyMysqlConflicts()) {
                logger.warning("database-type overrides the conflicting legacy use-mysql setting.");
            }
            if (boot.config.automaticDatabaseFallback()) {
                logger.warning(
                        "DuckDB native support is unavailable on this system; the pristine"
                                + " installation was configured to use SQLite.");
            }
            // Commands and listeners are registered last, once every service they reach through
            // this runtime exists.
            CommandRouter router = createCommandRouter(inspector, inspectSessions);
            HytaleCommandBridge bridge = new HytaleCommandBridge(router);
            registerCommands(bridge);
            registerListeners(inspector, inspectSessions);
            logger.info("Logging enabled: block-place=" + boot.config.blockPlaceEnabled()
                    + ", block-break=" + boot.config.blockBreakEnabled());

            logger.info("CoreProtect v" + CoreProtectHytale.VERSION + " enabled");

            UpdateCheckService.startupCheck(boot.config, logger, CoreProtectHytale.VERSION);
            scheduleLanguageTranslation(boot.config);
            return true;
        } catch (Exception | Error failure) {
            logger.severe("Failed to install CoreProtect services: " + failure.getMessage());
            failure.printStackTrace();
            // Uses the full shutdown path without the success message, so workers, listeners and
            // the database opened before the failure are released.
            disable(MAINTENANCE_SHUTDOWN_WAIT_MILLIS, false);
            if (failure instanceof Error error) {
                throw error;
            }
            return false;
        }
    }

    public void disable() {
        // Standard shutdown: waits up to MAINTENANCE_SHUTDOWN_WAIT_MILLIS and logs the disabled
        // message only after a clean close.
        disable(MAINTENANCE_SHUTDOWN_WAIT_MILLIS, true);
    }

    void disable(long maintenanceWaitMillis) {
        // Same shutdown with a caller-chosen wait.
        disable(maintenanceWaitMillis, true);
    }

    private void disable(long maintenanceWaitMillis, boolean logDisableSuccess) {
        // Sets shuttingDown, asks any maintenance claim to cancel, then waits on operationMonitor
        // until reads, rollbacks, maintenance and detached cleanup are gone or the deadline
        // passes. A negative wait is clamped to zero, so -5 means no waiting. An interrupt during
        // the wait does not end it early: it is recorded, the loop continues, and the interrupt
        // flag is restored at the end.
        boolean interrupted = false;
        long remainingNanos = TimeUnit.MILLISECONDS
                .toNanos(Math.max(0L, maintenanceWaitMillis));
        // An absolute deadline on the monotonic clock, so repeated wakeups cannot stretch the
        // total wait.
        long deadline = System.nanoTime() + remainingNanos;
        synchronized (operationMonitor) {
            shuttingDown.set(true);
        }
        boolean deferResourceCleanup;
        synchronized (operationMonitor) {
            shutdownCleanupState.startShutdown();
            OperationClaim maintenanceOperation = activeMaintenanceOperation;
            if (maintenanceOperation != null) {
                // This interrupts the maintenance worker thread, if one is registered, and makes
                // its next requireContinuing call throw.
                maintenanceOperation.requestCancellation();
            }
            // Recomputed after taking the monitor, because acquiring it may have used part of the
            // budget.
            remainingNanos = Math.min(remainingNanos, deadline - System.nanoTime());
            while (shutdownCleanupBlocked() && remainingNanos > 0L) {
                try {
                    TimeUnit.NANOSECONDS
                            .timedWait(operationMonitor, remainingNanos);
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
                remainingNanos = deadline - System.nanoTime();
            }
            // If operations are still active, the state becomes DEFERRED and the last release path
            // finishes cleanup later. Otherwise cleanup runs here.
            deferResourceCleanup = shutdownCleanupState.deferForOperations(shutdownCleanupBlocked());
        }
        // Listeners are removed even when resource cleanup is deferred, so the platform stops
        // sending events right away.
        cleanupPlatformState();
        if (deferResourceCleanup) {
            logger.warning(
                    "Timed out waiting for active database operations to stop; database and consumer"
                            + " cleanup will finish when they exit.");
        } else {
            completeShutdownResourceCleanup(logDisableSuccess);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void completeShutdownResourceCleanup(boolean logDisableSuccess) {
        // Closes queues, consumers and the database exactly once. The runtime fields are nulled
        // before the workers are asked to stop, so no new work reaches them. If the workers miss
        // their deadline, the rest moves to a background task and the state stays IN_PROGRESS
        // until they exit; otherwise finish() marks it COMPLETE in the finally block.
        boolean deferredWorkerCleanup = false;
        InMemoryLogQueue logQueue;
        InMemoryContainerLogQueue contQueue;
        InMemoryRollbackUpdateQueue rollbackQueue;
        synchronized (operationMonitor) {
            // begin() lets only one caller move from PENDING or DEFERRED to IN_PROGRESS. If a new
            // read or claim appeared, the state drops back to DEFERRED and the last release tries
            // again.
            if (!shutdownCleanupState.begin(shutdownCleanupBlocked())) {
                return;
            }
            logQueue = queue;
            contQueue = containerQueue;
            rollbackQueue = rollbackUpdateQueue;
            queue = null;
            containerQueue = null;
            rollbackUpdateQueue = null;
        }
        try {
            // While fenced, the workers stop with queues preserved and the consumer keeps its
            // database lock.
            boolean preserveShutdownQueues = databaseReopenRequired.get();
            Consumer consumerToStop = consumer;
            consumer = null;
            ContainerConsumer container = containerConsumer;
            containerConsumer = null;
            config = null;
            blacklist = null;
            inspectSessionStore = null;
            CoreProtectDatabase db = database;
            database = null;
            ConsumerStopResult stopped =
                    stopConsumersForShutdown(consumerToStop, container, preserveShutdownQueues, logger);
            if (!stopped.allStopped()) {
                deferredWorkerCleanup = true;
                deferConsumerResourceCleanup(
                        consumerToStop, container, preserveShutdownQueues, db);
                return;
            }
            // Measured after the workers have stopped. It only decides whether the disabled
            // message is logged.
            boolean hasUnflushedData =
                    ((logQueue != null && logQueue.size() > 0)
                            || (contQueue != null && contQueue.size() > 0)
                            || (rollbackQueue != null && rollbackQueue.size() > 0)
                            || (consumerToStop != null && consumerToStop.pending() > 0)
                            || (container != null && container.pending() > 0));
            boolean persistenceHalted =
                    preserveShutdownQueues
                            || Consumer.isClickHousePublicationFailed()
                            || DuckDBRecovery.isPending()
                            || DuckDBRecovery.isHalted();
            boolean databaseClosedCleanly = false;
            try {
                // Ownership is released before the connection is closed.
                releaseDatabaseOwnership(stopped, consumerToStop, preserveShutdownQueues);
                databaseClosedCleanly = closeDatabase(db);
                // Cleared here so a later enable starts without a fence.
                databaseReopenRequired.set(false);
            } finally {
                // Runs even when closing failed, so neither handler keeps a reference to this
                // runtime.
                Consumer.removeClickHouseFailureHandler(this);
                DuckDBRecovery.shutdown(this);
            }
            // The disabled message appears only after a clean close, with nothing left unwritten
            // and persistence not halted.
            if (logDisableSuccess
                    && databaseClosedCleanly
                    && !persistenceHalted
                    && !hasUnflushedData) {
                logger.info("CoreProtect v" + BuildMetadata.pluginVersion() + " disabled");
            }
        } finally {
            // On the deferred route the background task calls finish() instead, once the workers
            // have exited.
            if (!deferredWorkerCleanup) {
                synchronized (operationMonitor) {
                    shutdownCleanupState.finish();
                }
            }
        }
    }

    private void deferConsumerResourceCleanup(
            Consumer consumer,
            ContainerConsumer containerConsumer,
            boolean preserveQueues,
            CoreProtectDatabase database) {
        // Completes shutdown after the workers missed their deadline. It waits for both with no
        // time limit, reports what they left behind, releases the lock unless queues are
        // preserved, closes the database, then marks cleanup COMPLETE. enable() is refused until
        // that finish() runs.
        logger.severe(
                "Timed out waiting for database consumers to stop; database ownership and connection"
                        + " will remain open until both workers exit.");
        CompletableFuture.runAsync(
                () -> {
                    try {
                        if (consumer != null) {
                            consumer.awaitStopped();
                        }
                        if (containerConsumer != null) {
                            containerConsumer.awaitStopped();
                        }
                        if (consumer != null) {
                            consumer.reportPendingAfterStop(preserveQueues);
                        }
                        if (containerConsumer != null) {
                            containerConsumer.reportPendingAfterStop(preserveQueues);
                        }
                        releaseDatabaseOwnership(
                                ConsumerStopResult.stopped(), consumer, preserveQueues);
                        closeDatabase(database);
                        databaseReopenRequired.set(false);
                    } finally {
                        Consumer.removeClickHouseFailureHandler(this);
                        DuckDBRecovery.shutdown(this);
                        synchronized (operationMonitor) {
                            shutdownCleanupState.finish();
                        }
                    }
                });
    }

    private void deferDetachedConsumerCleanup(
            Consumer consumer,
            ContainerConsumer containerConsumer,
            CoreProtectDatabase database,
            boolean releaseOwnership) {
        synchronized (operationMonitor) {
            consumerCleanupPending = true;
        }
        CompletableFuture.runAsync(
                () -> {
                    try {
                        if (consumer != null) {
                            consumer.awaitStopped();
                        }
                        if (containerConsumer != null) {
                            containerConsumer.awaitStopped();
                        }
                        // releaseOwnership is passed negated as preserveQueues, so the database
                        // lock is released only when the caller asked for that.
                        releaseDatabaseOwnership(
                                ConsumerStopResult.stopped(),
                                consumer,
                                !releaseOwnership);
                        // A null database counts as already closed, so callers pass null to leave
                        // a still-used database open.
                        closeDatabase(database);
                    } finally {
                        boolean finishDeferredShutdown;
                        synchronized (operationMonitor) {
                            consumerCleanupPending = false;
                            finishDeferredShutdown = shouldFinishDeferredShutdown();
                            operationMonitor.notifyAll();
                        }
                        if (finishDeferredShutdown) {
                            scheduleDeferredShutdownCleanup();
                        }
                    }
                });
    }

    private boolean shutdownCleanupBlocked() {
        // The caller must hold operationMonitor. True while anything could still use the database
        // or the consumers.
        return activeDatabaseReads > 0
                || activeRollbackOperations > 0
                || maintenanceOperationActive
                || consumerCleanupPending;
    }

    private boolean shouldFinishDeferredShutdown() {
        // True only when shutdown deferred its cleanup and the last blocker has just gone. Every
        // release path checks this after decrementing its counter.
        return shutdownCleanupState.isDeferred()
                && shuttingDown.get()
                && !shutdownCleanupBlocked();
    }

    private void scheduleDeferredShutdownCleanup() {
        // Cleanup runs on a pool thread rather than on the thread that released the last blocker,
        // and never logs the success message.
        CompletableFuture.runAsync(
                () -> runDeferredCleanup(() -> completeShutdownResourceCleanup(false)));
    }

    private boolean closeDatabase(CoreProtectDatabase database) {
        // Null counts as closed. A close failure is logged and returned as false rather than
        // thrown.
        if (database == null) {
            return true;
        }
        try {
            database.close();
            return true;
        } catch (Exception closeFailure) {
            logger.warning("Failed to close database: " + closeFailure.getMessage());
            return false;
        }
    }

    static void releaseDatabaseOwnership(
            ConsumerStopResult stopped, Consumer consumer, boolean preserveQueues) {
        // Throws IllegalStateException unless both workers have stopped, so the lock is never
        // released while either worker may still write. With preserveQueues true the consumer
        // keeps the lock.
        Objects.requireNonNull(stopped, "stopped");
        if (!stopped.allStopped()) {
            throw new IllegalStateException(
                    "Cannot release database ownership before both consumers stop");
        }
        if (consumer != null && !preserveQueues) {
            consumer.releaseDatabaseLockAfterStop();
        }
    }

    private void cleanupPlatformState() {
        // Runs once per enable: the first caller sets the flag under the monitor, and later
        // callers return at once.
        synchronized (operationMonitor) {
            if (shutdownPlatformCleanupStarted) {
                return;
            }
            shutdownPlatformCleanupStarted = true;
        }

        if (entityHistorySystems != null) {
            entityHistorySystems.clear();
        }
        if (itemHistorySystems != null) {
            itemHistorySystems.clear();
        }
        InspectManager inspector = inspectManager;
        // Each field is nulled before its listener is disabled, so the getters return null from
        // then on. A listener whose disable throws is logged, and the remaining listeners are
        // still disabled.
        inspectManager = null;
        if (inspector != null) {
            inspector.clear();
        }

        InspectMousePacketListener packetListener = inspectPacketListener;
        inspectPacketListener = null;
        if (packetListener != null) {
            disableListener("inspect mouse packet listener", packetListener::disable);
        }

        InspectPickupPacketListener pickupPacketListener = inspectPickupPacketListener;
        inspectPickupPacketListener = null;
        if (pickupPacketListener != null) {
            disableListener("inspect pickup packet listener", pickupPacketListener::disable);
        }

        ContainerWindowTransactionListener windowTransactionListener =
                containerWindowTransactionListener;
        containerWindowTransactionListener = null;
        if (windowTransactionListener != null) {
            disableListener("container transaction listener", windowTransactionListener::disable);
        }

        inspectHelper = null;

        FluidPacketListener fluidListener = fluidPacketListener;
        fluidPacketListener = null;
        if (fluidListener != null) {
            disableListener("fluid packet listener", fluidListener::disable);
        }
        CommandPacketListener commandListener = commandPacketListener;
        commandPacketListener = null;
        if (commandListener != null) {
            disableListener("command packet listener", commandListener::disable);
        }
    }

    public void reloadAsync(PlatformSender sender) {
        // Reload started by a command. A throttle claim for the sender is taken first; the request
        // is refused if a purge is running, persistence is paused without a fence, another reload
        // is running, or no maintenance claim is available. reloadInternal then runs on a pool
        // thread, and its result is sent on the plugin task thread. The throttle claim is closed
        // exactly once: by finally on early exits, or by the completion callback.
        Objects.requireNonNull(sender, "sender");
        CommandThrottle.Claim lookupClaim =
                CommandThrottle.tryAcquire(sender.identity(), CommandThrottle.LOOKUP_MILLIS);
        if (lookupClaim == null) {
            sender.sendMessage(Messages.prefixed(Phrase.DATABASE_BUSY));
            return;
        }
        boolean deferred = false;
        try {
            OperationClaim operationClaim;
            // Checks and claims use the same lock as reloadAfterDatabaseFailureAsync, so the two
            // reload entry points cannot interleave.
            synchronized (this) {
                // A pause with a fence is allowed, because a reload is what reopens the database;
                // a pause without a fence is refused.
                if (PurgeSubcommand.isRunning()
                        || reloadBlockedByDatabaseState(
                                Consumer.isPaused(), databaseReopenRequired.get())) {
                    sender.sendMessage(Messages.prefixed(Phrase.DATABASE_BUSY));
                    return;
                }
                if (!reloadInProgress.compareAndSet(false, true)) {
                    sender.sendMessage(Messages.prefixed(Phrase.RELOAD_IN_PROGRESS));
                    return;
                }
                // Fails while reads or rollbacks are open, so a reload never swaps the database
                // under them. The flag is reset so a later attempt can run.
                operationClaim = tryBeginMaintenanceOperation();
                if (operationClaim == null) {
                    reloadInProgress.set(false);
                    sender.sendMessage(Messages.prefixed(Phrase.DATABASE_BUSY));
                    return;
                }
            }
            CompletableFuture<ReloadResult> reloadFuture;
            try {
                sender.sendMessage(Messages.prefixed(Phrase.RELOAD_STARTED));
                reloadFuture =
                        CompletableFuture.supplyAsync(
                                () -> {
                                    try {
                                        // execute closes the claim when the work ends, so the
                                        // claim is already released when whenComplete runs.
                                        return operationClaim.execute(
                                                () -> reloadInternal(operationClaim, false));
                                    } catch (Exception failure) {
                                        return ReloadResult.failure(failure);
                                    }
                                });
            } catch (RuntimeException | Error exception) {
                // Scheduling itself failed and no callback will run, so both the reload flag and
                // the claim are released here.
                reloadInProgress.set(false);
                operationClaim.close();
                if (exception instanceof Error error) {
                    throw error;
                }
                sender.sendMessage(Messages.reloadFailed(exception.getMessage()));
                return;
            }
            reloadFuture.whenComplete(
                    (result, throwable) -> {
                        try {
                            reloadInProgress.set(false);
                            // A reload cancelled by shutdown reports nothing, because disable()
                            // has taken over.
                            if (operationClaim.isCancellationRequested() || shuttingDown.get()) {
                                return;
                            }
                            ReloadResult completed =
                                    (throwable == null) ? result : ReloadResult.failure(throwable);
                            plugin.runTask(
                                    () -> {
                                        if (shuttingDown.get()) {
                                            return;
                                        }
                                        if (completed.success) {
                                            sender.sendMessage(
                                                    Messages.prefixed(Phrase.RELOAD_SUCCESS));
                                            for (String note : completed.notes) {
                                                sender.sendMessage(Messages.prefixed(note));
                                            }
                                        } else {
                                            sender.sendMessage(
                                                    Messages.reloadFailed(completed.errorMessage));
                                        }
                                    });
                        } finally {
                            lookupClaim.close();
                        }
                    });
            // From here on the completion callback owns lookupClaim.
            deferred = true;
        } finally {
            if (!deferred) {
                lookupClaim.close();
            }
        }
    }

    /** Pauses persistence until an explicit reload has reopened the database. */
    public void requireDatabaseReopen() {
        // Fences through fenceDatabase: the generation goes up, persistence pauses and pending
        // rollback updates fail. Only a reload that reopens the database clears the fence.
        fenceDatabase(new IllegalStateException("DuckDB transaction outcome is ambiguous"));
        logger.severe(
                "DuckDB transaction state could not be confirmed; persistence remains paused until"
                        + " /co reload reopens the database.");
    }

    /** Pauses persistence while DuckDB recovery transfers the active database fence to a reload. */
    public void requireDatabaseReopenForRecovery(Throwable failure) {
        // The given failure is used to fail pending rollback update futures.
        fenceDatabase(Objects.requireNonNull(failure, "failure"));
    }

    public boolean isEnabledForDatabaseRecovery() {
        // True only with shutdown not set and config loaded, which is when recovery has a runtime
        // to reload.
        return !shuttingDown.get() && config != null;
    }

    public boolean hasPendingPersistenceWork() {
        // A lock-free snapshot of each volatile field. The answer may already be stale when the
        // caller acts on it.
        InMemoryLogQueue logQ = queue;
        InMemoryContainerLogQueue containerQ = containerQueue;
        InMemoryRollbackUpdateQueue rollbackQ = rollbackUpdateQueue;
        Consumer logConsumer = consumer;
        ContainerConsumer contConsumer = containerConsumer;
        return (logQ != null && logQ.size() > 0)
                || (containerQ != null && containerQ.size() > 0)
                || (rollbackQ != null && rollbackQ.size() > 0)
                || (logConsumer != null && logConsumer.hasPendingWork())
                || (contConsumer != null && contConsumer.hasPendingWork());
    }

    /** Reloads the runtime to reopen the database after a persistence failure. */
    public CompletableFuture<RecoveryReloadResult> reloadAfterDatabaseFailureAsync() {
        // Reload with no sender, used by recovery. If refused it returns an already completed
        // FAILED or BUSY future and does no work. Otherwise it completes with SUCCESS, or
        // exceptionally with the reload failure wrapped in CompletionException. The reload flag is
        // cleared in the task's finally block.
        OperationClaim operationClaim;
        synchronized (this) {
            if (!isEnabledForDatabaseRecovery()) {
                return CompletableFuture.completedFuture(RecoveryReloadResult.FAILED);
            }
            if (!reloadInProgress.compareAndSet(false, true)) {
                return CompletableFuture.completedFuture(RecoveryReloadResult.BUSY);
            }
            operationClaim = tryBeginMaintenanceOperation();
            if (operationClaim == null) {
                reloadInProgress.set(false);
                return CompletableFuture.completedFuture(RecoveryReloadResult.BUSY);
            }
        }
        try {
            return CompletableFuture.supplyAsync(
                    () -> {
                        try {
                            ReloadResult result =
                                    operationClaim.execute(
                                            () -> reloadInternal(operationClaim, true));
                            if (!result.success) {
                                // result.failure is never null on a failed result, because both
                                // failure factories create a throwable.
                                throw new CompletionException(result.failure);
                            }
                            return RecoveryReloadResult.SUCCESS;
                        } catch (CompletionException completion) {
                            // Rethrown unchanged so the failure is not wrapped twice.
                            throw completion;
                        } catch (Exception exception) {
                            throw new CompletionException(exception);
                        } finally {
                            reloadInProgress.set(false);
                        }
                    });
        } catch (RuntimeException exception) {
            // The task was never scheduled, so the flag and the claim are released here.
            reloadInProgress.set(false);
            operationClaim.close();
            return CompletableFuture.failedFuture(exception);
        }
    }

    private void fenceDatabase(Throwable failure) {
        // The generation is bumped under the monitor, so any reload already running sees a
        // mismatch in canReleaseDatabaseFence. Pending rollback update futures fail with the given
        // cause, which tells their callers the markers may not have been written.
        synchronized (operationMonitor) {
            databaseFenceGeneration++;
            databaseReopenRequired.set(true);
            Consumer.setPaused(true);
            InMemoryRollbackUpdateQueue rollbackQueue = rollbackUpdateQueue;
            if (rollbackQueue != null) {
                rollbackQueue.completeAllExceptionally(failure);
            }
        }
    }

    void installClickHouseFailureHandler() {
        // The handler is registered with this runtime as its key and removed on shutdown. A
        // publication failure fails every pending rollback update future with that cause; this is
        // done under the monitor so the queue reference stays stable.
        Consumer.installClickHouseFailureHandler(
                this,
                failure -> {
                    synchronized (operationMonitor) {
                        InMemoryRollbackUpdateQueue rollbackQueue = rollbackUpdateQueue;
                        if (rollbackQueue != null) {
                            rollbackQueue.completeAllExceptionally(failure);
                        }
                    }
                });
    }

    static ConsumerStopResult stopConsumersForShutdown(
            Consumer consumer,
            ContainerConsumer containerConsumer,
            boolean preserveQueues,
            Logger logger) {
        Objects.requireNonNull(logger, "logger");
        long deadline = System.currentTimeMillis() + CONSUMER_SHUTDOWN_WAIT_MILLIS;
        if (consumer != null) {
            consumer.requestStop(preserveQueues, deadline);
        }
        if (containerConsumer != null) {
            containerConsumer.requestStop(preserveQueues, deadline);
        }
        boolean consumerStopped = consumer == null || consumer.awaitStopped(deadline);
        boolean containerStopped =
                containerConsumer == null || containerConsumer.awaitStopped(deadline);
        if (consumerStopped && containerStopped) {
            if (consumer != null) {
                consumer.reportPendingAfterStop(preserveQueues);
            }
            if (containerConsumer != null) {
                containerConsumer.reportPendingAfterStop(preserveQueues);
            }
        }
        return new ConsumerStopResult(consumerStopped, containerStopped, deadline);
    }

    static boolean reloadBlockedByDatabaseState(boolean paused, boolean reopenRequired) {
        // Blocks a reload only when persistence is paused with no fence. (true, false) returns
        // true; (true, true) and (false, either) return false.
        return paused && !reopenRequired;
    }

    static boolean useForcedDuckDBBootstrap(boolean sameTarget, DatabaseType databaseType) {
        // The forced DuckDB bootstrap applies only when the reopen targets the same DuckDB file
        // and prefix; other types use the normal bootstrap.
        return sameTarget && databaseType.isDuckDB();
    }

    public OperationClaim tryBeginRollbackOperation() {
        // Rollbacks may overlap each other and reads, but not maintenance, detached cleanup,
        // shutdown or paused persistence. Returns null when refused; the caller must close the
        // returned claim.
        synchronized (operationMonitor) {
            if (shuttingDown.get()
                    || maintenanceOperationActive
                    || consumerCleanupPending
                    || Consumer.isPaused()) {
                return null;
            }
            activeRollbackOperations++;
            return new OperationClaim(OperationKind.ROLLBACK);
        }
    }

    public OperationClaim tryBeginMaintenanceOperation() {
        // Only one maintenance claim can exist, and only while no rollbacks or reads are open.
        // Until it closes, unclaimed reads and new rollbacks are refused.
        synchronized (operationMonitor) {
            if (shuttingDown.get()
                    || maintenanceOperationActive
                    || consumerCleanupPending
                    || activeRollbackOperations > 0
                    || activeDatabaseReads > 0) {
                return null;
            }
            OperationClaim operationClaim = new OperationClaim(OperationKind.MAINTENANCE);
            maintenanceOperationActive = true;
            activeMaintenanceOperation = operationClaim;
            return operationClaim;
        }
    }

    private ReloadResult reloadInternal(OperationClaim operationClaim, boolean automaticRecovery) {
        // Reload body, run on the maintenance worker, with three routes. When fenced, it stops the
        // old workers, closes the old database and bootstraps again. When the target and
        // connection settings are unchanged, it reuses the open database and reloads only
        // language, blacklist and patches. Otherwise it bootstraps a new database. New workers are
        // built on the shared queues and started only after the old ones stop, then published
        // under the monitor. A shutdown surfaces at any requireContinuing check as a
        // CancellationException, which the catch unwinds.
        operationClaim.requireContinuing();
        boolean forceDatabaseReopen;
        long expectedFenceGeneration;
        // Fence flag and generation are read together so that a fence raised during the reload can
        // be detected at release time.
        synchronized (operationMonitor) {
            forceDatabaseReopen = databaseReopenRequired.get();
            expectedFenceGeneration = databaseFenceGeneration;
        }
        Consumer.MaintenanceLease maintenance = null;
        CoreProtectConfig previousConfig = config;
        CoreProtectDatabase previousDatabase = database;
        Consumer previousConsumer = consumer;
        ContainerConsumer previousContainerConsumer = containerConsumer;
        InMemoryLogQueue sharedQueue = queue;
        InMemoryContainerLogQueue sharedContainerQueue = containerQueue;
        InMemoryRollbackUpdateQueue sharedRollbackQueue = rollbackUpdateQueue;
        CoreProtectDatabase replacementDatabase = null;
        Consumer nextConsumer = null;
        ContainerConsumer nextContainerConsumer = null;
        boolean previousConsumersDetached = false;
        boolean previousDatabaseClosed = false;
        boolean replacementInstalled = false;
        boolean replacementConsumersStillRunning = false;
        try {
            // Without a fence both old workers must exist; with a fence they may already be null
            // after an earlier failed reopen.
            if (previousConfig == null
                    || previousDatabase == null
                    || sharedQueue == null
                    || sharedContainerQueue == null
                    || sharedRollbackQueue == null
                    || (!forceDatabaseReopen
                    && (previousConsumer == null || previousContainerConsumer == null))) {
                return ReloadResult.failure("CoreProtect runtime is not fully initialized.");
            }
            // Held for the whole reload and closed in finally. Failure paths call keepPaused on it
            // before that close.
            maintenance = Consumer.acquireMaintenance(CONSUMER_SHUTDOWN_WAIT_MILLIS);
            operationClaim.requireContinuing();

            Bootstrapped boot;
            try {
                CoreProtectConfig candidateConfig =
                        ConfigService.loadOrCreate(plugin.getDataFolder());
                operationClaim.requireContinuing();
                boolean sameTarget = sameDatabaseTarget(previousConfig, candidateConfig);
                if (forceDatabaseReopen) {
                    operationClaim.requireContinuing();
                    // The old workers stop with queues preserved, so their queued entries remain
                    // for the new workers.
                    ConsumerStopResult stopped =
                            stopConsumersForShutdown(
                                    previousConsumer, previousContainerConsumer, true, logger);
                    if (!stopped.allStopped()) {
                        maintenance.keepPaused();
                        throw new IllegalStateException(
                                "Timed out waiting for database consumers to stop");
                    }
                    // The fields are cleared before the close so nothing hands out the stopped
                    // workers. previousDatabaseClosed keeps the later close from running a second
                    // time.
                    previousConsumersDetached = true;
                    consumer = null;
                    containerConsumer = null;
                    DuckDBSpatialIndex.reset();
                    previousDatabase.close();
                    previousDatabaseClosed = true;
                    operationClaim.requireContinuing();
                    boot =
                            bootstrapConfigAndDatabase(
                                    candidateConfig,
                                    useForcedDuckDBBootstrap(
                                            sameTarget, candidateConfig.databaseType()));
                } else if (sameTarget) {
                    if (!sameDatabaseConnectionSettings(previousConfig, candidateConfig)) {
                        // Same target with changed credentials, WAL, DuckDB resources, pool size
                        // or lock setting fails the reload and asks for a restart.
                        throw new IllegalStateException(
                                candidateConfig.databaseType().displayName()
                                        + " connection settings cannot be changed by reload;"
                                        + " restart CoreProtect to apply them");
                    }
                    LanguageService.loadLocal(
                            plugin.getDataFolder(), candidateConfig.language(), logger);
                    Blacklist candidateBlacklist = Blacklist.load(plugin.getDataFolder(), logger);
                    PatchService.PatchResult patchResult =
                            PatchService.apply(
                                    previousDatabase,
                                    candidateConfig.tablePrefixEffective(),
                                    CoreProtectHytale.VERSION,
                                    logger);
                    if (!patchResult.success()) {
                        throw new IllegalStateException(patchResult.errorMessage());
                    }
                    // Reuses the open database, so replacementDatabase stays null and the old
                    // database is never closed on this route.
                    boot = new Bootstrapped(candidateConfig, candidateBlacklist, previousDatabase);
                } else {
                    boot = bootstrapConfigAndDatabase(candidateConfig);
                }
            } catch (Exception e) {
                throw e;
            }
            // Only a database opened by this reload is tracked, so that a failure can close it.
            if (boot.database != previousDatabase) {
                replacementDatabase = boot.database;
            }

            if (forceDatabaseReopen) {
                // A SELECT 1 round trip checks that the reopened connection works before workers
                // are built on it.
                validateDatabaseHealth(boot.database);
            }
            operationClaim.requireContinuing();

            // Built but not started. Starting waits until the old workers stop, so two workers
            // never drain the same queue at once.
            nextConsumer =
                    new Consumer(
                            logger,
                            boot.database,
                            sharedQueue,
                            sharedRollbackQueue,
                            boot.config.tablePrefixEffective(),
                            CONSUMER_MAX_BATCH_SIZE,
                            CONSUMER_FLUSH_INTERVAL_MILLIS,
                            boot.config);
            nextContainerConsumer =
                    new ContainerConsumer(
                            logger,
                            boot.database,
                            sharedContainerQueue,
                            boot.config.tablePrefixEffective(),
                            CONSUMER_MAX_BATCH_SIZE,
                            CONSUMER_FLUSH_INTERVAL_MILLIS,
                            boot.config);
            operationClaim.requireContinuing();

            LanguageService.loadLocal(plugin.getDataFolder(), boot.config.language(), logger);
            UpdateCheckService.configure(boot.config, logger, CoreProtectHytale.VERSION);
            UpdateCheckService.refreshIfStale();
            scheduleLanguageTranslation(boot.config);
            operationClaim.requireContinuing();

            // On the non-forced routes the old workers keep running until this point, so logging
            // continues while config and patches load.
            if (!previousConsumersDetached) {
                ConsumerStopResult stopped =
                        stopConsumersForShutdown(
                                previousConsumer, previousContainerConsumer, true, logger);
                if (!stopped.allStopped()) {
                    maintenance.keepPaused();
                    throw new IllegalStateException(
                            "Timed out waiting for database consumers to stop");
                }
                previousConsumersDetached = true;
            }
            operationClaim.requireContinuing();
            nextConsumer.start();
            nextContainerConsumer.start();
            synchronized (operationMonitor) {
                // If cancellation throws here, replacementInstalled stays false and the catch
                // stops the new workers that were just started.
                operationClaim.requireContinuing();
                config = boot.config;
                blacklist = boot.blacklist;
                database = boot.database;
                consumer = nextConsumer;
                containerConsumer = nextContainerConsumer;
                replacementInstalled = true;
            }
            // Without a fence there is nothing to release, so the result counts as released.
            boolean recoveryFenceReleased = true;
            if (forceDatabaseReopen) {
                Consumer.MaintenanceLease recoveryMaintenance = maintenance;
                // The fence is released only if it is still the one this reload recorded. If the
                // generation was 3 at the start and is still 3, the fence clears and the lease
                // resumes. If a new failure raised it to 4 mid-reload, the callback returns false
                // and persistence stays paused.
                recoveryFenceReleased =
                        DuckDBRecovery.releaseRuntimeFence(
                                !automaticRecovery,
                                beforeUnpause -> {
                                    synchronized (operationMonitor) {
                                        if (!canReleaseDatabaseFence(
                                                databaseReopenRequired.get(),
                                                expectedFenceGeneration,
                                                databaseFenceGeneration)) {
                                            return false;
                                        }
                                        // Runs under the monitor, before the fence flag is
                                        // cleared.
                                        beforeUnpause.run();
                                        databaseReopenRequired.set(false);
                                        recoveryMaintenance.resumeOnClose();
                                        recoveryMaintenance.close();
                                        return true;
                                    }
                                });
            }
            maintenance.close();
            // On the reuse route the database is the same object, and on the forced route it was
            // already closed, so this runs only on the new-target route.
            if (!previousDatabaseClosed
                    && previousDatabase != null
                    && previousDatabase != boot.database) {
                try {
                    previousDatabase.close();
                } catch (Exception closeFailure) {
                    logger.warning(
                            "Failed to close old database during reload: "
                                    + closeFailure.getMessage());
                }
            }

            // The new services are installed, but a newer fence still pauses persistence, so the
            // reload is reported as a failure.
            if (!recoveryFenceReleased) {
                return ReloadResult.failure(
                        "A newer database failure occurred during reload; persistence remains paused.");
            }
            return ReloadResult.success(configNotes(previousConfig, boot.config));
        } catch (Exception e) {
            // Captured first; a cancellation caused by shutdown suppresses the failure log below.
            boolean cancelledForShutdown = operationClaim.isCancellationRequested();
            if (forceDatabaseReopen && maintenance != null) {
                maintenance.keepPaused();
            }
            // When Consumer.pauseForClickHousePublicationFailure returns true, the lease is kept
            // paused as well.
            if (Consumer.pauseForClickHousePublicationFailure(logger, "reload", e)
                    && maintenance != null) {
                maintenance.keepPaused();
            }
            // Only needed once the old workers were stopped and nothing new was published. In
            // every other case either the old workers still run or the new ones are installed.
            if (previousConsumersDetached && !replacementInstalled) {
                // Also stops new workers that were already started; a null worker counts as
                // stopped.
                ConsumerStopResult stopped =
                        stopConsumersForShutdown(
                                nextConsumer, nextContainerConsumer, true, logger);
                if (!stopped.allStopped()) {
                    // New workers that missed the deadline are still running, so persistence is
                    // fenced and they move to background cleanup, which also closes
                    // replacementDatabase. Clearing the local keeps the close below from running
                    // on it.
                    replacementConsumersStillRunning = true;
                    if (maintenance != null) {
                        maintenance.keepPaused();
                    }
                    fenceDatabase(e);
                    deferDetachedConsumerCleanup(
                            nextConsumer,
                            nextContainerConsumer,
                            replacementDatabase,
                            !forceDatabaseReopen);
                    replacementDatabase = null;
                }
                // After a forced reopen the old database is closed, so the old workers cannot be
                // restored.
                if (forceDatabaseReopen) {
                    consumer = null;
                    containerConsumer = null;
                    if (!cancelledForShutdown && !automaticRecovery) {
                        logger.severe(
                                "Forced database reopen failed; persistence remains paused. Correct"
                                        + " the database problem and run /co reload again.");
                    }
                } else if (!replacementConsumersStillRunning) {
                    try {
                        // Otherwise the old database is still open, so the previous workers are
                        // rebuilt on it with the old config and the shared queues.
                        Consumer restoredConsumer =
                                new Consumer(
                                        logger,
                                        previousDatabase,
                                        sharedQueue,
                                        sharedRollbackQueue,
                                        previousConfig.tablePrefixEffective(),
                                        CONSUMER_MAX_BATCH_SIZE,
                                        CONSUMER_FLUSH_INTERVAL_MILLIS,
                                        previousConfig);
                        ContainerConsumer restoredContainerConsumer =
                                new ContainerConsumer(
                                        logger,
                                        previousDatabase,
                                        sharedContainerQueue,
                                        previousConfig.tablePrefixEffective(),
                                        CONSUMER_MAX_BATCH_SIZE,
                                        CONSUMER_FLUSH_INTERVAL_MILLIS,
                                        previousConfig);
                        restoredConsumer.start();
                        // If the second start fails, both restored workers are stopped. If they
                        // miss the deadline, they are fenced and cleaned up in the background with
                        // a null database, so the old database stays open.
                        try {
                            restoredContainerConsumer.start();
                        } catch (Exception restoreFailure) {
                            ConsumerStopResult restoredStopped =
                                    stopConsumersForShutdown(
                                            restoredConsumer,
                                            restoredContainerConsumer,
                                            true,
                                            logger);
                            if (!restoredStopped.allStopped()) {
                                fenceDatabase(restoreFailure);
                                deferDetachedConsumerCleanup(
                                        restoredConsumer,
                                        restoredContainerConsumer,
                                        null,
                                        false);
                                restoreFailure.addSuppressed(
                                        new IllegalStateException(
                                                "Timed out waiting for replacement consumers to stop"));
                            }
                            throw restoreFailure;
                        }
                        // Published under the monitor, so leases and claims see a consistent pair.
                        synchronized (operationMonitor) {
                            consumer = restoredConsumer;
                            containerConsumer = restoredContainerConsumer;
                        }
                    } catch (Exception restoreFailure) {
                        e.addSuppressed(restoreFailure);
                        // With no workers left, persistence stays paused until a restart.
                        consumer = null;
                        containerConsumer = null;
                        if (maintenance != null) {
                            maintenance.keepPaused();
                        }
                        logger.severe(
                                "Reload could not restore the previous consumers; persistence remains paused."
                                        + " Restart CoreProtect before accepting more changes.");
                    }
                } else {
                    consumer = null;
                    containerConsumer = null;
                    logger.severe(
                            "Reload workers did not stop before the shared deadline; persistence remains"
                                + " paused until their deferred cleanup finishes.");
                }
            }
            // Closes a database opened by this reload that was never installed and was not handed
            // to deferred cleanup. A close error is attached to the reload failure.
            if (!replacementInstalled && replacementDatabase != null) {
                try {
                    replacementDatabase.close();
                } catch (Exception closeFailure) {
                    e.addSuppressed(closeFailure);
                }
            }
            if (!cancelledForShutdown && !automaticRecovery) {
                logger.severe("Reload failed: " + e.getMessage());
                e.printStackTrace();
            }
            return ReloadResult.failure(e);
        } finally {
            // The lease is closed on every route, whether the reload succeeded or failed.
            if (maintenance != null) {
                maintenance.close();
            }
        }
    }

    private Bootstrapped bootstrapConfigAndDatabase() throws Exception {
        // Enable-time bootstrap that reads config from the plugin data folder.
        CoreProtectConfig cfg = ConfigService.loadOrCreate(plugin.getDataFolder());
        return bootstrapConfigAndDatabase(cfg);
    }

    private Bootstrapped bootstrapConfigAndDatabase(CoreProtectConfig cfg) throws Exception {
        // Normal, non-forced bootstrap.
        return bootstrapConfigAndDatabase(cfg, false);
    }

    private Bootstrapped bootstrapConfigAndDatabase(
            CoreProtectConfig cfg, boolean forceDuckDBReopen) throws Exception {
        // Loads language and blacklist, opens the database, then applies schema patches. If
        // patching fails, the newly opened database is closed and the failure rethrown with any
        // close error suppressed, so callers never receive a half-ready database.
        LanguageService.loadLocal(plugin.getDataFolder(), cfg.language(), logger);
        Blacklist blacklist = Blacklist.load(plugin.getDataFolder(), logger);
        CoreProtectDatabase db =
                forceDuckDBReopen
                        ? DatabaseBootstrap.bootstrapForcedDuckDBReopen(cfg)
                        : DatabaseBootstrap.bootstrap(cfg);
        try {
            PatchService.PatchResult result =
                    PatchService.apply(db, cfg.tablePrefixEffective(), CoreProtectHytale.VERSION, logger);
            if (!result.success()) {
                throw new IllegalStateException(result.errorMessage());
            }
            return new Bootstrapped(cfg, blacklist, db);
        } catch (Exception | Error exception) {
            try {
                db.close();
            } catch (Exception closeFailure) {
                exception.addSuppressed(closeFailure);
            }
            throw exception;
        }
    }

    private static void validateDatabaseHealth(CoreProtectDatabase database) {
        // Throws unless the query returns exactly 1. Exceptions from the handle go up to reload's
        // catch.
        Integer result =
                database
                        .jdbi()
                        .withHandle(
                                handle ->
                                        handle.createQuery("SELECT 1")
                                                .mapTo(Integer.class)
                                                .one());
        if (result == null || result != 1) {
            throw new IllegalStateException("Database reopen health check failed");
        }
    }

    static boolean canReleaseDatabaseFence(
            boolean reopenRequired, long expectedGeneration, long currentGeneration) {
        // True only while fenced and with no newer fence: (true, 5, 5) is true, (true, 5, 6) is
        // false, and (false, 5, 5) is false.
        return reopenRequired && expectedGeneration == currentGeneration;
    }

    private static boolean sameDatabaseTarget(CoreProtectConfig previous, CoreProtectConfig next) {
        // Same type and prefix are required first. SQLite and DuckDB then compare their file,
        // MySQL compares host, port and database, and any other type is compared as ClickHouse. A
        // null config is never the same target.
        if (previous == null
                || next == null
                || previous.databaseType() != next.databaseType()
                || !previous.tablePrefixEffective().equals(next.tablePrefixEffective())) {
            return false;
        }
        if (next.databaseType().isSqlite()) {
            return previous.databaseFile().equals(next.databaseFile());
        }
        if (next.databaseType().isDuckDB()) {
            return previous.duckdbFile().equals(next.duckdbFile());
        }
        if (next.databaseType().isMysql()) {
            return previous.mysqlHost().equals(next.mysqlHost())
                    && previous.mysqlPort() == next.mysqlPort()
                    && previous.mysqlDatabase().equals(next.mysqlDatabase());
        }
        return previous.clickhouseHost().equals(next.clickhouseHost())
                && previous.clickhousePort() == next.clickhousePort()
                && previous.clickhouseDatabase().equals(next.clickhouseDatabase());
    }

    private static boolean sameDatabaseConnectionSettings(
            CoreProtectConfig previous, CoreProtectConfig next) {
        // Called only after sameDatabaseTarget returned true, so both configs have the same type.
        // These are the settings that need a restart to change.
        if (next.databaseType().isSqlite()) {
            return previous.disableWal() == next.disableWal();
        }
        if (next.databaseType().isDuckDB()) {
            return previous.duckdbMemoryLimit().equals(next.duckdbMemoryLimit())
                    && previous.duckdbThreads() == next.duckdbThreads()
                    && previous.duckdbMaxTempDirectorySize()
                            .equals(next.duckdbMaxTempDirectorySize());
        }
        if (next.databaseType().isMysql()) {
            return previous.mysqlUsername().equals(next.mysqlUsername())
                    && previous.mysqlPassword().equals(next.mysqlPassword())
                    && previous.mysqlUseSsl() == next.mysqlUseSsl()
                    && previous.maximumPoolSize() == next.maximumPoolSize()
                    && previous.databaseLockEnabled() == next.databaseLockEnabled();
        }
        return sameClickHouseSettings(previous, next);
    }

    private static boolean sameClickHouseSettings(
            CoreProtectConfig previous, CoreProtectConfig next) {
        // Returns false for any type that is not ClickHouse, so an unrecognised type is never
        // treated as unchanged.
        return next.databaseType().isClickHouse()
                && previous.clickhouseHost().equals(next.clickhouseHost())
                && previous.clickhousePort() == next.clickhousePort()
                && previous.clickhouseDatabase().equals(next.clickhouseDatabase())
                && previous.clickhouseUsername().equals(next.clickhouseUsername())
                && previous.clickhousePassword().equals(next.clickhousePassword())
                && previous.clickhouseTls() == next.clickhouseTls()
                && previous.maximumPoolSize() == next.maximumPoolSize()
                && previous.databaseLockEnabled() == next.databaseLockEnabled()
                && previous.tablePrefixEffective().equals(next.tablePrefixEffective());
    }

    private Consumer startConsumer(
            CoreProtectDatabase database,
            InMemoryLogQueue queue,
            InMemoryRollbackUpdateQueue rollbackQueue,
            CoreProtectConfig config) {
        // If start throws, handoff is called on the new consumer and the start failure is rethrown
        // with any handoff error suppressed.
        Consumer newConsumer =
                new Consumer(
                        logger,
                        database,
                        queue,
                        rollbackQueue,
                        config.tablePrefixEffective(),
                        CONSUMER_MAX_BATCH_SIZE,
                        CONSUMER_FLUSH_INTERVAL_MILLIS,
                        config);
        try {
            newConsumer.start();
            return newConsumer;
        } catch (RuntimeException | Error failure) {
            try {
                newConsumer.handoff();
            } catch (Exception closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    private ContainerConsumer startContainerConsumer(
            CoreProtectDatabase database, InMemoryContainerLogQueue queue, CoreProtectConfig config) {
        // Same start-or-handoff pattern as startConsumer, for the container worker.
        ContainerConsumer newContainerConsumer =
                new ContainerConsumer(
                        logger,
                        database,
                        queue,
                        config.tablePrefixEffective(),
                        CONSUMER_MAX_BATCH_SIZE,
                        CONSUMER_FLUSH_INTERVAL_MILLIS,
                        config);
        try {
            newContainerConsumer.start();
            return newContainerConsumer;
        } catch (RuntimeException | Error failure) {
            try {
                newContainerConsumer.handoff();
            } catch (Exception closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    private void disableListener(String description, Runnable disableAction) {
        // Logs and swallows an Exception so one failing listener does not stop the others; an
        // Error still propagates.
        try {
            disableAction.run();
        } catch (Exception exception) {
            logger.warning("Failed to disable " + description + ": " + exception.getMessage());
        }
    }

    public CompletableFuture<Void> queueRollbackUpdates(
            OperationClaim operationClaim,
            String tableSuffix,
            List<Long> rowIds,
            int expected,
            int next) {
        // Requires an open rollback claim and the "log" or "container" table family. A null or
        // empty id list completes at once with nothing queued. The table name is the effective
        // prefix, with null treated as empty, plus the suffix: prefix "co_" and "log" give
        // "co_log".
        if (operationClaim == null || !operationClaim.isActiveRollbackClaim()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException(
                            "Rollback update rejected without an active rollback operation claim"));
        }
        if (!"log".equals(tableSuffix) && !"container".equals(tableSuffix)) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Unsupported rollback table family: " + tableSuffix));
        }
        if (rowIds == null || rowIds.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        synchronized (operationMonitor) {
            CoreProtectConfig activeConfig = config;
            InMemoryRollbackUpdateQueue rollbackQueueRef = rollbackUpdateQueue;
            boolean fenced = databaseReopenRequired.get();
            if (rollbackQueueRef == null || activeConfig == null) {
                return CompletableFuture.failedFuture(
                        new IllegalStateException("CoreProtect rollback update queue is unavailable"));
            }
            String tableName =
                    Objects.requireNonNullElse(activeConfig.tablePrefixEffective(), "") + tableSuffix;
            // When fenced or paused, the entries are still queued but their futures fail at once;
            // a fence takes precedence over a pause.
            Throwable callerFailure = fenced
                    ? new IllegalStateException("DuckDB recovery was requested before rollback markers were queued")
                    : Consumer.isPaused()
                            ? new IllegalStateException(
                                    "CoreProtect database persistence was paused before rollback markers were flushed")
                            : null;
            return enqueueRollbackUpdates(rollbackQueueRef, tableName, rowIds, expected, next, callerFailure);
        }
    }

    static CompletableFuture<Void> enqueueRollbackUpdates(
            InMemoryRollbackUpdateQueue queue,
            String tableName,
            List<Long> rowIds,
            int expected,
            int next,
            Throwable callerFailure) {
        // Each chunk is copied, so later changes to the caller's list do not reach the queue. The
        // returned future completes when every chunk future completes, and fails if any of them
        // fails. A callerFailure fails every chunk future right after enqueueing.
        Objects.requireNonNull(queue, "queue");
        Objects.requireNonNull(tableName, "tableName");
        Objects.requireNonNull(rowIds, "rowIds");

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        int size = rowIds.size();
        for (int i = 0; i < size; i += ROLLBACK_UPDATE_CHUNK_SIZE) {
            int end = Math.min(size, i + ROLLBACK_UPDATE_CHUNK_SIZE);
            List<Long> chunk = List.copyOf(rowIds.subList(i, end));
            RollbackUpdateEntry entry = new RollbackUpdateEntry(tableName, chunk, expected, next);
            queue.enqueue(entry);
            futures.add(entry.completion());
        }
        if (callerFailure != null) {
            for (CompletableFuture<Void> future : futures) {
                future.completeExceptionally(callerFailure);
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    private CommandRouter createCommandRouter(InspectManager inspector, InspectSessionStore inspectSessions) {
        // Shared rollback/restore orchestration with Hytale-specific executors.
        HytaleRollbackRestoreExecutor rollbackExecutor =
                new HytaleRollbackRestoreExecutor(plugin);
        // The same executor object is passed for both the rollback and the restore argument.
        return CoreProtectCommandBootstrap.createRouter(
                inspector,
                rollbackExecutor,
                rollbackExecutor,
                new HytaleLookupExecutor(plugin, inspectSessions));
    }

    private void registerCommands(HytaleCommandBridge bridge) {
        // All three command names share one bridge and therefore one router.
        HytaleCommandWrapper coCommand = new HytaleCommandWrapper("co", bridge);
        HytaleCommandWrapper coreCommand = new HytaleCommandWrapper("core", bridge);
        HytaleCommandWrapper coreprotectCommand = new HytaleCommandWrapper("coreprotect", bridge);
        plugin.getCommandRegistry().registerCommand(coCommand);
        plugin.getCommandRegistry().registerCommand(coreCommand);
        plugin.getCommandRegistry().registerCommand(coreprotectCommand);
    }

    private void registerListeners(InspectManager inspector, InspectSessionStore inspectSessions) {
        // One InspectEcsHelper is shared by every inspect system and packet listener. Entity
        // history systems are created before item history systems, which take them as a
        // dependency.
        InspectEcsHelper helper = new InspectEcsHelper(plugin, inspector, inspectSessions);
        this.inspectHelper = helper;

        // ECS Systems: block break/place/use and item pickup via EntityStoreRegistry.
        plugin.getEntityStoreRegistry().registerSystem(new LogBreakBlockEventSystem(plugin));
        plugin.getEntityStoreRegistry().registerSystem(new LogPlaceBlockEventSystem(plugin));
        plugin.getEntityStoreRegistry().registerSystem(new LogUseBlockEventSystem(plugin));
        plugin.getEntityStoreRegistry().registerSystem(new LogPickupItemEventSystem(plugin));
        entityHistorySystems = new EntityHistorySystems(plugin);
        entityHistorySystems.register();
        itemHistorySystems = new ItemHistorySystems(plugin, entityHistorySystems);
        itemHistorySystems.register();
        plugin.getEntityStoreRegistry().registerSystem(new InspectBreakBlockEventSystem(helper));
        plugin.getEntityStoreRegistry().registerSystem(new InspectDamageBlockEventSystem(helper));
        plugin.getEntityStoreRegistry().registerSystem(new InspectPlaceBlockEventSystem(helper));
        plugin.getEntityStoreRegistry().registerSystem(new InspectUseBlockEventSystem(helper));

        // EventRegistry: player interaction logging.
        LogPlayerInteractListener interactionListener = new LogPlayerInteractListener(plugin);
        interactionListener.register(plugin.getEventRegistry());

        // EventRegistry: player chat logging.
        ChatLoggingListener chatLoggingListener = new ChatLoggingListener(plugin);
        chatLoggingListener.register(plugin.getEventRegistry());

        // Inspect mode listeners.
        InspectListener inspectListener = new InspectListener(helper);
        inspectListener.register(plugin.getEventRegistry());

        InspectMousePacketListener packetListener = new InspectMousePacketListener(helper);
        this.inspectPacketListener = packetListener;
        packetListener.enable();

        InspectPickupPacketListener pickupPacketListener = new InspectPickupPacketListener(helper);
        this.inspectPickupPacketListener = pickupPacketListener;
        pickupPacketListener.enable();

        ContainerWindowTransactionListener windowTransactionListener =
                new ContainerWindowTransactionListener(plugin);
        this.containerWindowTransactionListener = windowTransactionListener;
        windowTransactionListener.enable();

        // Fluid packet listener.
        FluidPacketListener fluidListener = new FluidPacketListener(plugin);
        this.fluidPacketListener = fluidListener;
        fluidListener.enable();

        // ChunkStore change observer for fluid-state transitions, when supported.
        if (FluidSectionChangeSystem.canObserveChanges()) {
            plugin.getChunkStoreRegistry().registerSystem(new FluidSectionChangeSystem(plugin));
        } else {
            logger.warning(
                            "Authoritative fluid logging unavailable; fluid state"
                                    + " changes will not be logged.");
        }

        // Command packet listener: captures slash commands.
        CommandPacketListener commandListener = new CommandPacketListener(plugin);
        this.commandPacketListener = commandListener;
        commandListener.enable();
    }

    private void scheduleLanguageTranslation(CoreProtectConfig config) {
        // Runs off the calling thread; a null config does nothing.
        if (config == null) return;
        CompletableFuture.runAsync(
                () -> LanguageService.translateIfNeeded(plugin.getDataFolder(), config.language(), logger));
    }

    private static List<String> configNotes(CoreProtectConfig previous, CoreProtectConfig next) {
        // Builds the notes sent after a successful reload; a null previous config gives none. File
        // notes show file names only. The WAL note compares disableWal whatever the database type,
        // and describes it as WAL when disabled is false and DELETE otherwise.
        if (previous == null) return List.of();
        List<String> notes = new ArrayList<>();

        if (previous.databaseType() != next.databaseType()) {
            notes.add("Database type changed ("
                    + previous.databaseType().displayName()
                    + " \u2192 "
                    + next.databaseType().displayName()
                    + ").");
        }
        if ((previous.databaseType().isSqlite() || next.databaseType().isSqlite())
                && !previous.databaseFile().equals(next.databaseFile())) {
            notes.add("SQLite file changed ("
                    + previous.databaseFile().getFileName()
                    + " \u2192 "
                    + next.databaseFile().getFileName()
                    + ").");
        }
        if ((previous.databaseType().isDuckDB() || next.databaseType().isDuckDB())
                && !previous.duckdbFile().equals(next.duckdbFile())) {
            notes.add("DuckDB file changed ("
                    + previous.duckdbFile().getFileName()
                    + " \u2192 "
                    + next.duckdbFile().getFileName()
                    + ").");
        }
        if (previous.databaseType().isDuckDB()
                && next.databaseType().isDuckDB()
                && (!previous.duckdbMemoryLimit().equals(next.duckdbMemoryLimit())
                || previous.duckdbThreads() != next.duckdbThreads()
                || !previous.duckdbMaxTempDirectorySize().equals(next.duckdbMaxTempDirectorySize()))) {
            notes.add("DuckDB resource settings changed.");
        }
        if (previous.databaseType().isClickHouse()
                && next.databaseType().isClickHouse()
                && (!previous.clickhouseHost().equals(next.clickhouseHost())
                || previous.clickhousePort() != next.clickhousePort()
                || !previous.clickhouseDatabase().equals(next.clickhouseDatabase())
                || previous.clickhouseTls() != next.clickhouseTls())) {
            notes.add("ClickHouse endpoint settings changed.");
        }
        if (!Objects.equals(previous.tablePrefixEffective(), next.tablePrefixEffective())) {
            notes.add("Table prefix changed ("
                    + previous.tablePrefixEffective()
                    + " \u2192 "
                    + next.tablePrefixEffective()
                    + ").");
        }
        if (previous.disableWal() != next.disableWal()) {
            notes.add("SQLite WAL mode changed ("
                    + (!previous.disableWal() ? "WAL" : "DELETE")
                    + " \u2192 "
                    + (!next.disableWal() ? "WAL" : "DELETE")
                    + ").");
        }

        return notes;
    }

    /** Owns one rollback or maintenance operation claim. */
    public final class OperationClaim implements AutoCloseable {
        /**
         * The kind decides what the claim blocks; only maintenance claims carry a cancellation
         * object. close() takes effect once: it decrements the matching counter, wakes disable()'s
         * waiters, and may start deferred cleanup.
         */
        private final OperationKind kind;
        private final AtomicBoolean active = new AtomicBoolean(true);
        private final MaintenanceCancellation cancellation;

        private OperationClaim(OperationKind kind) {
            this.kind = kind;
            this.cancellation =
                    (kind == OperationKind.MAINTENANCE) ? new MaintenanceCancellation() : null;
        }

        private boolean isActiveRollbackClaim() {
            return kind == OperationKind.ROLLBACK && active.get();
        }

        public boolean isCancellationRequested() {
            return cancellation != null && cancellation.isRequested();
        }

        public void requireContinuing() {
            // Rollback claims never throw here. Maintenance claims throw CancellationException
            // once cancellation was requested or shutdown began.
            if (cancellation != null
                    && (cancellation.isRequested() || shuttingDown.get())) {
                throw new CancellationException("Database maintenance cancelled by shutdown");
            }
        }

        public DatabaseReadLease tryAcquireDatabaseRead() {
            // Reads made through this claim are allowed during its own maintenance, which
            // unclaimed reads are not.
            return CoreProtectRuntime.this.tryAcquireDatabaseRead(this);
        }

        public <T> T execute(Callable<T> operation) throws Exception {
            // Runs on the calling thread and registers it, so a cancellation request can interrupt
            // it. The claim is closed afterward whether the work succeeds, fails or is cancelled.
            if (kind != OperationKind.MAINTENANCE) {
                throw new IllegalStateException("Only maintenance claims can execute maintenance work");
            }
            try {
                return Objects.requireNonNull(cancellation)
                        .execute(
                                () -> {
                                    requireContinuing();
                                    return operation.call();
                                });
            } finally {
                close();
            }
        }

        private void requestCancellation() {
            if (cancellation != null) {
                cancellation.request();
            }
        }

        @Override
        public void close() {
            // compareAndSet makes only the first close take effect.
            if (!active.compareAndSet(true, false)) {
                return;
            }
            boolean finishDeferredShutdown = false;
            synchronized (operationMonitor) {
                if (kind == OperationKind.ROLLBACK) {
                    activeRollbackOperations--;
                } else {
                    maintenanceOperationActive = false;
                    if (activeMaintenanceOperation == this) {
                        activeMaintenanceOperation = null;
                    }
                }
                // Decided under the monitor, but scheduled outside it.
                finishDeferredShutdown = shouldFinishDeferredShutdown();
                operationMonitor.notifyAll();
            }
            if (finishDeferredShutdown) {
                scheduleDeferredShutdownCleanup();
            }
        }
    }

    /** Keeps one database generation alive while a query borrows its connection. */
    public final class DatabaseReadLease implements AutoCloseable {
        /**
         * Holds the database and config pair captured at acquire time. Query through these rather
         * than the runtime fields, which a reload may have replaced.
         */
        private final CoreProtectDatabase database;
        private final CoreProtectConfig config;
        private final AtomicBoolean active = new AtomicBoolean(true);

        private DatabaseReadLease(CoreProtectDatabase database, CoreProtectConfig config) {
            this.database = database;
            this.config = config;
        }

        public CoreProtectDatabase database() {
            return database;
        }

        public CoreProtectConfig config() {
            return config;
        }

        @Override
        public void close() {
            // Only the first close decrements the read count, so closing twice cannot drive the
            // count below its true value.
            if (!active.compareAndSet(true, false)) {
                return;
            }
            boolean finishDeferredShutdown;
            synchronized (operationMonitor) {
                activeDatabaseReads--;
                finishDeferredShutdown = shouldFinishDeferredShutdown();
                operationMonitor.notifyAll();
            }
            if (finishDeferredShutdown) {
                scheduleDeferredShutdownCleanup();
            }
        }
    }

    static void runDeferredCleanup(Runnable cleanup) {
        // Clears the interrupt flag while cleanup runs, so blocking waits inside it are not cut
        // short by a leftover interrupt, and restores the flag afterward.
        boolean interrupted = Thread.interrupted();
        try {
            cleanup.run();
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static final class MaintenanceCancellation {
        /**
         * Records the thread running one maintenance operation so request() can interrupt it. Once
         * requested is set, it never clears.
         */
        private volatile boolean requested;
        private Thread worker;

        boolean isRequested() {
            return requested;
        }

        synchronized void request() {
            // Locked together with worker registration in execute, so a worker cannot start
            // without seeing the request or being interrupted by it.
            requested = true;
            if (worker != null) {
                worker.interrupt();
            }
        }

        <T> T execute(Callable<T> operation) throws Exception {
            // Allows one worker at a time and refuses to start once cancellation is requested. The
            // worker is cleared in finally, so a late request() interrupts no thread.
            Objects.requireNonNull(operation, "operation");
            Thread currentThread = Thread.currentThread();
            synchronized (this) {
                if (worker != null) {
                    throw new IllegalStateException("Database maintenance is already running");
                }
                if (requested) {
                    throw new CancellationException("Database maintenance cancelled by shutdown");
                }
                worker = currentThread;
            }
            try {
                return operation.call();
            } finally {
                synchronized (this) {
                    worker = null;
                }
            }
        }
    }

    static final class ShutdownCleanupState {
        /**
         * State path: READY, then PENDING at shutdown, DEFERRED while operations remain,
         * IN_PROGRESS while one caller cleans, and COMPLETE when done. Enable is allowed only from
         * READY or COMPLETE, with nothing active.
         */
        private enum CleanupState {
            READY,
            PENDING,
            DEFERRED,
            IN_PROGRESS,
            COMPLETE
        }

        private CleanupState state = CleanupState.READY;

        synchronized boolean prepareForEnable(boolean operationsActive) {
            if (operationsActive
                    || state == CleanupState.PENDING
                    || state == CleanupState.DEFERRED
                    || state == CleanupState.IN_PROGRESS) {
                return false;
            }
            state = CleanupState.READY;
            return true;
        }

        synchronized void startShutdown() {
            if (state == CleanupState.READY) {
                state = CleanupState.PENDING;
            }
        }

        synchronized boolean deferForOperations(boolean operationsActive) {
            // IN_PROGRESS and COMPLETE are left untouched, so a later disable cannot pull a
            // running or finished cleanup back.
            if (state == CleanupState.IN_PROGRESS || state == CleanupState.COMPLETE) {
                return false;
            }
            if (operationsActive) {
                state = CleanupState.DEFERRED;
                return true;
            }
            if (state == CleanupState.READY) {
                state = CleanupState.PENDING;
            }
            return false;
        }

        synchronized boolean begin(boolean operationsActive) {
            // Only one caller can pass, because passing moves the state to IN_PROGRESS, which
            // later callers refuse.
            if (operationsActive) {
                state = CleanupState.DEFERRED;
                return false;
            }
            if (state != CleanupState.PENDING && state != CleanupState.DEFERRED) {
                return false;
            }
            state = CleanupState.IN_PROGRESS;
            return true;
        }

        synchronized boolean isDeferred() {
            return state == CleanupState.DEFERRED;
        }

        synchronized boolean isComplete() {
            return state == CleanupState.COMPLETE;
        }

        synchronized void finish() {
            state = CleanupState.COMPLETE;
        }
    }

    public enum RecoveryReloadResult {
        /**
         * Outcome of reloadAfterDatabaseFailureAsync. BUSY means another reload is running or no
         * maintenance claim was available; FAILED means the runtime was not enabled.
         */
        SUCCESS,
        FAILED,
        BUSY
    }

    record ConsumerStopResult(
            boolean consumerStopped, boolean containerStopped, long deadlineMillis) {
        private static ConsumerStopResult stopped() {
            return new ConsumerStopResult(true, true, 0L);
        }

        boolean allStopped() {
            return consumerStopped && containerStopped;
        }
    }

    private enum OperationKind {
        ROLLBACK,
        MAINTENANCE
    }

    private static final class Bootstrapped {
        /**
         * Result of bootstrap; all three parts are required to be non-null.
         */
        private final CoreProtectConfig config;
        private final Blacklist blacklist;
        private final CoreProtectDatabase database;

        private Bootstrapped(CoreProtectConfig config, Blacklist blacklist, CoreProtectDatabase database) {
            this.config = Objects.requireNonNull(config, "config");
            this.blacklist = Objects.requireNonNull(blacklist, "blacklist");
            this.database = Objects.requireNonNull(database, "database");
        }
    }

    private static final class ReloadResult {
        /**
         * Failed results always carry a throwable, and a null message or cause becomes "Unknown
         * error."; notes is never null.
         */
        private final boolean success;
        private final String errorMessage;
        private final List<String> notes;
        private final Throwable failure;

        private ReloadResult(boolean success, String errorMessage, List<String> notes, Throwable failure) {
            this.success = success;
            this.errorMessage = errorMessage;
            this.notes = Objects.requireNonNullElse(notes, List.of());
            this.failure = failure;
        }

        static ReloadResult success(List<String> notes) {
            return new ReloadResult(true, null, notes, null);
        }

        static ReloadResult failure(String errorMessage) {
            String message = Objects.requireNonNullElse(errorMessage, "Unknown error.");
            return new ReloadResult(false, message, List.of(), new IllegalStateException(message));
        }

        static ReloadResult failure(Throwable failure) {
            Throwable resolved = (failure != null) ? failure : new IllegalStateException("Unknown error.");
            return new ReloadResult(
                    false,
                    Objects.requireNonNullElse(resolved.getMessage(), "Unknown error."),
                    List.of(),
                    resolved);
        }
    }
}
