/*
 * Logs non-command chat messages as "chat" entries at the sender's block position and world. The
 * event handler filters on the config flag, blank content, a leading slash and cancellation. It
 * then hands the write to the sender's world through world.execute when that world can be reached,
 * and otherwise runs it on the calling thread.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.hytale.HytaleEventListener;

import org.joml.Vector3i;

/**
 * Logs player chat messages.
 *
 */
public final class ChatLoggingListener implements HytaleEventListener {
    private final CoreProtectHytale plugin;

    public ChatLoggingListener(CoreProtectHytale plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public void register(EventRegistry eventRegistry) {
        eventRegistry.register(PlayerChatEvent.class, this::onPlayerChat);
    }

    private void onPlayerChat(PlayerChatEvent event) {
        if (event == null) {
            return;
        }
        CoreProtectConfig config = this.plugin.runtime().config();
        if (config == null || !config.playerMessagesEnabled()) {
            return;
        }
        String message = event.getContent();
        if (message == null || message.isBlank()) {
            return;
        }
        // Exclude commands
        if (message.startsWith("/")) {
            return;
        }
        // Cancelled messages are still logged when logCancelledChat is on.
        if (event.isCancelled() && !config.logCancelledChat()) {
            return;
        }

        PlayerRef playerRef = event.getSender();
        if (playerRef == null) {
            return;
        }

        // The store is captured here and passed into the task, where it feeds world-name
        // resolution.
        // A player with no entity reference, as while joining or leaving a world, gives no store.
        Ref<EntityStore> ref = playerRef.getReference();
        Store<EntityStore> store = ref == null ? null : ref.getStore();
        EntityStore entityStore = store == null ? null : store.getExternalData();
        World world = entityStore == null ? null : entityStore.getWorld();
        Runnable task = () -> logChat(playerRef, store, message);
        if (world != null) {
            world.execute(task);
        } else {
            task.run();
        }
    }

    /**
     * Re-reads the config when the task runs, so the flag at that moment decides. A player whose
     * position cannot be read is skipped, and the full message text becomes the entry's data.
     */
    private void logChat(PlayerRef playerRef, Store<EntityStore> store, String message) {
        if (playerRef == null) {
            return;
        }
        if (message == null || message.isBlank()) {
            return;
        }

        CoreProtectConfig config = this.plugin.runtime().config();
        if (config == null || !config.playerMessagesEnabled()) {
            return;
        }

        Vector3i position = BlockLoggingSupport.resolvePlayerBlockPosition(playerRef);
        if (position == null) {
            return;
        }

        String worldName = BlockLoggingSupport.resolveWorldName(store, playerRef);
        if (worldName == null || worldName.isBlank()) {
            return;
        }

        // The actor is the username, or the UUID text when the username is blank.
        String actor = BlockLoggingSupport.resolveActor(playerRef);
        this.plugin.runtime().log(new LogEntry(
            System.currentTimeMillis(),
            actor,
            "chat",
            worldName,
            position.x(),
            position.y(),
            position.z(),
            message
        ));
    }
}
