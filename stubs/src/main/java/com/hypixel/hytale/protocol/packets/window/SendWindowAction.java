/*
 * Stand-in for the Hytale server API (not the real server): a client acting in an open window.
 */
package com.hypixel.hytale.protocol.packets.window;

import com.hypixel.hytale.protocol.Packet;

public final class SendWindowAction implements Packet {
}
