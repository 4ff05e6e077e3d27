/*
 * Removes settings that are no longer used from config.yml: every top-level "key: value" line
 * whose key is not in the allowed set goes, while comments, blank lines and allowed keys stay as
 * they were. The file is rewritten atomically, and only when something was removed.
 */
package net.coreprotect.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ConfigCleanup {

    private ConfigCleanup() {
    }

    public static void cleanup(Path configFile, Set<String> allowedKeys) throws IOException {
        if (!Files.isRegularFile(configFile)) {
            return;
        }
        List<String> lines = Files.readAllLines(configFile, StandardCharsets.UTF_8);
        List<String> kept = new ArrayList<>(lines.size());
        for (String line : lines) {
            int colon = line.indexOf(':');
            boolean topLevelKey = colon > 0 && !line.isBlank() && !Character.isWhitespace(line.charAt(0))
                    && !line.startsWith("#");
            if (topLevelKey && !allowedKeys.contains(line.substring(0, colon).trim().toLowerCase(Locale.ROOT))) {
                continue;
            }
            kept.add(line);
        }
        if (kept.size() == lines.size()) {
            return;
        }
        Path temp = Files.createTempFile(configFile.toAbsolutePath().getParent(), "config", ".tmp");
        Files.write(temp, kept, StandardCharsets.UTF_8);
        Files.move(temp, configFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
