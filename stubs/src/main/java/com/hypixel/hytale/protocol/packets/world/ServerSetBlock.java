/*
 * Stand-in for the Hytale server API (not the real server): tells a client which block stands at
 * a position.
 */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;

public final class ServerSetBlock implements Packet {
    public int x;
    public int y;
    public int z;
    public int blockId;
    public short filler;
    public byte rotation;

    public ServerSetBlock(int x, int y, int z, int blockId, short filler, byte rotation) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockId = blockId;
        this.filler = filler;
        this.rotation = rotation;
    }
}
