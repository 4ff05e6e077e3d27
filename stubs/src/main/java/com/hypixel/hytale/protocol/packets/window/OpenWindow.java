/*
 * Stand-in for the Hytale server API (not the real server): the server opening a window.
 */
package com.hypixel.hytale.protocol.packets.window;

import com.hypixel.hytale.protocol.Packet;

public final class OpenWindow implements Packet {
}
