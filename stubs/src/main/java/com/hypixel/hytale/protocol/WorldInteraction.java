/*
 * Stand-in for the Hytale server API (not the real server): what a mouse interaction touched in
 * the world.
 */
package com.hypixel.hytale.protocol;

public final class WorldInteraction {
    public BlockPosition blockPosition;

    public WorldInteraction(BlockPosition blockPosition) {
        this.blockPosition = blockPosition;
    }
}
