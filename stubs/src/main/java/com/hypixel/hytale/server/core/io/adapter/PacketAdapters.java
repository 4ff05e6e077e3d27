/*
 * Stand-in for the Hytale server API (not the real server): the registered packet watchers and
 * filters. receive passes a packet from a client through every inbound one and tells whether a
 * filter dropped it; send passes a packet to a client through every outbound one.
 */
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PacketAdapters {
    private static final List<PacketFilter> INBOUND = new CopyOnWriteArrayList<>();
    private static final List<PacketFilter> OUTBOUND = new CopyOnWriteArrayList<>();

    private PacketAdapters() {
    }

    public static PacketFilter registerInbound(PlayerPacketWatcher watcher) {
        return register(INBOUND, watch(watcher));
    }

    public static PacketFilter registerInbound(PlayerPacketFilter filter) {
        return register(INBOUND, filter);
    }

    public static PacketFilter registerOutbound(PlayerPacketWatcher watcher) {
        return register(OUTBOUND, watch(watcher));
    }

    public static void deregisterInbound(PacketFilter filter) {
        INBOUND.remove(filter);
    }

    public static void deregisterOutbound(PacketFilter filter) {
        OUTBOUND.remove(filter);
    }

    public static boolean receive(PlayerRef playerRef, Packet packet) {
        boolean dropped = false;
        for (PacketFilter filter : INBOUND) {
            dropped |= filter.test(playerRef, packet);
        }
        return dropped;
    }

    public static void send(PlayerRef playerRef, Packet packet) {
        for (PacketFilter filter : OUTBOUND) {
            filter.test(playerRef, packet);
        }
        playerRef.getPacketHandler().write(packet);
    }

    private static PlayerPacketFilter watch(PlayerPacketWatcher watcher) {
        return (playerRef, packet) -> {
            watcher.accept(playerRef, packet);
            return false;
        };
    }

    private static PacketFilter register(List<PacketFilter> list, PlayerPacketFilter filter) {
        PacketFilter handle = new PacketFilter(filter);
        list.add(handle);
        return handle;
    }
}
