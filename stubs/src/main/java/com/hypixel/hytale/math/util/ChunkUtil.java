/*
 * Stand-in for the Hytale server API (not the real server): coordinate arithmetic for 32-block
 * sections and chunk columns.
 */
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    public static final int SIZE = 32;

    private ChunkUtil() {
    }

    /** Packs a block's coordinates inside its section (each taken modulo 32) into one index. */
    public static int indexBlock(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }

    public static int xFromIndex(int index) {
        return index & 31;
    }

    public static int yFromIndex(int index) {
        return (index >> 10) & 31;
    }

    public static int zFromIndex(int index) {
        return (index >> 5) & 31;
    }

    /** The first block coordinate of a section. */
    public static int minBlock(int sectionCoordinate) {
        return sectionCoordinate << 5;
    }

    /** The key of the chunk column holding a block. */
    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return ((long) (blockX >> 5) << 32) | ((blockZ >> 5) & 0xFFFFFFFFL);
    }

    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    public static int zOfChunkIndex(long index) {
        return (int) index;
    }
}
