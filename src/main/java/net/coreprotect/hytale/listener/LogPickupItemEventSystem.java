/*
 * Logs interactive item pickups as block_break entries under the picking player, using the item's
 * placed type as the block type. The position is the first one found among the recently cached
 * interaction target, the camera target block, the block against the raycast hit face, and the
 * raycast target block itself. InteractionLogDedup must agree before anything is logged.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.LogEntry;

import org.joml.Vector3d;
import org.joml.Vector3i;

/** ECS system that logs interactive item pickups as block breaks at the targeted block. */
public final class LogPickupItemEventSystem extends EntityEventSystem<EntityStore, InteractivelyPickupItemEvent> {

    private final CoreProtectHytale plugin;

    public LogPickupItemEventSystem(CoreProtectHytale plugin) {
        super(InteractivelyPickupItemEvent.class);
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public void handle(
            int index,
            ArchetypeChunk<EntityStore> archetypeChunk,
            Store<EntityStore> store,
            CommandBuffer<EntityStore> commandBuffer,
            InteractivelyPickupItemEvent event) {
        CoreProtectConfig config = plugin.runtime().config();
        if (config == null || !config.playerInteractionsEnabled()) {
            return;
        }

        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        if (BlockLoggingSupport.isInspecting(plugin.runtime().inspectManager(), playerRef)) {
            return;
        }

        // Candidate positions are computed up front; the chain below picks the first one that is
        // not null.
        Vector3i cachedTarget = InteractionTargetCache.resolveRecent(playerRef);
        Vector3i cameraTarget = BlockLoggingSupport.resolveCameraTargetBlock(playerRef);
        Vector3i raycastTarget = BlockLoggingSupport.resolveRaycastTargetBlock(store, playerRef);
        Vector3d raycastHit = BlockLoggingSupport.resolveRaycastTargetLocation(store, playerRef);
        Vector3i faceOffset = BlockLoggingSupport.resolveFaceOffset(raycastTarget, raycastHit);
        // The block touching the hit face: a raycast target of (10,64,5) with face offset (0,1,0)
        // gives (10,65,5).
        Vector3i faceTarget = faceOffset == null || raycastTarget == null
            ? null
            : new Vector3i(
                raycastTarget.x() + faceOffset.x(),
                raycastTarget.y() + faceOffset.y(),
                raycastTarget.z() + faceOffset.z());
        // The priority order is cached target, then camera target, then face target, then the raw
        // raycast block; if all of them are null, nothing is logged.
        Vector3i position = cachedTarget != null ? cachedTarget
            : cameraTarget != null ? cameraTarget
            : faceTarget != null ? faceTarget
            : raycastTarget;
        if (position == null) {
            return;
        }

        ItemStack item = event.getItemStack();
        String type = BlockLoggingSupport.resolvePlacedType(item);
        // Items with no placed block type produce no entry.
        if (BlockLoggingSupport.isEmptyBlockType(type)) {
            return;
        }

        String actor = BlockLoggingSupport.resolveActor(playerRef);
        String world = BlockLoggingSupport.resolveWorldName(store, playerRef);
        String data = "type=" + type;

        // A false result from the shared interaction dedup for this actor, world, position and
        // action skips the entry.
        if (!InteractionLogDedup.shouldLog(actor, world, position.x(), position.y(), position.z(), "block_break")) {
            return;
        }

        plugin.runtime().log(new LogEntry(
            System.currentTimeMillis(),
            actor,
            "block_break",
            world,
            position.x(),
            position.y(),
            position.z(),
            data));
    }

    @Override
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }
}
