/*
 * Stand-in for the Hytale server API (not the real server): the handle of a registered packet
 * watcher or filter.
 */
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class PacketFilter {
    private final PlayerPacketFilter filter;

    PacketFilter(PlayerPacketFilter filter) {
        this.filter = filter;
    }

    boolean test(PlayerRef playerRef, Packet packet) {
        return filter.test(playerRef, packet);
    }
}
