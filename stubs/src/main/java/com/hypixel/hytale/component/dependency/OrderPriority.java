/*
 * Stand-in for the Hytale server API (not the real server): how tightly an ordering rule binds.
 * The stand-in orders every rule the same way.
 */
package com.hypixel.hytale.component.dependency;

public enum OrderPriority {
    CLOSEST,
    NORMAL
}
