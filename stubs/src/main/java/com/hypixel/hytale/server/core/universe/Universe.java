/*
 * Stand-in for the Hytale server API (not the real server): the server's worlds by name.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Universe {
    private static final Universe INSTANCE = new Universe();

    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    public World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    public World addWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public void removeWorld(String name) throws InterruptedException {
        World world = worlds.remove(name);
        if (world != null) {
            world.shutdown();
        }
    }
}
