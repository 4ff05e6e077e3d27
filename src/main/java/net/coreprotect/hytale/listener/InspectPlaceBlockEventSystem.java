/*
 * Runs for block-place events on player entities. While the player is in inspect mode, it cancels
 * the placement and runs a block inspect lookup at the target instead. The lookup is narrowed to
 * the type of the block already at that position.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import net.coreprotect.inspect.InspectMode;

import org.joml.Vector3i;

public final class InspectPlaceBlockEventSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
    private final InspectEcsHelper helper;

    public InspectPlaceBlockEventSystem(InspectEcsHelper helper) {
        super(PlaceBlockEvent.class);
        this.helper = Objects.requireNonNull(helper, "helper");
    }

    /**
     * Cancellation happens for every place event while inspecting, even when the click is a
     * duplicate and no lookup is sent. Placing never succeeds in inspect mode.
     */
    @Override
    public void handle(int index,
                       ArchetypeChunk<EntityStore> archetypeChunk,
                       Store<EntityStore> store,
                       CommandBuffer<EntityStore> commandBuffer,
                       PlaceBlockEvent event) {
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        Vector3i target = event.getTargetBlock();
        if (target == null) {
            return;
        }
        if (!helper.isInspecting(playerRef)) {
            return;
        }
        event.setCancelled(true);
        if (!helper.shouldInspect(playerRef, target)) {
            return;
        }
        // Because the placement is cancelled, the type read here is the block already at the
        // target, or "" if it cannot be resolved.
        String inspectedTypeLower = helper.resolveBlockTypeLower(store, target);
        helper.sendLookup(playerRef, store, target, inspectedTypeLower, InspectMode.BLOCK);
    }

    /**
     * Matches every entity that has a PlayerRef component, so handle can read it for the event's
     * entity.
     */
    @Override
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }
}
