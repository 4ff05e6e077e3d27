/*
 * Logs block use events that the entity-component system raises for player entities. Only entities
 * carrying a PlayerRef are processed. The config and inspect gates run first. The target is then
 * recorded in InteractionTargetCache, and the block type is taken from the event, falling back to
 * a lookup in the store. The action counts as a pickup if either the action type or the normalized
 * interaction type or root name contains a harvesting word. Pickups are logged as "block_break"
 * and everything else as "block_interaction", each behind InteractionLogDedup.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.Objects;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.hytale.BlockTypeKeyResolver;

import org.joml.Vector3i;

public final class LogUseBlockEventSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
    private final CoreProtectHytale plugin;

    public LogUseBlockEventSystem(CoreProtectHytale plugin) {
        super(UseBlockEvent.Pre.class);
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public void handle(
            int index,
            ArchetypeChunk<EntityStore> archetypeChunk,
            Store<EntityStore> store,
            CommandBuffer<EntityStore> commandBuffer,
            UseBlockEvent.Pre event) {
        // The config is checked before anything else. Unlike the player interact listener, nothing
        // is cached when interaction logging is disabled.
        CoreProtectConfig config = plugin.runtime().config();
        if (config == null || !config.playerInteractionsEnabled()) {
            return;
        }

        // getQuery already limits this system to entities with a PlayerRef. The null check covers
        // the case where the component lookup still yields nothing.
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        if (BlockLoggingSupport.isInspecting(plugin.runtime().inspectManager(), playerRef)) {
            return;
        }

        Vector3i target = event.getTargetBlock();
        if (target == null) {
            return;
        }

        InteractionType actionType = event.getInteractionType();
        // Every block target is cached here, whatever the action. The flag records whether the
        // action counted as a use.
        InteractionTargetCache.record(playerRef, target, BlockLoggingSupport.isUseAction(actionType));

        String actor = BlockLoggingSupport.resolveActor(playerRef);
        String world = BlockLoggingSupport.resolveWorldName(store, playerRef);
        String interactionType = resolveInteractionType(event);
        String interactionRoot = resolveInteractionRoot(event);
        // The block type carried by the event is preferred. The store is only consulted when that
        // conversion comes back empty, and if both are empty the event is dropped.
        String type = BlockTypeKeyResolver.fromBlockType(event.getBlockType());
        if (BlockLoggingSupport.isEmptyBlockType(type)) {
            type = BlockLoggingSupport.resolveBlockType(store, target);
        }
        if (BlockLoggingSupport.isEmptyBlockType(type)) {
            return;
        }

        // A pickup is recognized either by the action type or by a token in the interaction names.
        // For example, a root id that normalizes to "crop_harvest" contains "harvest", so the
        // event is logged as "block_break" with only the type.
        if (BlockLoggingSupport.isPickupAction(actionType) || isPickupInteraction(interactionType, interactionRoot)) {
            if (!InteractionLogDedup.shouldLog(actor, world, target.x(), target.y(), target.z(), "block_break")) {
                return;
            }
            plugin.runtime().log(new LogEntry(
                System.currentTimeMillis(),
                actor,
                "block_break",
                world,
                target.x(),
                target.y(),
                target.z(),
                "type=" + type));
            return;
        }

        // For a use event, the data string carries the type, the interaction type and, when it
        // differs, the root id.
        String data = buildData(type, interactionType, interactionRoot);
        if (!InteractionLogDedup.shouldLog(actor, world, target.x(), target.y(), target.z(), "block_interaction")) {
            return;
        }
        plugin.runtime().log(new LogEntry(
            System.currentTimeMillis(),
            actor,
            "block_interaction",
            world,
            target.x(),
            target.y(),
            target.z(),
            data));
    }

    @Override
    public Query<EntityStore> getQuery() {
        // The query is the PlayerRef component type, so handle only runs for player entities.
        return PlayerRef.getComponentType();
    }

    private static String buildData(String type, String interactionType, String interactionRoot) {
        StringBuilder data = new StringBuilder("type=").append(type);
        if (!interactionType.isEmpty()) {
            data.append(" interaction_type=").append(interactionType);
        }
        // The root is omitted when it is empty or identical to the type label. For example, type
        // "use" with root "use" yields "type=X interaction_type=use".
        if (!interactionRoot.isEmpty() && !interactionRoot.equals(interactionType)) {
            data.append(" interaction_root=").append(interactionRoot);
        }
        return data.toString();
    }

    private static String resolveInteractionType(UseBlockEvent event) {
        if (event == null) {
            return "";
        }
        InteractionType interactionType = event.getInteractionType();
        if (interactionType == null) {
            return "";
        }
        return normalizeToken(interactionType.name());
    }

    private static String resolveInteractionRoot(UseBlockEvent event) {
        if (event == null) {
            return "";
        }
        InteractionContext context = event.getContext();
        InteractionType interactionType = event.getInteractionType();
        if (context == null || interactionType == null) {
            return "";
        }
        // The root id is looked up for the same interaction type the event reports. A missing
        // context or type yields an empty string.
        return normalizeToken(context.getRootInteractionId(interactionType));
    }

    private static String normalizeToken(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        // Values are lowercased with Locale.ROOT and each whitespace run becomes "_". A null or
        // blank input returns "".
        String normalized = trimmed.toLowerCase(Locale.ROOT).replaceAll("\\s+", "_");
        return normalized.isEmpty() ? "" : normalized;
    }

    private static boolean isPickupInteraction(String interactionType, String interactionRoot) {
        return containsPickupToken(interactionType) || containsPickupToken(interactionRoot);
    }

    private static boolean containsPickupToken(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Matching is by substring after lowercasing, so a token anywhere in the name counts. For
        // example, "auto_pickup_item" matches "pickup".
        String normalized = value.toLowerCase(Locale.ROOT);
        return normalized.contains("pickup")
            || normalized.contains("pick_up")
            || normalized.contains("harvest")
            || normalized.contains("gather")
            || normalized.contains("collect")
            || normalized.contains("forage")
            || normalized.contains("pluck");
    }
}
