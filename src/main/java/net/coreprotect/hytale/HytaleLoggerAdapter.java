/*
 * Lets code written for java.util.logging write into a HytaleLogger. Each record passed to log is
 * forwarded, with its message and cause, to the HytaleLogger method for the matching level.
 */
package net.coreprotect.hytale;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class HytaleLoggerAdapter extends Logger {
    private final HytaleLogger logger;

    public HytaleLoggerAdapter(HytaleLogger logger) {
        // Passes null as the resource bundle name, so no localized bundle is attached to this
        // Logger.
        super(logger.getName(), null);
        this.logger = logger;
    }

    @Override
    public void log(LogRecord record) {
        Level level = record.getLevel();
        // The raw message is forwarded as is, and any record parameters are not substituted into
        // it.
        String message = record.getMessage();
        Throwable thrown = record.getThrown();
        if (level == Level.SEVERE) {
            logger.atSevere().withCause(thrown).log(message);
            return;
        }
        if (level == Level.WARNING) {
            logger.atWarning().withCause(thrown).log(message);
            return;
        }
        if (level == Level.INFO) {
            logger.atInfo().withCause(thrown).log(message);
            return;
        }
        // Levels are compared by identity. FINER, FINEST, ALL, OFF and any custom Level instance
        // all fall through to finer.
        if (level == Level.CONFIG || level == Level.FINE) {
            logger.atFine().withCause(thrown).log(message);
            return;
        }
        logger.atFiner().withCause(thrown).log(message);
    }
}
