/*
 * Stand-in for the Hytale server API (not the real server): a chunk column and its keep-loaded
 * pins.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.atomic.AtomicInteger;

public final class WorldChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE = new ComponentType<>(WorldChunk.class);

    private final AtomicInteger keepLoaded = new AtomicInteger();

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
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
}
