/*
 * Turns a player's block use into an inspector lookup. For each UseBlockEvent.Pre fired on an
 * entity that has a PlayerRef, it checks that the player is in inspect mode and that the helper
 * accepts the target block. It then asks the helper to send either a block lookup or a container
 * lookup. A container lookup also cancels the event.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import net.coreprotect.inspect.InspectMode;

import org.joml.Vector3i;

/**
 * ECS-based inspector hook for block + container lookups via UseBlockEvent.
 */
public final class InspectUseBlockEventSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
    private final InspectEcsHelper helper;

    public InspectUseBlockEventSystem(InspectEcsHelper helper) {
        super(UseBlockEvent.Pre.class);
        this.helper = Objects.requireNonNull(helper, "helper");
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Limits the system to entities that carry a PlayerRef, so block uses by other entities
        // never reach handle.
        return PlayerRef.getComponentType();
    }

    @Override
    public void handle(int index,
                       ArchetypeChunk<EntityStore> archetypeChunk,
                       Store<EntityStore> store,
                       CommandBuffer<EntityStore> commandBuffer,
                       UseBlockEvent.Pre event) {
        // Each early return below leaves the event uncancelled and sends no lookup.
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
        if (!helper.shouldInspect(playerRef, target)) {
            return;
        }
        InteractionType interactionType = event.getInteractionType();
        boolean isUseAction = BlockLoggingSupport.isUseAction(interactionType);
        Object blockType = event.getBlockType();
        // A container lookup needs both a use-type interaction and a container block. A non-use
        // interaction on a container block still produces a BLOCK lookup.
        boolean isContainerAction = isUseAction && helper.isContainerBlock(store, target, blockType);
        InspectMode mode = isContainerAction ? InspectMode.CONTAINER : InspectMode.BLOCK;
        // The block type is resolved only for container lookups; block lookups pass an empty
        // string.
        String inspectedTypeLower = isContainerAction ? helper.resolveBlockTypeLower(store, target) : "";
        if (isContainerAction) {
            // Only container lookups cancel the pre-use event; block lookups leave the event as it
            // was.
            event.setCancelled(true);
        }
        helper.sendLookup(playerRef, store, target, inspectedTypeLower, mode);
    }
}
