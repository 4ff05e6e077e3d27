/*
 * Stand-in for the Hytale server API (not the real server): sees each packet of a player.
 */
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

@FunctionalInterface
public interface PlayerPacketWatcher {
    void accept(PlayerRef playerRef, Packet packet);
}
