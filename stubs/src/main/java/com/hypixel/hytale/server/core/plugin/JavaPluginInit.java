/*
 * Stand-in for the Hytale server API (not the real server): what the host hands a plug-in it
 * constructs: its name and its data folder.
 */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public final class JavaPluginInit {
    private final String name;
    private final Path dataDirectory;

    public JavaPluginInit(String name, Path dataDirectory) {
        this.name = name;
        this.dataDirectory = dataDirectory;
    }

    public String getName() {
        return name;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
