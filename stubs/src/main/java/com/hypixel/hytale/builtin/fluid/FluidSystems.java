/*
 * Stand-in for the Hytale server API (not the real server): the server's fluid systems. Ticking
 * lets each fluid block marked as ticking flow one step into the empty blocks below and beside
 * it, one level lower than itself (a source keeps the maximum level; flow stops at level 1).
 * ReplicateChanges then forgets the positions changed this tick.
 */
package com.hypixel.hytale.builtin.fluid;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class FluidSystems {
    private static final int[][] FLOW_DIRECTIONS = {{0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    private FluidSystems() {
    }

    private static Query<ChunkStore> sections() {
        return Query.and(ChunkSection.getComponentType(), BlockSection.getComponentType(), FluidSection.getComponentType());
    }

    public static final class Ticking extends EntityTickingSystem<ChunkStore> {
        @Override
        public Query<ChunkStore> getQuery() {
            return sections();
        }

        @Override
        public void tick(float deltaTime, int index, ArchetypeChunk<ChunkStore> chunk, Store<ChunkStore> store,
                CommandBuffer<ChunkStore> commandBuffer) {
            ChunkSection section = chunk.getComponent(index, ChunkSection.getComponentType());
            BlockSection blocks = chunk.getComponent(index, BlockSection.getComponentType());
            FluidSection fluids = chunk.getComponent(index, FluidSection.getComponentType());
            for (int packed : blocks.takeTicking()) {
                int fluidId = fluids.getFluidId(packed);
                int level = fluids.getFluidLevel(packed);
                if (fluidId <= 0 || level <= 1) {
                    continue;
                }
                String flowKey = Fluid.getAssetMap().getAsset(fluidId).getId().replace("_Source", "");
                int flowId = Fluid.getAssetMap().getIndex(flowKey);
                int x = ChunkUtil.minBlock(section.getX()) + ChunkUtil.xFromIndex(packed);
                int y = ChunkUtil.minBlock(section.getY()) + ChunkUtil.yFromIndex(packed);
                int z = ChunkUtil.minBlock(section.getZ()) + ChunkUtil.zFromIndex(packed);
                for (int[] direction : FLOW_DIRECTIONS) {
                    flowInto(store.getExternalData(), x + direction[0], y + direction[1], z + direction[2], flowId, level - 1);
                }
            }
        }

        private static void flowInto(ChunkStore chunkStore, int x, int y, int z, int fluidId, int level) {
            Ref<ChunkStore> ref = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
            BlockSection blocks = ref.getStore().getComponent(ref, BlockSection.getComponentType());
            FluidSection fluids = ref.getStore().getComponent(ref, FluidSection.getComponentType());
            if (blocks.get(x & 31, y & 31, z & 31) != 0 || fluids.getFluidId(ChunkUtil.indexBlock(x, y, z)) != 0) {
                return;
            }
            fluids.setFluid(x & 31, y & 31, z & 31, fluidId, (byte) level);
            blocks.setTicking(x & 31, y & 31, z & 31, true);
        }
    }

    public static final class ReplicateChanges extends EntityTickingSystem<ChunkStore> {
        @Override
        public Query<ChunkStore> getQuery() {
            return sections();
        }

        @Override
        public void tick(float deltaTime, int index, ArchetypeChunk<ChunkStore> chunk, Store<ChunkStore> store,
                CommandBuffer<ChunkStore> commandBuffer) {
            chunk.getComponent(index, FluidSection.getComponentType()).clearChangedPositions();
        }
    }
}
