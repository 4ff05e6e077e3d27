/*
 * Brings a database schema up to the running plug-in version. A database with no recorded version
 * was just created by the bootstrap with the current schema, so only the plug-in version is
 * recorded. Otherwise every script in patch/script whose version is above the latest recorded one
 * and not above the plug-in version runs in version order, and each success is recorded, so a
 * later failure resumes where it stopped. Calling it again with nothing pending writes nothing.
 */
package net.coreprotect.patch;

import java.util.List;
import java.util.logging.Logger;

import org.jdbi.v3.core.Handle;

import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.DuckDBRecovery;
import net.coreprotect.patch.script.__1_2_0;
import net.coreprotect.patch.script.__1_3_0;
import net.coreprotect.patch.script.__2_0_0;
import net.coreprotect.patch.script.__2_6_0;
import net.coreprotect.patch.script.__3_2_0;

public final class PatchService {

    @FunctionalInterface
    private interface Script {
        boolean patch(Handle handle, String tablePrefix, DatabaseType databaseType);
    }

    private record Step(String version, Script script) {
    }

    private static final List<Step> STEPS = List.of(
            new Step("1.2.0", __1_2_0::patch),
            new Step("1.3.0", __1_3_0::patch),
            new Step("2.0.0", __2_0_0::patch),
            new Step("2.6.0", __2_6_0::patch),
            new Step("3.2.0", __3_2_0::patch));

    public record PatchResult(boolean success, String errorMessage) {
    }

    private PatchService() {
    }

    public static PatchResult apply(CoreProtectDatabase database, String tablePrefix, String pluginVersion, Logger logger) {
        try {
            String stored = Patch.getLatestVersion(database, tablePrefix);
            if (stored.isEmpty()) {
                database.insertVersion(System.currentTimeMillis() / 1000L, pluginVersion);
                return new PatchResult(true, null);
            }
            if (Patch.compareVersions(stored, pluginVersion) > 0) {
                logger.warning("The database was written by CoreProtect v" + stored + ", newer than v" + pluginVersion + ".");
                return new PatchResult(true, null);
            }
            String recorded = stored;
            for (Step step : STEPS) {
                if (Patch.compareVersions(step.version(), stored) <= 0
                        || Patch.compareVersions(step.version(), pluginVersion) > 0) {
                    continue;
                }
                // Each script gets its own handle, released before the version is recorded, since
                // the embedded databases pool a single connection.
                if (!database.jdbi().withHandle(handle -> step.script().patch(handle, tablePrefix, database.type()))) {
                    return new PatchResult(false, "Failed to apply CoreProtect database patch " + step.version());
                }
                database.insertVersion(System.currentTimeMillis() / 1000L, step.version());
                recorded = step.version();
                logger.info("Applied CoreProtect database patch " + step.version());
            }
            if (Patch.compareVersions(recorded, pluginVersion) != 0) {
                database.insertVersion(System.currentTimeMillis() / 1000L, pluginVersion);
            }
            return new PatchResult(true, null);
        } catch (RuntimeException e) {
            DuckDBRecovery.request(e);
            return new PatchResult(false, "Failed to patch the CoreProtect database: " + e.getMessage());
        }
    }
}
