/*
 * Keeps one cooldown claim per identity string, so a command is refused while its previous run is
 * still open or finished too recently. tryAcquire and Claim.close share the static map and lock on
 * it. Callers must close every claim they receive, or that identity stays blocked.
 */
package net.coreprotect.command;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/** Shared cooldown claims for command processing. */
public final class CommandThrottle {

    /** Prevents double-processing lookup commands. */
    public static final long LOOKUP_MILLIS = 100L;

    /** Main-command debounce before lookup preprocessing. */
    public static final long LOOKUP_COMMAND_MILLIS = 50L;

    /**
     * Entries are replaced but never removed, so the map holds one entry per distinct identity.
     */
    private static final Map<String, Claim> LOOKUP = new HashMap<>();

    private CommandThrottle() {}

    /** Attempts to claim the cooldown slot; close the result when the command finishes. */
    public static Claim tryAcquire(String identity, long cooldownMillis) {
        Objects.requireNonNull(identity, "identity");
        synchronized (LOOKUP) {
            Claim previous = LOOKUP.get(identity);
            // Refuses while the prior claim is open or closed less than cooldownMillis ago; for
            // example, a claim closed 40 ms ago under a 50 ms cooldown yields null.
            if (previous != null && (previous.active
                    || System.nanoTime() - previous.completedAt
                            < TimeUnit.MILLISECONDS.toNanos(cooldownMillis))) {
                return null;
            }
            Claim claim = new Claim();
            LOOKUP.put(identity, claim);
            return claim;
        }
    }

    public static final class Claim implements AutoCloseable {
        private boolean active = true;
        private long completedAt;

        private Claim() {}

        @Override
        public void close() {
            synchronized (LOOKUP) {
                if (active) {
                    active = false;
                    completedAt = System.nanoTime();
                }
            }
        }
    }
}
