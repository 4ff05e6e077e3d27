/*
 * Records every chat message that starts with a slash as a "command" log entry, together with the
 * player's block position and world name. enable registers a single inbound packet watcher and
 * disable removes it. The watcher does the cheap checks first. It then hands the logging step to
 * the player's world, or runs it inline when no world can be found. The config flag is read again
 * inside logCommand, so a flag turned off before the queued task runs still stops the entry.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.ChatMessage;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.io.adapter.PlayerPacketWatcher;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.LogEntry;

import org.joml.Vector3i;

public final class CommandPacketListener {
    private final CoreProtectHytale plugin;
    /**
     * Volatile so that enable and disable see each other's writes across threads; null means no
     * watcher is registered.
     */
    private volatile PacketFilter inboundFilter;

    public CommandPacketListener(CoreProtectHytale plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void enable() {
        // The early return keeps a second enable from registering a second watcher, which would
        // log every command twice.
        if (inboundFilter != null) {
            return;
        }
        inboundFilter = PacketAdapters.registerInbound((PlayerPacketWatcher) this::onInboundPacket);
    }

    public void disable() {
        PacketFilter filter = inboundFilter;
        if (filter != null) {
            PacketAdapters.deregisterInbound(filter);
            inboundFilter = null;
        }
    }

    private void onInboundPacket(PlayerRef playerRef, Packet packet) {
        if (playerRef == null || packet == null) {
            return;
        }
        if (!(packet instanceof ChatMessage chatMessage)) {
            return;
        }
        String message = chatMessage.message;
        // Needs at least one character after the slash: "/" alone is skipped, while "/home"
        // passes.
        if (message == null || message.length() <= 1 || message.charAt(0) != '/') {
            return;
        }
        CoreProtectConfig config = plugin.runtime().config();
        if (config == null || !config.playerCommandsEnabled()) {
            return;
        }
        Ref<EntityStore> reference = playerRef.getReference();
        if (reference == null) {
            return;
        }
        Store<EntityStore> store = reference.getStore();
        EntityStore entityStore = store == null ? null : store.getExternalData();
        World world = entityStore == null ? null : entityStore.getWorld();
        // The message text and store are captured now, because the task may run later on the
        // world's thread.
        Runnable task = () -> logCommand(playerRef, store, message);
        if (world != null) {
            world.execute(task);
        } else {
            task.run();
        }
    }

    private void logCommand(PlayerRef playerRef, Store<EntityStore> store, String message) {
        if (playerRef == null || message == null || message.isBlank()) {
            return;
        }
        CoreProtectConfig config = plugin.runtime().config();
        if (config == null || !config.playerCommandsEnabled()) {
            return;
        }
        Vector3i position = BlockLoggingSupport.resolvePlayerBlockPosition(playerRef);
        // The entry is dropped when the position or the world name cannot be resolved, so every
        // stored command carries coordinates and a world.
        if (position == null) {
            return;
        }
        String worldName = BlockLoggingSupport.resolveWorldName(store, playerRef);
        if (worldName == null || worldName.isBlank()) {
            return;
        }
        String actor = BlockLoggingSupport.resolveActor(playerRef);
        plugin.runtime().log(new LogEntry(
                System.currentTimeMillis(),
                actor,
                "command",
                worldName,
                position.x(),
                position.y(),
                position.z(),
                message
        ));
    }
}
