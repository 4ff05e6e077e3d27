/*
 * Converts block coordinates to chunk coordinates and packs a chunk pair into a single map key.
 */
package net.coreprotect.rollback.model;

public final class ChunkCoordinates {

    private ChunkCoordinates() {}

    public static int chunkCoord(int blockCoord, int chunkSizeBlocks) {
        // floorDiv rounds toward negative infinity, so block -1 with size 32 gives chunk -1, not
        // 0.
        return Math.floorDiv(blockCoord, chunkSizeBlocks);
    }

    public static long chunkKey(int chunkX, int chunkZ) {
        // chunkX fills the low 32 bits and chunkZ the high 32; masking stops a negative chunkX
        // from sign-extending over chunkZ.
        return (chunkX & 0xffffffffL) | ((chunkZ & 0xffffffffL) << 32);
    }
}
