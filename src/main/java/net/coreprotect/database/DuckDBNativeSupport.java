/*
 * Tells whether DuckDB's native library can load on this system, and opens DuckDB databases so
 * that a failure to load it surfaces as a clear SQLException instead of a linkage error. The
 * probe loads the driver's native class once and remembers the outcome.
 */
package net.coreprotect.database;

import java.sql.SQLException;
import java.util.function.Supplier;

public final class DuckDBNativeSupport {
    private static final String NATIVE_CLASS = "org.duckdb.DuckDBNative";

    private static volatile Boolean available;

    private DuckDBNativeSupport() {
    }

    public static boolean isAvailable() {
        Boolean known = available;
        if (known == null) {
            try {
                Class.forName(NATIVE_CLASS, true, DuckDBNativeSupport.class.getClassLoader());
                known = true;
            } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
                known = false;
            }
            available = known;
        }
        return known;
    }

    public static <T> T openDatabase(Supplier<T> opener) throws SQLException {
        if (!isAvailable()) {
            throw unavailable(null);
        }
        try {
            return opener.get();
        } catch (RuntimeException | LinkageError e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof LinkageError) {
                    throw unavailable(e);
                }
            }
            throw e;
        }
    }

    private static SQLException unavailable(Throwable cause) {
        return new SQLException("DuckDB native support is unavailable on this system (" + System.getProperty("os.name")
                + "/" + System.getProperty("os.arch") + "); set database-type to sqlite", cause);
    }
}
