/*
 * Stand-in for the Hytale server API (not the real server): the player part of a player entity:
 * its open windows and its saved settings.
 */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.windows.WindowManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class);

    private final WindowManager windowManager = new WindowManager();
    private final PlayerConfigData playerConfigData;

    public Player(PlayerConfigData playerConfigData) {
        this.playerConfigData = playerConfigData;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public PlayerConfigData getPlayerConfigData() {
        return playerConfigData;
    }
}
