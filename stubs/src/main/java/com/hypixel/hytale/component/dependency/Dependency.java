/*
 * Stand-in for the Hytale server API (not the real server): an ordering rule of a system.
 */
package com.hypixel.hytale.component.dependency;

public abstract class Dependency<ECS> {
}
