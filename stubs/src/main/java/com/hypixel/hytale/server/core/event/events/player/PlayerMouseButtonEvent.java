/*
 * Stand-in for the Hytale server API (not the real server): a player clicks with a mouse button
 * while aiming at a block.
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.protocol.MouseButtonEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import org.joml.Vector3i;

public final class PlayerMouseButtonEvent {
    private final PlayerRef playerRefComponent;
    private final Player player;
    private final MouseButtonEvent mouseButton;
    private final Vector3i targetBlock;

    public PlayerMouseButtonEvent(PlayerRef playerRefComponent, Player player, MouseButtonEvent mouseButton,
            Vector3i targetBlock) {
        this.playerRefComponent = playerRefComponent;
        this.player = player;
        this.mouseButton = mouseButton;
        this.targetBlock = targetBlock;
    }

    public PlayerRef getPlayerRefComponent() {
        return playerRefComponent;
    }

    public Player getPlayer() {
        return player;
    }

    public MouseButtonEvent getMouseButton() {
        return mouseButton;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
