/*
 * Stand-in for the Hytale server API (not the real server): which way a move between two
 * containers went, seen from the container that reports it.
 */
package com.hypixel.hytale.server.core.inventory.transaction;

public enum MoveType {
    MOVE_TO_SELF,
    MOVE_FROM_SELF
}
