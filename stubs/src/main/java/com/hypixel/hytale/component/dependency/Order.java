/*
 * Stand-in for the Hytale server API (not the real server): run before or after another system.
 */
package com.hypixel.hytale.component.dependency;

public enum Order {
    BEFORE,
    AFTER
}
