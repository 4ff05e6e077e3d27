/*
 * Stand-in for the Hytale server API (not the real server): a block position on the wire.
 */
package com.hypixel.hytale.protocol;

public final class BlockPosition {
    public int x;
    public int y;
    public int z;

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
