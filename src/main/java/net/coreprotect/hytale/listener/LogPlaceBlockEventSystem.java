/*
 * Logs block placements as block_place entries carrying the placed item's type and any rotation
 * token. Before logging, it tells the fluid packet listener about the placement. It also stores
 * the rotation token in PlacementRotationCache, where LogBreakBlockEventSystem later takes it for
 * the same world and position, so the eventual break log carries the same rotation.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.LogEntry;

import org.joml.Vector3i;

/** ECS system that logs block placements and the placing player. */
public final class LogPlaceBlockEventSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

    private final CoreProtectHytale plugin;

    public LogPlaceBlockEventSystem(CoreProtectHytale plugin) {
        super(PlaceBlockEvent.class);
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public void handle(
            int index,
            ArchetypeChunk<EntityStore> archetypeChunk,
            Store<EntityStore> store,
            CommandBuffer<EntityStore> commandBuffer,
            PlaceBlockEvent event) {
        CoreProtectConfig config = plugin.runtime().config();
        if (config == null || !config.blockPlaceEnabled()) {
            return;
        }
        if (event.isCancelled()) {
            return;
        }

        // Only entities with a PlayerRef are logged, which matches the query below.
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

        ItemStack item = event.getItemInHand();
        String actor = BlockLoggingSupport.resolveActor(playerRef);
        String world = BlockLoggingSupport.resolveWorldName(store, playerRef);
        String type = BlockLoggingSupport.resolvePlacedType(item);
        EntityStore entityStore = store.getExternalData();
        World worldObj = entityStore == null ? null : entityStore.getWorld();

        // The fluid listener may be absent; its record call runs before the guard-free logging
        // below.
        FluidPacketListener fluidListener = plugin.runtime().fluidPacketListener();
        if (fluidListener != null) {
            fluidListener.recordBlockPlacement(actor, targetBlock.x(), targetBlock.y(), targetBlock.z());
        }

        // The rotation index is resolved from the world block at the target together with the
        // event's rotation, then formatted into a token.
        Integer rotationIndex = BlockLoggingSupport.resolveRotationIndex(worldObj, targetBlock, event.getRotation());
        String rotationToken = BlockLoggingSupport.formatRotationToken(rotationIndex);
        if (rotationToken != null && !rotationToken.isBlank()) {
            // Only a non-blank token is cached, so a placement without rotation leaves nothing for
            // the break path to append.
            PlacementRotationCache.record(world, targetBlock, rotationToken);
        }

        // With a rotation token the data reads "type=<type> <token>"; without one it is just
        // "type=<type>".
        String data = "type=" + type;
        if (rotationToken != null && !rotationToken.isBlank()) {
            data = data + " " + rotationToken;
        }

        plugin.runtime().log(new LogEntry(
            System.currentTimeMillis(),
            actor,
            "block_place",
            world,
            targetBlock.x(),
            targetBlock.y(),
            targetBlock.z(),
            data));
    }

    @Override
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }
}
