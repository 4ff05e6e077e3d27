/*
 * Immutable record of one block position in a named world and the type and block data it changes
 * to.
 */
package net.coreprotect.rollback.model;

public final class BlockChange {

    public final String worldName;
    public final int x;
    public final int y;
    public final int z;
    public final String toType;
    public final String toBlockData;

    public BlockChange(String worldName, int x, int y, int z, String toType, String toBlockData) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.toType = toType;
        this.toBlockData = toBlockData;
    }
}
