/*
 * Turns player interact events into block log entries. Each event is checked in order: is it live,
 * who is the player, and what is the target, either the clicked block or the floored position of a
 * clicked entity. The block target is then recorded in InteractionTargetCache. Next come the
 * config and inspect gates. Finally the action is sorted: pickup actions become "block_break"
 * entries and use actions become "block_interaction" entries, both passing through
 * InteractionLogDedup before plugin.runtime().log. Any missing piece along the way ends the
 * handler silently.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.event.events.player.PlayerInteractEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.Objects;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.hytale.HytaleEventListener;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class LogPlayerInteractListener implements HytaleEventListener {
    private final CoreProtectHytale plugin;

    public LogPlayerInteractListener(CoreProtectHytale plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public void register(EventRegistry eventRegistry) {
        eventRegistry.register(PlayerInteractEvent.class, this::onPlayerInteract);
    }

    private void onPlayerInteract(PlayerInteractEvent event) {
        // Cancelled events are skipped, so interactions the server refused never reach the cache
        // or the log.
        if (event == null || event.isCancelled()) {
            return;
        }
        Ref<EntityStore> playerEntityRef = event.getPlayerRef();
        if (playerEntityRef == null) {
            return;
        }
        Store<EntityStore> store = playerEntityRef.getStore();
        if (store == null) {
            return;
        }
        PlayerRef playerRef = store.getComponent(playerEntityRef, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }

        InteractionType actionType = event.getActionType();
        Vector3i targetBlock = event.getTargetBlock();
        // A block target takes priority. Only when there is none does the entity position stand in
        // as the target. If neither exists, nothing at all is done, not even the cache record.
        Vector3i target = targetBlock != null ? targetBlock : resolveEntityTarget(event);
        if (target == null) {
            return;
        }

        if (targetBlock != null) {
            // The cache is written before the config and inspect checks. It is therefore updated
            // even when interaction logging is off or the player is inspecting. Entity-derived
            // targets are never cached.
            InteractionTargetCache.record(playerRef, targetBlock, BlockLoggingSupport.isUseAction(actionType));
        }

        CoreProtectConfig config = plugin.runtime().config();
        if (config == null || !config.playerInteractionsEnabled()) {
            return;
        }
        // Clicks made while inspecting are not logged.
        if (BlockLoggingSupport.isInspecting(plugin.runtime().inspectManager(), playerRef)) {
            return;
        }

        // A pickup is logged only against a real block target. An entity position is never logged
        // as a block break.
        if (BlockLoggingSupport.isPickupAction(actionType)) {
            if (targetBlock == null) {
                return;
            }
            String type = BlockLoggingSupport.resolveBlockType(store, targetBlock);
            if (BlockLoggingSupport.isEmptyBlockType(type)) {
                return;
            }
            String actor = BlockLoggingSupport.resolveActor(playerRef);
            String world = BlockLoggingSupport.resolveWorldName(store, playerRef);
            // The same actor, world, coordinates and action name are passed to the dedup check as
            // are stored in the entry. A repeated pickup that the check rejects writes nothing.
            if (!InteractionLogDedup.shouldLog(actor, world, targetBlock.x(), targetBlock.y(), targetBlock.z(), "block_break")) {
                return;
            }
            plugin.runtime().log(new LogEntry(
                System.currentTimeMillis(),
                actor,
                "block_break",
                world,
                targetBlock.x(),
                targetBlock.y(),
                targetBlock.z(),
                "type=" + type));
            return;
        }

        if (!BlockLoggingSupport.isUseAction(actionType)) {
            return;
        }

        // Here the target may be a floored entity position, so the block type is whatever block
        // sits at that coordinate.
        String type = BlockLoggingSupport.resolveBlockType(store, target);
        if (BlockLoggingSupport.isEmptyBlockType(type)) {
            return;
        }
        String actor = BlockLoggingSupport.resolveActor(playerRef);
        String world = BlockLoggingSupport.resolveWorldName(store, playerRef);
        String data = buildData(type, actionType);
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

    private static Vector3i resolveEntityTarget(PlayerInteractEvent event) {
        if (event.getTargetEntity() == null) {
            return null;
        }
        Ref<EntityStore> targetRef = event.getTargetRef();
        if (targetRef == null) {
            return null;
        }
        Store<EntityStore> store = targetRef.getStore();
        if (store == null) {
            return null;
        }
        TransformComponent transform = store.getComponent(targetRef, TransformComponent.getComponentType());
        if (transform == null) {
            return null;
        }
        Vector3d pos = transform.getPosition();
        if (pos == null) {
            return null;
        }
        // Math.floor is used instead of a plain int cast so negative coordinates round down to the
        // block that contains them. For example, x = -0.5 gives -1, whereas a cast would give 0.
        int x = (int) Math.floor(pos.x());
        int y = (int) Math.floor(pos.y());
        int z = (int) Math.floor(pos.z());
        return new Vector3i(x, y, z);
    }

    /**
     * The result has the form "type=<type> interaction_type=<label>". The label part is dropped
     * when the action type is null.
     */
    private static String buildData(String type, InteractionType actionType) {
        StringBuilder data = new StringBuilder("type=").append(type);
        String label = normalizeInteraction(actionType);
        if (!label.isEmpty()) {
            data.append(" interaction_type=").append(label);
        }
        return data.toString();
    }

    private static String normalizeInteraction(InteractionType actionType) {
        if (actionType == null) {
            return "";
        }
        // Locale.ROOT keeps the lowercasing independent of the server locale. Any run of
        // whitespace in the name becomes a single underscore.
        String name = actionType.name().trim().toLowerCase(Locale.ROOT);
        return name.replaceAll("\\s+", "_");
    }
}
