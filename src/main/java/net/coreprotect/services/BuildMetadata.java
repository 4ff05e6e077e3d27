/*
 * Reads a build properties resource from the classpath once, during class initialization, and
 * exposes the plugin and server versions. Static fields initialize in declaration order, so
 * PROPERTIES must stay above the two fields that read it through loadProperty. A missing resource,
 * a read failure, or a missing or malformed plugin version makes class initialization fail. The
 * server version may be null.
 */
package net.coreprotect.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Pattern;

public final class BuildMetadata {

    private static final String BUILD_PROPERTIES = "coreprotect-build.properties";
    private static final String PLUGIN_VERSION_KEY = "coreprotect.version";
    private static final String HYTALE_SERVER_VERSION_KEY = "hytale.server.version";
    // Dot-separated numeric version with an optional prerelease suffix (x.y.z-suffix...). Leading zeros are allowed.
    private static final Pattern PLUGIN_VERSION_PATTERN = Pattern.compile("^\\d+(?:\\.\\d+)*(?:-[0-9A-Za-z.-]+)?$");
    private static final Properties PROPERTIES = loadProperties();
    private static final String PLUGIN_VERSION = loadPluginVersion();
    private static final String HYTALE_SERVER_VERSION = loadProperty(HYTALE_SERVER_VERSION_KEY);

    private BuildMetadata() {
        throw new IllegalStateException("Utility class");
    }

    public static String pluginVersion() {
        return PLUGIN_VERSION;
    }

    public static String hytaleServerVersion() {
        return HYTALE_SERVER_VERSION;
    }

    private static Properties loadProperties() {
        // The name is resolved through this class's loader, so it is looked up from the classpath
        // root; try-with-resources closes the stream on every path.
        try (InputStream stream = BuildMetadata.class.getClassLoader().getResourceAsStream(BUILD_PROPERTIES)) {
            if (stream == null) {
                throw new IllegalStateException("Missing build metadata resource: " + BUILD_PROPERTIES);
            }

            Properties properties = new Properties();
            properties.load(stream);
            return properties;
        }
        catch (IOException e) {
            throw new IllegalStateException("Failed to load build metadata resource: " + BUILD_PROPERTIES, e);
        }
    }

    private static String loadPluginVersion() {
        String version = loadProperty(PLUGIN_VERSION_KEY);
        if (version == null) {
            throw new IllegalStateException("Missing build metadata property: " + PLUGIN_VERSION_KEY);
        }
        // The pattern admits forms such as 1, 1.2.3 or 1.2.3-rc.1 but rejects a leading "v" or
        // trailing spaces.
        if (!PLUGIN_VERSION_PATTERN.matcher(version).matches()) {
            throw new IllegalStateException("Invalid CoreProtect version format: " + version);
        }
        // Rejects versions whose numeric core is all zeros, such as 0.0 or 00.0-beta, while 0.1
        // passes.
        if (!hasPositiveNumericComponent(version)) {
            throw new IllegalStateException("CoreProtect version must be greater than 0: " + version);
        }
        return version;
    }

    private static String loadProperty(String key) {
        String value = PROPERTIES.getProperty(key);
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // Whitespace-only values count as absent, the same as a missing key.
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static boolean hasPositiveNumericComponent(String version) {
        // Only the part before the first dash is checked, so a suffix like "-1" cannot make 0.0-1
        // count as positive.
        String numeric = version;
        int dash = numeric.indexOf('-');
        if (dash >= 0) {
            numeric = numeric.substring(0, dash);
        }
        for (String part : numeric.split("\\.")) {
            // A part is positive if any character is not '0'. For "1.0.0-rc" the parts are 1, 0
            // and 0, and the method returns true on the first.
            if (part.chars().anyMatch(ch -> ch != '0')) {
                return true;
            }
        }
        return false;
    }
}
