/*
 * Stand-in for the Hytale server API (not the real server): a player's saved settings; here only
 * the name of the world the player is in.
 */
package com.hypixel.hytale.server.core.entity.entities.player.data;

public final class PlayerConfigData {
    private final String world;

    public PlayerConfigData(String world) {
        this.world = world;
    }

    public String getWorld() {
        return world;
    }
}
