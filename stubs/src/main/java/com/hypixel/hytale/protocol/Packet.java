/*
 * Stand-in for the Hytale server API (not the real server): a message between client and server.
 */
package com.hypixel.hytale.protocol;

public interface Packet {
}
