/*
 * Handles block-break events from players in inspect mode. The break is cancelled unless
 * InteractionTargetCache shows the player just used that same block. If the helper also agrees to
 * inspect the target, a block lookup is sent to the player. Events from players who are not
 * inspecting, or with no target block, are left as they are.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.Objects;

import net.coreprotect.hytale.BlockTypeKeyResolver;
import net.coreprotect.inspect.InspectMode;

import org.joml.Vector3i;

public final class InspectBreakBlockEventSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    private final InspectEcsHelper helper;

    public InspectBreakBlockEventSystem(InspectEcsHelper helper) {
        super(BreakBlockEvent.class);
        this.helper = Objects.requireNonNull(helper, "helper");
    }

    @Override
    public void handle(
            int index,
            ArchetypeChunk<EntityStore> archetypeChunk,
            Store<EntityStore> store,
            CommandBuffer<EntityStore> commandBuffer,
            BreakBlockEvent event) {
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

        // Inspecting players don't break blocks, unless they just used this block.
        if (!InteractionTargetCache.isRecentUse(playerRef, target)) {
            // Cancelling comes before the shouldInspect check, so the break stays blocked even
            // when no lookup is sent.
            event.setCancelled(true);
        }

        if (!helper.shouldInspect(playerRef, target)) {
            return;
        }

        // Locale.ROOT keeps the lowercased type key the same whatever the server's default locale
        // is.
        String inspectedTypeLower = BlockTypeKeyResolver.fromBlockType(event.getBlockType()).toLowerCase(Locale.ROOT);
        helper.sendLookup(playerRef, store, target, inspectedTypeLower, InspectMode.BLOCK);
    }

    /**
     * Only entities with a PlayerRef get these events, although handle still checks for a null
     * PlayerRef.
     */
    @Override
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }
}
