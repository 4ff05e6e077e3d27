/*
 * Stand-in for the Hytale server API (not the real server): the fluid id and level of each block
 * of one section. changedPositions collects the packed indices changed since the last
 * replication; FluidSystems.ReplicateChanges empties it every tick.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

public final class FluidSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, FluidSection> TYPE = new ComponentType<>(FluidSection.class);
    private static final int VOLUME = 32 * 32 * 32;

    private final int[] fluids = new int[VOLUME];
    private final byte[] levels = new byte[VOLUME];
    private final IntOpenHashSet changedPositions = new IntOpenHashSet();

    public static ComponentType<ChunkStore, FluidSection> getComponentType() {
        return TYPE;
    }

    public synchronized int getFluidId(int index) {
        return fluids[index];
    }

    public synchronized byte getFluidLevel(int index) {
        return levels[index];
    }

    /** Sets the fluid of a block by section-local coordinates; returns whether it changed. */
    public synchronized boolean setFluid(int x, int y, int z, int fluidId, byte level) {
        int index = ChunkUtil.indexBlock(x, y, z);
        byte stored = fluidId == 0 ? 0 : level;
        if (fluids[index] == fluidId && levels[index] == stored) {
            return false;
        }
        fluids[index] = fluidId;
        levels[index] = stored;
        changedPositions.add(index);
        return true;
    }

    public synchronized void clearChangedPositions() {
        changedPositions.clear();
    }
}
