/*
 * Stand-in for the Hytale server API (not the real server): the base of a plug-in. The host calls
 * setup, start and shutdown; the registries keep what the plug-in registers so the host can
 * deliver commands, events, packets and ticks to it.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.task.TaskRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final Path dataDirectory;
    private final HytaleLogger logger;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();
    private final TaskRegistry taskRegistry = new TaskRegistry();
    private final ComponentRegistryProxy<EntityStore> entityStoreRegistry = new ComponentRegistryProxy<>(EntityStore.SYSTEMS);
    private final ComponentRegistryProxy<ChunkStore> chunkStoreRegistry = new ComponentRegistryProxy<>(ChunkStore.SYSTEMS);

    protected JavaPlugin(JavaPluginInit init) {
        this.dataDirectory = init.getDataDirectory();
        this.logger = new HytaleLogger(init.getName());
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public TaskRegistry getTaskRegistry() {
        return taskRegistry;
    }

    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public ComponentRegistryProxy<ChunkStore> getChunkStoreRegistry() {
        return chunkStoreRegistry;
    }
}
