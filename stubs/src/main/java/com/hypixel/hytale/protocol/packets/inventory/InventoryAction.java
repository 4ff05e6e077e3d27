/*
 * Stand-in for the Hytale server API (not the real server): a client's action on its inventory.
 */
package com.hypixel.hytale.protocol.packets.inventory;

import com.hypixel.hytale.protocol.Packet;

public final class InventoryAction implements Packet {
}
