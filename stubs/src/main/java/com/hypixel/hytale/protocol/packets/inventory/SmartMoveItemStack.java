/*
 * Stand-in for the Hytale server API (not the real server): a client moving a stack to wherever it fits.
 */
package com.hypixel.hytale.protocol.packets.inventory;

import com.hypixel.hytale.protocol.Packet;

public final class SmartMoveItemStack implements Packet {
}
