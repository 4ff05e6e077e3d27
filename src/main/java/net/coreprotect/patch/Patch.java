/*
 * Reads the schema versions recorded in the version table: the first one (the version the
 * database was created with, shown by /co status) and the latest one (where patching continues).
 * Versions compare by their dot-separated numbers; a "-suffix" is ignored and missing parts count
 * as 0.
 */
package net.coreprotect.patch;

import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DuckDBRecovery;

public final class Patch {

    private Patch() {
    }

    /** The first recorded version, or "" when none is recorded or the table cannot be read. */
    public static String getFirstVersion(CoreProtectDatabase database, String tablePrefix) {
        try {
            return recordedVersion(database, tablePrefix, "ASC");
        } catch (RuntimeException e) {
            DuckDBRecovery.request(e);
            return "";
        }
    }

    /** The latest recorded version, or "" when none is recorded. */
    static String getLatestVersion(CoreProtectDatabase database, String tablePrefix) {
        return recordedVersion(database, tablePrefix, "DESC");
    }

    static int compareVersions(String first, String second) {
        String[] a = numericPart(first);
        String[] b = numericPart(second);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long left = i < a.length ? parse(a[i]) : 0L;
            long right = i < b.length ? parse(b[i]) : 0L;
            if (left != right) {
                return Long.compare(left, right);
            }
        }
        return 0;
    }

    private static String recordedVersion(CoreProtectDatabase database, String tablePrefix, String order) {
        return database.jdbi().withHandle(handle -> handle
                .createQuery("SELECT version FROM " + tablePrefix + "version ORDER BY rowid " + order + " LIMIT 1")
                .mapTo(String.class).findOne().orElse(""));
    }

    private static String[] numericPart(String version) {
        String value = version == null ? "" : version.trim();
        int dash = value.indexOf('-');
        return (dash >= 0 ? value.substring(0, dash) : value).split("\\.");
    }

    private static long parse(String part) {
        try {
            return part.isEmpty() ? 0L : Long.parseLong(part);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
