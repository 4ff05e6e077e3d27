/*
 * Stand-in for the Hytale server API (not the real server): why an entity entered a store.
 */
package com.hypixel.hytale.component;

public enum AddReason {
    SPAWN,
    LOAD
}
