/*
 * Stand-in for the Hytale server API (not the real server): a player hits a block (before it
 * breaks); cancelling it stops the hit.
 */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.joml.Vector3i;

public final class DamageBlockEvent {
    private final Vector3i targetBlock;
    private final BlockType blockType;
    private boolean cancelled;

    public DamageBlockEvent(Vector3i targetBlock, BlockType blockType) {
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
