/*
 * Stand-in for the Hytale server API (not the real server): the interactions a client reports in
 * one packet.
 */
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.Packet;

public final class SyncInteractionChains implements Packet {
    public SyncInteractionChain[] updates;

    public SyncInteractionChains(SyncInteractionChain... updates) {
        this.updates = updates;
    }
}
