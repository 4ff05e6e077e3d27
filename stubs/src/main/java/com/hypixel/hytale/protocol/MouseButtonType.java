/*
 * Stand-in for the Hytale server API (not the real server): a mouse button.
 */
package com.hypixel.hytale.protocol;

public enum MouseButtonType {
    Left,
    Middle,
    Right
}
