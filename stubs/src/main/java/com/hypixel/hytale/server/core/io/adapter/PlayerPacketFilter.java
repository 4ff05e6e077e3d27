/*
 * Stand-in for the Hytale server API (not the real server): sees each packet of a player and may
 * change it; true drops the packet.
 */
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

@FunctionalInterface
public interface PlayerPacketFilter {
    boolean test(PlayerRef playerRef, Packet packet);
}
