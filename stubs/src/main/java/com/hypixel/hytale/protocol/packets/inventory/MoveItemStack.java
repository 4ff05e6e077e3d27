/*
 * Stand-in for the Hytale server API (not the real server): a client moving a stack between slots.
 */
package com.hypixel.hytale.protocol.packets.inventory;

import com.hypixel.hytale.protocol.Packet;

public final class MoveItemStack implements Packet {
}
