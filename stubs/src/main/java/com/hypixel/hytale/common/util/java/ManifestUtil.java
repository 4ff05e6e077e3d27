/*
 * Stand-in for the Hytale server API (not the real server): the running server's version and
 * patch line. The stand-in reports 1.0.0 on "release", or the system properties
 * hytale.server.implementationVersion and hytale.server.patchline when they are set.
 */
package com.hypixel.hytale.common.util.java;

public final class ManifestUtil {
    private ManifestUtil() {
    }

    public static String getImplementationVersion() {
        return System.getProperty("hytale.server.implementationVersion", "1.0.0");
    }

    public static String getPatchline() {
        return System.getProperty("hytale.server.patchline", "release");
    }
}
