/*
 * Suppresses repeated interaction log entries: a call with the same user, world, coordinates and
 * action within 250 ms of the previous such call is rejected. Timestamps live in a shared static
 * map. Old entries are swept from it at most once every five seconds, and by only one caller at a
 * time.
 */
package net.coreprotect.hytale.listener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class InteractionLogDedup {
    private static final long WINDOW_MILLIS = 250L;
    private static final long CLEANUP_INTERVAL_MILLIS = 5000L;
    private static final ConcurrentHashMap<String, Long> RECENT = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_CLEANUP_AT = new AtomicLong(0L);
    private static final AtomicBoolean CLEANUP_RUNNING = new AtomicBoolean(false);

    private InteractionLogDedup() {
    }

    static boolean shouldLog(String user, String world, int x, int y, int z, String action) {
        // Calls with a null user, world or action skip dedup entirely and always log.
        if (user == null || world == null || action == null) {
            return true;
        }
        // The key is the fields joined with pipes, so a call counts as a repeat only when every
        // field matches.
        String key = user + "|" + world + "|" + x + "|" + y + "|" + z + "|" + action;
        long now = System.currentTimeMillis();
        maybeCleanup(now);
        // put stores the new time even when the call is rejected, so the window slides. For
        // example, calls at 0, 200 and 400 ms log only the first, because each gap is 200 ms,
        // which is not over 250.
        Long last = RECENT.put(key, now);
        return last == null || now - last > WINDOW_MILLIS;
    }

    private static void maybeCleanup(long now) {
        long last = LAST_CLEANUP_AT.get();
        if (now - last < CLEANUP_INTERVAL_MILLIS) {
            return;
        }
        // The compare-and-set lets one thread sweep while concurrent callers return at once.
        if (!CLEANUP_RUNNING.compareAndSet(false, true)) {
            return;
        }
        try {
            long cutoff = now - WINDOW_MILLIS;
            for (Map.Entry<String, Long> entry : RECENT.entrySet()) {
                Long timestamp = entry.getValue();
                if (timestamp == null || timestamp < cutoff) {
                    // The two-argument remove drops an entry only if its time is unchanged, so a
                    // key refreshed during the sweep survives.
                    RECENT.remove(entry.getKey(), timestamp);
                }
            }
        } finally {
            // This runs in finally, so the next sweep waits a full interval even if this one
            // throws. The starting value of zero makes the first call sweep.
            LAST_CLEANUP_AT.set(now);
            CLEANUP_RUNNING.set(false);
        }
    }
}
