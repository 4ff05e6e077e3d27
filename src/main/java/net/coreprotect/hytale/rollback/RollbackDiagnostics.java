/*
 * Logs one warning for a failed rollback, tagged with the user, the operation mode and the
 * location. One instance belongs to one operation. Its atomic flag means that when several threads
 * report, exactly one call logs and later failures are dropped.
 */
package net.coreprotect.hytale.rollback;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.coreprotect.rollback.RollbackMode;
import net.coreprotect.rollback.model.BlockPosKey;

final class RollbackDiagnostics {

    private final Logger logger;
    private final String actor;
    private final RollbackMode mode;
    /**
     * Flips once from false to true. compareAndSet gives a single winner even when reports arrive
     * from several threads.
     */
    private final AtomicBoolean reported = new AtomicBoolean();

    RollbackDiagnostics(Logger logger, String actor, RollbackMode mode) {
        this.logger = logger;
        this.actor = actor;
        this.mode = mode;
    }

    void report(String reason, String world, BlockPosKey position, Throwable failure) {
        // Only the first failure of an operation is logged.
        if (!reported.compareAndSet(false, true)) {
            return;
        }
        // A null position leaves just the world name. Otherwise x, y and z are appended with
        // spaces, e.g. world "overworld" at (1, 64, -3) gives "overworld 1 64 -3".
        String location = world
                + (position == null ? "" : " " + position.x() + " " + position.y() + " " + position.z());
        // The mode name is lowercased with Locale.ROOT so the text does not vary with the server
        // locale. The failure is passed to the logger so its stack trace is kept.
        logger.log(Level.WARNING, reason + " (user: " + actor + ", operation: "
                + mode.name().toLowerCase(Locale.ROOT) + ", location: " + location + ").", failure);
    }
}
