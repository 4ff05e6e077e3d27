/*
 * Stand-in for the Hytale server API (not the real server): a player interacts with a block or an
 * entity.
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

public final class PlayerInteractEvent {
    private final Ref<EntityStore> playerRef;
    private final InteractionType actionType;
    private final Vector3i targetBlock;
    private final Ref<EntityStore> targetRef;
    private boolean cancelled;

    public PlayerInteractEvent(Ref<EntityStore> playerRef, InteractionType actionType, Vector3i targetBlock,
            Ref<EntityStore> targetRef) {
        this.playerRef = playerRef;
        this.actionType = actionType;
        this.targetBlock = targetBlock;
        this.targetRef = targetRef;
    }

    public Ref<EntityStore> getPlayerRef() {
        return playerRef;
    }

    public InteractionType getActionType() {
        return actionType;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    /** The entity interacted with, or null for a block. */
    public Object getTargetEntity() {
        return targetRef;
    }

    public Ref<EntityStore> getTargetRef() {
        return targetRef;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
