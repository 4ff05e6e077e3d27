/*
 * Stand-in for the Hytale server API (not the real server): the entity side of a world (players,
 * NPCs, dropped items).
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.modules.entity.item.ItemMergeSystem;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerItemEntityPickupSystem;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EntityStore {
    /** The systems every entity store runs: the server's own item systems and the plug-ins'. */
    public static final List<ISystem<EntityStore>> SYSTEMS =
            new CopyOnWriteArrayList<>(List.of(new ItemMergeSystem(), new PlayerItemEntityPickupSystem()));

    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(this, SYSTEMS);
    }

    public World getWorld() {
        return world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }
}
