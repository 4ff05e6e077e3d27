/*
 * Stand-in for the Hytale server API (not the real server): a chat line a client sends, commands
 * included (with their leading "/").
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

public final class ChatMessage implements Packet {
    public String message;

    public ChatMessage(String message) {
        this.message = message;
    }
}
