/*
 * Stand-in for the Hytale server API (not the real server): the position of a 32-block section
 * (in section coordinates), its keep-loaded pins and its needs-saving mark.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.atomic.AtomicInteger;

public final class ChunkSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ChunkSection> TYPE = new ComponentType<>(ChunkSection.class);

    private final int x;
    private final int y;
    private final int z;
    private final AtomicInteger keepLoaded = new AtomicInteger();
    private volatile boolean needsSaving;

    public ChunkSection(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static ComponentType<ChunkStore, ChunkSection> getComponentType() {
        return TYPE;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public void addKeepLoaded() {
        keepLoaded.incrementAndGet();
    }

    public void removeKeepLoaded() {
        keepLoaded.decrementAndGet();
    }

    public int getKeepLoaded() {
        return keepLoaded.get();
    }

    public void markNeedsSaving() {
        needsSaving = true;
    }

    public boolean needsSaving() {
        return needsSaving;
    }
}
