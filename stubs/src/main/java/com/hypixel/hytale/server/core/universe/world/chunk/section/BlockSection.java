/*
 * Stand-in for the Hytale server API (not the real server): the block ids, rotations and ticking
 * marks of one section, by section-local coordinates (0..31).
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.BitSet;

public final class BlockSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>(BlockSection.class);
    private static final int VOLUME = 32 * 32 * 32;

    private final int[] blocks = new int[VOLUME];
    private final byte[] rotations = new byte[VOLUME];
    private final BitSet ticking = new BitSet(VOLUME);

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    public synchronized int get(int x, int y, int z) {
        return blocks[ChunkUtil.indexBlock(x, y, z)];
    }

    public synchronized int getRotationIndex(int x, int y, int z) {
        return rotations[ChunkUtil.indexBlock(x, y, z)];
    }

    /** Sets a block; returns whether its id or rotation changed. */
    public synchronized boolean set(int x, int y, int z, int blockId, int rotation) {
        int index = ChunkUtil.indexBlock(x, y, z);
        boolean changed = blocks[index] != blockId || rotations[index] != rotation;
        blocks[index] = blockId;
        rotations[index] = (byte) rotation;
        return changed;
    }

    /** Marks a block for the next tick; returns whether the mark changed. */
    public synchronized boolean setTicking(int x, int y, int z, boolean value) {
        int index = ChunkUtil.indexBlock(x, y, z);
        boolean changed = ticking.get(index) != value;
        ticking.set(index, value);
        return changed;
    }

    /** The packed indices of the ticking blocks; the marks are cleared. */
    public synchronized int[] takeTicking() {
        int[] indices = ticking.stream().toArray();
        ticking.clear();
        return indices;
    }
}
