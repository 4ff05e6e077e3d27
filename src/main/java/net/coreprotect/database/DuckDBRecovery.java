/*
 * Reopens a DuckDB database after a fatal error invalidated it, without losing queued entries.
 * request marks recovery as pending when a failure (anywhere in its causes or suppressed
 * exceptions) is such a DuckDB error and the installed runtime runs on DuckDB. The consumers then
 * call recoverIfRequested on their next pass: it fences the database through the runtime and
 * starts a forced reopen by reload, without waiting for it, since the reload stops those same
 * consumer threads. A busy runtime is tried again a second later; a failed reopen is retried
 * after 5, 15 and 60 seconds, and after that recovery halts until /co reload. The reload clears
 * the pending state through releaseRuntimeFence, unless a newer failure came in meanwhile.
 */
package net.coreprotect.database;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Logger;

import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.services.CoreProtectRuntime;

public final class DuckDBRecovery {
    private static final long[] RETRY_DELAYS_MILLIS = {5_000L, 15_000L, 60_000L};
    private static final long BUSY_BACKOFF_MILLIS = 1_000L;

    private static final AtomicReference<CoreProtectRuntime> OWNER = new AtomicReference<>();
    private static final AtomicBoolean PENDING = new AtomicBoolean();
    private static final AtomicBoolean HALTED = new AtomicBoolean();
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();
    private static final AtomicLong REQUESTS = new AtomicLong();
    private static final AtomicLong ATTEMPTED_REQUESTS = new AtomicLong();
    private static final AtomicLong NOT_BEFORE = new AtomicLong();
    private static final AtomicInteger FAILED_ATTEMPTS = new AtomicInteger();
    private static volatile Throwable failure;
    private static volatile Logger logger = Logger.getLogger("CoreProtect");

    private DuckDBRecovery() {
    }

    public static void install(CoreProtectRuntime runtime, Logger runtimeLogger) {
        clear();
        logger = runtimeLogger;
        OWNER.set(runtime);
    }

    public static void shutdown(CoreProtectRuntime runtime) {
        if (OWNER.compareAndSet(runtime, null)) {
            clear();
        }
    }

    /** Returns true when the failure is handled here, so the caller should not count or report it. */
    public static boolean request(Throwable error) {
        CoreProtectRuntime runtime = OWNER.get();
        CoreProtectConfig config = runtime == null ? null : runtime.config();
        if (error == null || config == null || !config.databaseType().isDuckDB() || !isFatal(error)) {
            return false;
        }
        if (HALTED.get()) {
            return true;
        }
        if (!runtime.isEnabledForDatabaseRecovery()) {
            return false;
        }
        failure = error;
        REQUESTS.incrementAndGet();
        if (PENDING.compareAndSet(false, true)) {
            logger.warning("DuckDB reported a fatal error; the database will be reopened automatically: " + error.getMessage());
        }
        return true;
    }

    public static boolean isPending() {
        return PENDING.get();
    }

    public static boolean isHalted() {
        return HALTED.get();
    }

    public static boolean hasPendingWork() {
        CoreProtectRuntime runtime = OWNER.get();
        return IN_FLIGHT.get() || (runtime != null && runtime.hasPendingPersistenceWork());
    }

    public static void markHealthy() {
        FAILED_ATTEMPTS.set(0);
    }

    public static void recoverIfRequested() {
        CoreProtectRuntime runtime = OWNER.get();
        if (runtime == null || !PENDING.get() || System.currentTimeMillis() < NOT_BEFORE.get()
                || !IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }
        ATTEMPTED_REQUESTS.set(REQUESTS.get());
        try {
            runtime.requireDatabaseReopenForRecovery(failure == null ? new IllegalStateException("DuckDB failure") : failure);
            runtime.reloadAfterDatabaseFailureAsync().whenComplete((result, error) -> completed(runtime, result, error));
        } catch (RuntimeException e) {
            completed(runtime, null, e);
        }
    }

    public static boolean releaseRuntimeFence(boolean explicitReload, Predicate<Runnable> release) {
        return release.test(() -> {
            if (explicitReload || REQUESTS.get() == ATTEMPTED_REQUESTS.get()) {
                PENDING.set(false);
                failure = null;
                FAILED_ATTEMPTS.set(0);
                NOT_BEFORE.set(0L);
            }
            if (explicitReload) {
                HALTED.set(false);
            }
        });
    }

    private static void completed(CoreProtectRuntime runtime, CoreProtectRuntime.RecoveryReloadResult result, Throwable error) {
        if (OWNER.get() != runtime) {
            return;
        }
        IN_FLIGHT.set(false);
        if (error == null && result == CoreProtectRuntime.RecoveryReloadResult.SUCCESS) {
            logger.info("DuckDB database reopened; persistence resumed.");
        } else if (error == null && result == CoreProtectRuntime.RecoveryReloadResult.BUSY) {
            NOT_BEFORE.set(System.currentTimeMillis() + BUSY_BACKOFF_MILLIS);
        } else if (error != null) {
            int attempt = FAILED_ATTEMPTS.incrementAndGet();
            if (attempt > RETRY_DELAYS_MILLIS.length) {
                HALTED.set(true);
                PENDING.set(false);
                logger.severe("Automatic DuckDB recovery failed; persistence stays paused until /co reload: " + error.getMessage());
                return;
            }
            // A failed forced reopen leaves the runtime without consumers, so the retry is
            // scheduled here instead of waiting for a consumer pass.
            CompletableFuture.delayedExecutor(RETRY_DELAYS_MILLIS[attempt - 1], TimeUnit.MILLISECONDS)
                    .execute(DuckDBRecovery::recoverIfRequested);
        }
    }

    private static boolean isFatal(Throwable error) {
        Deque<Throwable> pending = new ArrayDeque<>();
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        pending.add(error);
        while (!pending.isEmpty()) {
            Throwable current = pending.removeFirst();
            if (!visited.add(current)) {
                continue;
            }
            String message = current.getMessage();
            if (message != null && (message.contains("FATAL Error") || message.contains("INTERNAL Error")
                    || message.contains("database has been invalidated"))) {
                return true;
            }
            if (current.getCause() != null) {
                pending.addLast(current.getCause());
            }
            Collections.addAll(pending, current.getSuppressed());
        }
        return false;
    }

    private static void clear() {
        PENDING.set(false);
        HALTED.set(false);
        IN_FLIGHT.set(false);
        FAILED_ATTEMPTS.set(0);
        NOT_BEFORE.set(0L);
        failure = null;
    }
}
