/*
 * Stand-in for the Hytale server API (not the real server): marks data that an entity of a store
 * of type ECS can carry.
 */
package com.hypixel.hytale.component;

public interface Component<ECS> {
}
