/*
 * Stand-in for the Hytale server API (not the real server): one interaction a client reports: its
 * kind, the item in hand and the block it aims at.
 */
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;

public final class SyncInteractionChain {
    public InteractionType interactionType;
    public String itemInHandId;
    public Data data;

    public SyncInteractionChain(InteractionType interactionType, String itemInHandId, BlockPosition blockPosition) {
        this.interactionType = interactionType;
        this.itemInHandId = itemInHandId;
        this.data = new Data(blockPosition);
    }

    public static final class Data {
        public BlockPosition blockPosition;

        public Data(BlockPosition blockPosition) {
            this.blockPosition = blockPosition;
        }
    }
}
