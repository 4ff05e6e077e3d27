/*
 * Stand-in for the Hytale server API (not the real server): a player's connection. The stand-in
 * keeps the packets written to it so the host can show them.
 */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PacketHandler {
    private final List<Packet> written = new CopyOnWriteArrayList<>();

    public void write(Packet packet) {
        written.add(packet);
    }

    public List<Packet> getWrittenPackets() {
        return List.copyOf(written);
    }
}
