/*
 * Reports every block whose fluid changed during a fluid tick to the runtime's fluid packet
 * listener, with world name, absolute coordinates, fluid id and level. It runs as a ticking system
 * over chunk sections that hold fluid data. It is ordered after fluid ticking and before change
 * replication, so it reads the positions touched in the current tick. The positions come from a
 * FluidSection field found once by reflection. When that field cannot be found,
 * canObserveChanges() returns false and every tick sees no changes.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.builtin.fluid.FluidSystems;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.ints.IntCollection;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.Set;

import net.coreprotect.CoreProtectHytale;

/**
 * Reads {@link FluidSection}'s {@code changedPositions} field reflectively after fluid ticking
 * and passes each changed fluid position to the fluid packet listener.
 */
public final class FluidSectionChangeSystem extends EntityTickingSystem<ChunkStore> {

    /**
     * Resolved once when the class loads. It is null when the field is absent or cannot be made
     * accessible.
     */
    private static final Field FLUID_CHANGED_POSITIONS_FIELD = findChangedPositionsField(FluidSection.class);

    /**
     * Runs after FluidSystems.Ticking has recorded this tick's changes and before
     * FluidSystems.ReplicateChanges handles them.
     */
    private static final Set<Dependency<ChunkStore>> DEPENDENCIES =
            Set.of(
                    new SystemDependency(Order.AFTER, FluidSystems.Ticking.class),
                    new SystemDependency(Order.BEFORE, FluidSystems.ReplicateChanges.class));

    private final CoreProtectHytale plugin;
    private final Query<ChunkStore> query;

    public FluidSectionChangeSystem(CoreProtectHytale plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.query = Query.and(ChunkSection.getComponentType(), FluidSection.getComponentType());
    }

    /** Returns {@code true} if the reflective field access needed to observe fluid changes is available. */
    public static boolean canObserveChanges() {
        return FLUID_CHANGED_POSITIONS_FIELD != null;
    }

    /**
     * Sections are processed one at a time, so this system never calls the listener from several
     * threads at once.
     */
    @Override
    public boolean isParallel(int currentIndex, int maxIndex) {
        return false;
    }

    @Override
    public void tick(
            float deltaTime,
            int index,
            ArchetypeChunk<ChunkStore> archetypeChunk,
            Store<ChunkStore> store,
            CommandBuffer<ChunkStore> commandBuffer) {
        // Without a listener the tick returns at once and skips the reflective read.
        FluidPacketListener listener = plugin.runtime().fluidPacketListener();
        if (listener == null) {
            return;
        }
        // A missing store, chunk store or world leaves worldName null, and it is passed to the
        // listener unchanged.
        ChunkStore chunkStore = store == null ? null : store.getExternalData();
        World world = chunkStore == null ? null : chunkStore.getWorld();
        String worldName = world == null ? null : world.getName();

        ChunkSection chunkSection = archetypeChunk.getComponent(index, ChunkSection.getComponentType());
        // Section coordinates are converted to the section's minimum block coordinates. The local
        // offsets decoded from each packed index are then added to these.
        int baseX = ChunkUtil.minBlock(chunkSection.getX());
        int baseY = ChunkUtil.minBlock(chunkSection.getY());
        int baseZ = ChunkUtil.minBlock(chunkSection.getZ());

        FluidSection fluidSection = archetypeChunk.getComponent(index, FluidSection.getComponentType());
        // Copied into an array, so the loop never walks the live collection.
        int[] fluidChangedPositions = snapshotChangedPositions(fluidSection, FLUID_CHANGED_POSITIONS_FIELD);
        for (int packedIndex : fluidChangedPositions) {
            int x = baseX + ChunkUtil.xFromIndex(packedIndex);
            int y = baseY + ChunkUtil.yFromIndex(packedIndex);
            int z = baseZ + ChunkUtil.zFromIndex(packedIndex);
            int fluidId = fluidSection.getFluidId(packedIndex);
            int fluidLevel = fluidSection.getFluidLevel(packedIndex);
            listener.processAuthoritativeFluidUpdate(worldName, x, y, z, fluidId, fluidLevel);
        }
    }

    @Override
    public Query<ChunkStore> getQuery() {
        return query;
    }

    @Override
    public Set<Dependency<ChunkStore>> getDependencies() {
        return DEPENDENCIES;
    }

    /**
     * Returns an empty array for a null section or field, for a value that is not a non-empty
     * fastutil IntCollection, and when the reflective read throws.
     */
    private static int[] snapshotChangedPositions(Object section, Field field) {
        if (section == null || field == null) {
            return new int[0];
        }
        try {
            Object changed = field.get(section);
            if (changed instanceof IntCollection collection && !collection.isEmpty()) {
                return collection.toIntArray();
            }
        } catch (Exception ignored) {
        }
        return new int[0];
    }

    /**
     * Any failure, whether the field is missing or cannot be made accessible, yields null instead
     * of an exception during class initialization.
     */
    private static Field findChangedPositionsField(Class<?> sectionType) {
        try {
            Field field = sectionType.getDeclaredField("changedPositions");
            field.setAccessible(true);
            return field;
        } catch (Exception ignored) {
            return null;
        }
    }
}
