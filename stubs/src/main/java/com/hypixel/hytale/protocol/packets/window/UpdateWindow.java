/*
 * Stand-in for the Hytale server API (not the real server): the server updating a window's contents.
 */
package com.hypixel.hytale.protocol.packets.window;

import com.hypixel.hytale.protocol.Packet;

public final class UpdateWindow implements Packet {
}
