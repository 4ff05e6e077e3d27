/*
 * Stand-in for the Hytale server API (not the real server): why an entity left a store.
 */
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE,
    UNLOAD
}
