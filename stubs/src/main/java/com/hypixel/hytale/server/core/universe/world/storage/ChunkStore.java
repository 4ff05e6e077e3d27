/*
 * Stand-in for the Hytale server API (not the real server): the chunk side of a world. Chunk
 * columns and 32-block sections are entities of its store; a section is created, empty, the first
 * time anything asks for it, so every position is loaded.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.builtin.fluid.FluidSystems;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Caches column and section entity refs in concurrent maps, so repeated lookups return the same
 * ref. A section lookup first creates its column. Block coordinates become section coordinates by
 * shifting right 5. The async getters run the lookup on the world as executor, and
 * getChunkSectionReferenceAsync takes section coordinates, not block coordinates.
 */
public final class ChunkStore {
    /** The systems every chunk store runs: the server's own fluid systems and the plug-ins'. */
    public static final List<ISystem<ChunkStore>> SYSTEMS =
            new CopyOnWriteArrayList<>(List.of(new FluidSystems.Ticking(), new FluidSystems.ReplicateChanges()));

    private final World world;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> columns = new ConcurrentHashMap<>();
    private final Map<Long, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(this, SYSTEMS);
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        return section(x >> 5, y >> 5, z >> 5);
    }

    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index) {
        return CompletableFuture.supplyAsync(() -> column(index), world);
    }

    public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAsync(int x, int y, int z) {
        return CompletableFuture.supplyAsync(() -> section(x, y, z), world);
    }

    private Ref<ChunkStore> column(long index) {
        return columns.computeIfAbsent(index, key -> store.addEntity(new Holder<ChunkStore>()
                .addComponent(WorldChunk.getComponentType(), new WorldChunk()), AddReason.LOAD));
    }

    private Ref<ChunkStore> section(int x, int y, int z) {
        column(ChunkUtil.indexChunkFromBlock(ChunkUtil.minBlock(x), ChunkUtil.minBlock(z)));
        long key = ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
        return sections.computeIfAbsent(key, ignored -> store.addEntity(new Holder<ChunkStore>()
                .addComponent(ChunkSection.getComponentType(), new ChunkSection(x, y, z))
                .addComponent(BlockSection.getComponentType(), new BlockSection())
                .addComponent(FluidSection.getComponentType(), new FluidSection())
                .addComponent(BlockComponentSection.getComponentType(), new BlockComponentSection()), AddReason.LOAD));
    }
}
