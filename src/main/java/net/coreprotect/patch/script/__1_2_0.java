/*
 * Runs the config step for this version: it takes the keys ConfigService reports as in use,
 * removes six retired keys from that set, and passes what remains to ConfigCleanup.cleanup for
 * config.yml in the plugin's data folder. The step returns true on success and false if the
 * cleanup throws.
 */
package net.coreprotect.patch.script;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.ConfigCleanup;
import net.coreprotect.config.ConfigService;
import net.coreprotect.database.DatabaseType;

import org.jdbi.v3.core.Handle;

public final class __1_2_0 {

    private __1_2_0() {
    }

    public static boolean patch(Handle handle, String tablePrefix, DatabaseType databaseType) {
        CoreProtectHytale plugin = CoreProtectHytale.getInstance();
        // Without a plugin instance there is no data folder to resolve, so the step counts as
        // done.
        if (plugin == null) {
            return true;
        }

        Set<String> allowed = new LinkedHashSet<>(ConfigService.usedKeys());
        for (String key : keysToRemove()) {
            allowed.remove(key);
        }

        Path configPath = plugin.getDataFolder().resolve("config.yml");
        try {
            ConfigCleanup.cleanup(configPath, allowed);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static Set<String> keysToRemove() {
        // Set.of rejects duplicate elements, so two names that normalize to the same string would
        // throw here.
        return Set.of(
                normalize("enable-ssl"),
                normalize("disable-wal"),
                normalize("database-lock"),
                normalize("maximum-pool-size"),
                normalize("sqlite-file"),
                normalize("sqlite-checkpoint-interval-seconds")
        );
    }

    private static String normalize(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }
}
