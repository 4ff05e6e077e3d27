/*
 * Stand-in for the Hytale server API (not the real server): a player is about to break a block;
 * cancelling it keeps the block.
 */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.joml.Vector3i;

public final class BreakBlockEvent {
    private final Vector3i targetBlock;
    private final BlockType blockType;
    private boolean cancelled;

    public BreakBlockEvent(Vector3i targetBlock, BlockType blockType) {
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

    @Override
    public String toString() {
        return "BreakBlockEvent{target=" + targetBlock + ", " + blockType + "}";
    }
}
