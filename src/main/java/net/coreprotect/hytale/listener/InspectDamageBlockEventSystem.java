/*
 * Handles block-damage events from players in inspect mode, in the same way as the break handler.
 * The damage is cancelled unless InteractionTargetCache shows the player just used that block. A
 * block lookup is sent when the helper agrees to inspect the target. Events from players who are
 * not inspecting, or with no target block, pass through unchanged.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.Objects;

import net.coreprotect.hytale.BlockTypeKeyResolver;
import net.coreprotect.inspect.InspectMode;

import org.joml.Vector3i;

public final class InspectDamageBlockEventSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {

    private final InspectEcsHelper helper;

    public InspectDamageBlockEventSystem(InspectEcsHelper helper) {
        super(DamageBlockEvent.class);
        this.helper = Objects.requireNonNull(helper, "helper");
    }

    @Override
    public void handle(
            int index,
            ArchetypeChunk<EntityStore> archetypeChunk,
            Store<EntityStore> store,
            CommandBuffer<EntityStore> commandBuffer,
            DamageBlockEvent event) {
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

        // Inspecting players don't damage blocks, unless they just used this block.
        if (!InteractionTargetCache.isRecentUse(playerRef, target)) {
            // Cancelling comes before shouldInspect, so damage stays blocked even when that check
            // then skips the lookup.
            event.setCancelled(true);
        }
        if (!helper.shouldInspect(playerRef, target)) {
            return;
        }

        // The type key is lowercased with Locale.ROOT, so the result does not depend on the
        // server's default locale.
        String inspectedTypeLower = BlockTypeKeyResolver.fromBlockType(event.getBlockType()).toLowerCase(Locale.ROOT);
        helper.sendLookup(playerRef, store, target, inspectedTypeLower, InspectMode.BLOCK);
    }

    /**
     * Restricts delivery to player entities, the only ones that can be in inspect mode here.
     */
    @Override
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }
}
