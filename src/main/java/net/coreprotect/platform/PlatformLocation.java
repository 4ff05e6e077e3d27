/*
 * A block position in a named world, as a sender stands at it or as a lookup is centred on it.
 * Coordinates are whole block coordinates.
 */
package net.coreprotect.platform;

public record PlatformLocation(String worldName, int x, int y, int z) {
}
