/*
 * Gates startup on the runtime environment: performVersionChecks first requires Java 21 or newer,
 * then compares the running Hytale server version with a constraint from build metadata. It
 * returns false only for an older Java or for a server version that parses but fails the
 * constraint. A missing or malformed constraint, or a server version that cannot be detected or
 * parsed, logs a warning at most and passes.
 */
package net.coreprotect.services;

import com.hypixel.hytale.common.util.java.ManifestUtil;

import java.util.Objects;
import java.util.logging.Logger;

public final class VersionCheckService {
    private static final int MIN_JAVA_VERSION = 21;

    private static final String HYTALE_SERVER_CONSTRAINT = BuildMetadata.hytaleServerVersion();

    private VersionCheckService() {
        throw new IllegalStateException("Utility class");
    }

    public static boolean performVersionChecks(Logger logger) {
        Objects.requireNonNull(logger, "logger");

        if (!checkJavaVersion(logger))
            return false;

        return checkHytaleVersion(logger);
    }

    private static boolean checkJavaVersion(Logger logger) {
        // feature() is the major release number, e.g. 21 for 21.0.3, while the logged java.version
        // property shows the full string.
        int major = Runtime.version().feature();
        if (major < MIN_JAVA_VERSION) {
            logger.severe("CoreProtect requires Java 21+ (detected " + System.getProperty("java.version") + ").");
            return false;
        }

        return true;
    }

    private static boolean checkHytaleVersion(Logger logger) {
        if (HYTALE_SERVER_CONSTRAINT == null || HYTALE_SERVER_CONSTRAINT.isBlank())
            return true;

        if (!ServerVersionConstraint.isWellFormedConstraint(HYTALE_SERVER_CONSTRAINT)) {
            logger.warning("Invalid hytale.server.version build metadata: \"" + HYTALE_SERVER_CONSTRAINT + "\". Skipping Hytale server semver check.");
            return true;
        }

        String implementationVersion = ManifestUtil.getImplementationVersion();
        String patchline = ManifestUtil.getPatchline();
        // Built before the blank check so the warning below can still print unknown for a missing
        // version or patchline.
        String serverVersion = formatServerVersion(implementationVersion, patchline);

        if (implementationVersion == null || implementationVersion.isBlank()) {
            logger.warning("Unable to detect Hytale server version. CoreProtect targets " + HYTALE_SERVER_CONSTRAINT + ". Detected " + serverVersion + ".");
            return true;
        }

        if (!ServerVersionConstraint.isParsableImplementationVersion(implementationVersion)) {
            logger.warning("Unable to parse Hytale server version as semver. CoreProtect targets " + HYTALE_SERVER_CONSTRAINT + ". Detected " + serverVersion + ".");
            return true;
        }

        if (!ServerVersionConstraint.satisfies(HYTALE_SERVER_CONSTRAINT, implementationVersion)) {
            logger.severe("CoreProtect targets " + HYTALE_SERVER_CONSTRAINT + ". Detected " + serverVersion + ".");
            return false;
        }

        return true;
    }

    private static String formatServerVersion(String implementationVersion, String patchline) {
        String version = (implementationVersion == null || implementationVersion.isBlank()) ? "unknown" : implementationVersion;
        String patch = (patchline == null || patchline.isBlank()) ? "unknown" : patchline;
        return "HytaleServer v" + version + " (" + patch + ")";
    }
}
