/*
 * Stand-in for the Hytale server API (not the real server): a window a player has open.
 */
package com.hypixel.hytale.server.core.entity.entities.player.windows;

public abstract class Window {
}
