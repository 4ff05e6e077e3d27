/*
 * Stand-in for the Hytale server API (not the real server): whether a mouse button went down or up.
 */
package com.hypixel.hytale.protocol;

public enum MouseButtonState {
    Pressed,
    Released
}
