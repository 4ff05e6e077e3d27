/*
 * Stand-in for the Hytale server API (not the real server): the rotation of a placed block, as an
 * index (0 = not rotated).
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public record RotationTuple(int index) {
}
