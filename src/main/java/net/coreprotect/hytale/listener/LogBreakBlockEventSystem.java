/*
 * Logs a player's block break, any items held in a container at that block, and face neighbours
 * that disappear shortly afterwards, all under the breaking player's name. handle builds the
 * target's data string from its base type, tier state and any rotation cached at placement. It
 * snapshots the six neighbours before logging, then hands the snapshots to a shared scheduler
 * that, after a short delay, re-enters the world thread through world.execute. Both the direct and
 * the delayed path consult a per-instance map of recent break keys, so the same actor, world,
 * position and base type is logged at most once per dedup window.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.ContainerLogEntry;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.hytale.BlockComponentAccess;
import net.coreprotect.hytale.BlockTypeKeyResolver;
import net.coreprotect.hytale.container.ContainerItemKey;

import org.joml.Vector3i;

/** ECS system that logs block breaks and adjacent blocks removed along with them. */
public final class LogBreakBlockEventSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    /**
     * The neighbour recheck runs this long after the event, so only neighbours that are already
     * empty by then are logged as removed.
     */
    private static final long ADJACENT_RECHECK_DELAY_MILLIS = 100L;
    /**
     * A repeat break with the same key is skipped while now minus the stored time is below this:
     * stored at 5000, a break at 5999 is skipped and one at 6000 is logged.
     */
    private static final long BREAK_DEDUP_WINDOW_MILLIS = 1000L;
    /**
     * The six face neighbours (plus and minus x, z, y); diagonal blocks are never checked, and
     * only one layer is scanned, so blocks further away that drop as a result are not followed.
     */
    private static final int[][] ADJACENT_OFFSETS = new int[][] {
        {1, 0, 0},
        {-1, 0, 0},
        {0, 0, 1},
        {0, 0, -1},
        {0, 1, 0},
        {0, -1, 0}
    };
    /**
     * One daemon thread shared by every instance; it only waits out the delay and passes the real
     * work to the world thread, and as a daemon it does not hold the JVM open at shutdown.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "coreprotect-adjacent-break-scan");
        t.setDaemon(true);
        return t;
    });

    private final CoreProtectHytale plugin;
    /**
     * Maps breakKey strings to the millisecond time of the last logged break; pruned of entries
     * older than the window at the start of each logging pass.
     */
    private final Map<String, Long> recentBreakLogs = new ConcurrentHashMap<>();

    public LogBreakBlockEventSystem(CoreProtectHytale plugin) {
        super(BreakBlockEvent.class);
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Returns without logging when breaks are disabled or the config is missing, the event is
     * cancelled, the entity has no PlayerRef, the player is inspecting, or the target or its block
     * type is empty.
     */
    @Override
    public void handle(
            int index,
            ArchetypeChunk<EntityStore> archetypeChunk,
            Store<EntityStore> store,
            CommandBuffer<EntityStore> commandBuffer,
            BreakBlockEvent event) {
        CoreProtectConfig config = plugin.runtime().config();
        if (config == null || !config.blockBreakEnabled()) {
            return;
        }
        if (event.isCancelled()) {
            return;
        }

        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        if (BlockLoggingSupport.isInspecting(plugin.runtime().inspectManager(), playerRef)) {
            return;
        }

        Vector3i targetBlock = event.getTargetBlock();
        if (targetBlock == null) {
            return;
        }

        String actor = BlockLoggingSupport.resolveActor(playerRef);
        String world = BlockLoggingSupport.resolveWorldName(store, playerRef);
        // The raw type is resolved twice: the full key decides emptiness, while the base key goes
        // into the data string and the dedup key.
        Object rawBlockType = event.getBlockType();
        String blockType = BlockTypeKeyResolver.fromBlockType(rawBlockType);
        String blockTypeBase = BlockTypeKeyResolver.fromBlockTypeBase(rawBlockType);
        EntityStore entityStore = store.getExternalData();
        World worldObj = entityStore == null ? null : entityStore.getWorld();
        if (BlockLoggingSupport.isEmptyBlockType(blockType)) {
            return;
        }
        String tierStateName = worldObj == null
            ? null
            : BlockComponentAccess.getInteractionState(
                worldObj,
                targetBlock.x(),
                targetBlock.y(),
                targetBlock.z());
        String data = "type=" + blockTypeBase;
        // A blank state, or "default" in any case, is left out; a state "Open" on base "Chest"
        // gives "type=Chest tier=Open".
        if (tierStateName != null && !tierStateName.isBlank() && !tierStateName.equalsIgnoreCase("default")) {
            data = data + " tier=" + tierStateName;
        }
        // Rotation token that LogPlaceBlockEventSystem recorded for this world and position when
        // the block was placed, appended if present.
        String placementRotation = PlacementRotationCache.take(world, targetBlock);
        if (placementRotation != null && !placementRotation.isBlank()) {
            data = data + " " + placementRotation;
        }

        // Neighbours are captured before anything is logged or scheduled, so the later scan can
        // compare against their state at event time.
        List<BlockBreakSnapshot> adjacentSnapshots = snapshotAdjacentBlocks(worldObj, targetBlock);
        // Container contents are logged before the block entry and are not subject to the break
        // dedup check.
        logContainerBreak(playerRef, store, targetBlock, rawBlockType);
        logBlockBreak(actor, world, targetBlock, blockTypeBase, data);
        scheduleAdjacentBreakScan(worldObj, actor, world, adjacentSnapshots);
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Limits the system to entities that carry a PlayerRef component.
        return PlayerRef.getComponentType();
    }

    /**
     * Reads the item container at the broken block, if any, and logs every positive per-item total
     * as a "remove" whose container type is the block's base key.
     */
    private void logContainerBreak(
            PlayerRef playerRef,
            Store<EntityStore> store,
            Vector3i targetBlock,
            Object blockType) {
        CoreProtectConfig config = plugin.runtime().config();
        if (config == null || !config.containerTransactionsEnabled()) {
            return;
        }
        if (store == null || targetBlock == null) {
            return;
        }

        EntityStore entityStore = store.getExternalData();
        World world = entityStore == null ? null : entityStore.getWorld();
        if (world == null) {
            return;
        }

        ItemContainer container = BlockComponentAccess.getItemContainer(
            world,
            targetBlock.x(),
            targetBlock.y(),
            targetBlock.z());
        if (container == null || container.isEmpty()) {
            return;
        }

        Map<ContainerItemKey, Integer> counts = snapshotContainerCounts(container);
        if (counts.isEmpty()) {
            return;
        }

        String actor = BlockLoggingSupport.resolveActor(playerRef);
        String worldName = BlockLoggingSupport.resolveWorldName(store, playerRef);
        String containerType = BlockTypeKeyResolver.fromBlockTypeBase(blockType);
        long now = System.currentTimeMillis();
        logContainerRemovals(actor, worldName, targetBlock, containerType, counts, now);
    }

    /**
     * Returns one snapshot per non-empty neighbour, so at most six entries, each holding its
     * position, base type, data string and container counts; a null world gives an empty list, and
     * then no scan is scheduled.
     */
    private List<BlockBreakSnapshot> snapshotAdjacentBlocks(
            World world,
            Vector3i targetBlock) {
        if (world == null || targetBlock == null) {
            return List.of();
        }

        List<BlockBreakSnapshot> snapshots = new ArrayList<>(ADJACENT_OFFSETS.length);
        for (int[] offset : ADJACENT_OFFSETS) {
            Vector3i pos = new Vector3i(
                targetBlock.x() + offset[0],
                targetBlock.y() + offset[1],
                targetBlock.z() + offset[2]);
            Object rawBlockType = BlockComponentAccess.getBlockType(world, pos.x(), pos.y(), pos.z());
            String blockType = BlockTypeKeyResolver.fromBlockType(rawBlockType);
            if (BlockLoggingSupport.isEmptyBlockType(blockType)) {
                continue;
            }

            String blockTypeBase = BlockTypeKeyResolver.fromBlockTypeBase(rawBlockType);
            String data = buildBlockBreakData(world, pos, blockTypeBase);
            Map<ContainerItemKey, Integer> containerCounts = snapshotContainerCounts(
                BlockComponentAccess.getItemContainer(world, pos.x(), pos.y(), pos.z()));
            snapshots.add(new BlockBreakSnapshot(pos, blockTypeBase, data, containerCounts));
        }
        return snapshots;
    }

    private void scheduleAdjacentBreakScan(
            World world,
            String actor,
            String worldName,
            List<BlockBreakSnapshot> snapshots) {
        if (world == null || snapshots == null || snapshots.isEmpty()) {
            return;
        }

        // Re-check the neighbours shortly after the break, on the world thread
        ScheduledFuture<Void> future = SCHEDULER.schedule(
            () -> {
                // The delayed task only hands the scan to the world thread, so all block and
                // container reads happen there.
                world.execute(() -> logRemovedAdjacentBlocks(world, actor, worldName, snapshots));
                return null;
            },
            ADJACENT_RECHECK_DELAY_MILLIS,
            TimeUnit.MILLISECONDS);

        // A failure to register the future is swallowed; the scan stays scheduled either way.
        try {
            plugin.getTaskRegistry().registerTask(future);
        } catch (Exception e) {
        }
    }

    /**
     * A neighbour counts as removed only if it is now empty; any neighbour still filled, including
     * one replaced by a different block, is skipped.
     */
    private void logRemovedAdjacentBlocks(
            World world,
            String actor,
            String worldName,
            List<BlockBreakSnapshot> snapshots) {
        if (world == null || snapshots == null || snapshots.isEmpty()) {
            return;
        }

        // One timestamp is used for the whole batch, so all entries from one scan share the same
        // time.
        long now = System.currentTimeMillis();
        cleanupRecentBreakLogs(now);
        for (BlockBreakSnapshot snapshot : snapshots) {
            Vector3i pos = snapshot.pos();
            String currentType = BlockTypeKeyResolver.fromBlockType(
                BlockComponentAccess.getBlockType(world, pos.x(), pos.y(), pos.z()));
            if (!BlockLoggingSupport.isEmptyBlockType(currentType)) {
                continue;
            }
            // Skips a neighbour the same actor already broke directly within the window, because
            // the direct path stored the same key.
            if (isRecentBreak(actor, worldName, pos, snapshot.blockTypeBase(), now)) {
                continue;
            }
            // Container contents come from the snapshot, since the block and its container are
            // gone by now.
            if (!snapshot.containerCounts().isEmpty()) {
                logContainerRemovals(actor, worldName, pos, snapshot.blockTypeBase(),
                    snapshot.containerCounts(), now);
            }
            plugin.runtime().log(new LogEntry(
                now,
                actor,
                "block_break",
                worldName,
                pos.x(),
                pos.y(),
                pos.z(),
                snapshot.data()));
            // Recorded so a direct break event or another scan for the same key inside the window
            // is not logged again.
            rememberBreak(actor, worldName, pos, snapshot.blockTypeBase(), now);
        }
    }

    private void logBlockBreak(
            String actor,
            String worldName,
            Vector3i pos,
            String blockTypeBase,
            String data) {
        long now = System.currentTimeMillis();
        // Stale entries are pruned first so the map does not grow with every break.
        cleanupRecentBreakLogs(now);
        if (isRecentBreak(actor, worldName, pos, blockTypeBase, now)) {
            return;
        }
        plugin.runtime().log(new LogEntry(
            now,
            actor,
            "block_break",
            worldName,
            pos.x(),
            pos.y(),
            pos.z(),
            data));
        rememberBreak(actor, worldName, pos, blockTypeBase, now);
    }

    private boolean isRecentBreak(
            String actor,
            String worldName,
            Vector3i pos,
            String blockTypeBase,
            long now) {
        if (pos == null) {
            return false;
        }
        Long last = recentBreakLogs.get(breakKey(actor, worldName, pos, blockTypeBase));
        // The now minus last >= 0 check means a stored time later than now is not treated as
        // recent.
        return last != null && now - last >= 0L && now - last < BREAK_DEDUP_WINDOW_MILLIS;
    }

    private void rememberBreak(
            String actor,
            String worldName,
            Vector3i pos,
            String blockTypeBase,
            long now) {
        if (pos == null) {
            return;
        }
        recentBreakLogs.put(breakKey(actor, worldName, pos, blockTypeBase), now);
    }

    private void cleanupRecentBreakLogs(long now) {
        // With now 10000 the cutoff is 9000, so an entry at 8999 is removed while one at 9000
        // stays, though isRecentBreak already treats it as expired.
        long cutoff = now - BREAK_DEDUP_WINDOW_MILLIS;
        recentBreakLogs.entrySet().removeIf(entry -> {
            Long timestamp = entry.getValue();
            return timestamp == null || timestamp < cutoff;
        });
    }

    /**
     * Null or blank parts become "unknown", so a missing actor and an actor literally named
     * "unknown" share a key; the form is actor|world|x|y|z|type.
     */
    private static String breakKey(
            String actor,
            String worldName,
            Vector3i pos,
            String blockTypeBase) {
        String keyActor = actor == null || actor.isBlank() ? "unknown" : actor;
        String keyWorld = worldName == null || worldName.isBlank() ? "unknown" : worldName;
        String keyType = blockTypeBase == null || blockTypeBase.isBlank() ? "unknown" : blockTypeBase;
        return keyActor + "|" + keyWorld + "|" + pos.x() + "|" + pos.y() + "|" + pos.z() + "|" + keyType;
    }

    /**
     * Same data layout as the target's, except that the rotation is read back from the world
     * rather than from the placement cache.
     */
    private static String buildBlockBreakData(
            World world,
            Vector3i pos,
            String blockTypeBase) {
        String data = "type=" + blockTypeBase;
        String tierStateName = world == null || pos == null
            ? null
            : BlockComponentAccess.getInteractionState(world, pos.x(), pos.y(), pos.z());
        if (tierStateName != null && !tierStateName.isBlank() && !tierStateName.equalsIgnoreCase("default")) {
            data = data + " tier=" + tierStateName;
        }
        if (world != null && pos != null) {
            String rotationToken = BlockLoggingSupport.formatRotationToken(
                BlockLoggingSupport.resolveRotationIndex(world, pos, null));
            if (rotationToken != null && !rotationToken.isBlank()) {
                data = data + " " + rotationToken;
            }
        }
        return data;
    }

    /**
     * Totals quantities per item type and data across all slots, so two slots holding 16 and 10 of
     * the same item give one entry of 26; an empty result is returned as an immutable empty map.
     */
    private static Map<ContainerItemKey, Integer> snapshotContainerCounts(ItemContainer container) {
        if (container == null || container.isEmpty()) {
            return Map.of();
        }

        Map<ContainerItemKey, Integer> counts = new LinkedHashMap<>();
        container.forEach((slot, stack) -> collectStackDelta(counts, stack));
        return counts.isEmpty() ? Map.of() : counts;
    }

    /**
     * Entries whose amount is zero or below are skipped; every other entry becomes one "remove"
     * container log at the given position.
     */
    private void logContainerRemovals(
            String actor,
            String worldName,
            Vector3i pos,
            String containerType,
            Map<ContainerItemKey, Integer> counts,
            long now) {
        if (counts == null || counts.isEmpty() || pos == null) {
            return;
        }

        int x = pos.x();
        int y = pos.y();
        int z = pos.z();
        for (Map.Entry<ContainerItemKey, Integer> entry : counts.entrySet()) {
            int amount = entry.getValue();
            if (amount <= 0) {
                continue;
            }
            ContainerItemKey key = entry.getKey();
            plugin.runtime().logContainer(new ContainerLogEntry(
                now,
                actor,
                "remove",
                worldName,
                x,
                y,
                z,
                containerType,
                key.itemType(),
                key.itemData(),
                amount));
        }
    }

    /**
     * Adds a stack's quantity to its (type, data) entry, skipping empty stacks, non-positive
     * quantities and stacks whose placed type cannot be resolved.
     */
    private static void collectStackDelta(
            Map<ContainerItemKey, Integer> counts,
            ItemStack stack) {
        if (counts == null || stack == null || ItemStack.isEmpty(stack)) {
            return;
        }

        int amount = stack.getQuantity();
        if (amount <= 0) {
            return;
        }

        String type = BlockLoggingSupport.resolvePlacedType(stack);
        if (type == null || type.isBlank()) {
            return;
        }

        String data = BlockLoggingSupport.resolveItemData(stack);
        counts.merge(new ContainerItemKey(type, data), amount, Integer::sum);
    }

    /**
     * Neighbour state captured at break time, used later once the block itself can no longer be
     * read.
     */
    private record BlockBreakSnapshot(
        Vector3i pos,
        String blockTypeBase,
        String data,
        Map<ContainerItemKey, Integer> containerCounts) {
    }
}
