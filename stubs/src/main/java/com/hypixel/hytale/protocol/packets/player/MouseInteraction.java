/*
 * Stand-in for the Hytale server API (not the real server): a client's mouse click and what it hit.
 */
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.MouseButtonEvent;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.WorldInteraction;

public final class MouseInteraction implements Packet {
    public MouseButtonEvent mouseButton;
    public WorldInteraction worldInteraction;

    public MouseInteraction(MouseButtonEvent mouseButton, WorldInteraction worldInteraction) {
        this.mouseButton = mouseButton;
        this.worldInteraction = worldInteraction;
    }
}
