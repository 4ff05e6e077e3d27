/*
 * Stand-in for the Hytale server API (not the real server): players pick up the dropped items
 * within 1.5 blocks of them. What fits goes into the player's inventory; an item entity taken
 * whole is removed, one taken in part keeps the rest.
 */
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.item.PickupItemComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PlayerItemEntityPickupSystem extends EntityTickingSystem<EntityStore> {
    private static final double REACH = 1.5;

    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(ItemComponent.getComponentType(), TransformComponent.getComponentType(),
                Query.not(PickupItemComponent.getComponentType()));
    }

    @Override
    public void tick(float deltaTime, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
            CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> item = chunk.getReferenceTo(index);
        ItemComponent component = store.getComponent(item, ItemComponent.getComponentType());
        TransformComponent where = store.getComponent(item, TransformComponent.getComponentType());
        if (component == null || where == null) {
            return;
        }
        for (Ref<EntityStore> player : store.getEntities()) {
            TransformComponent transform = store.getComponent(player, TransformComponent.getComponentType());
            if (store.getComponent(player, PlayerRef.getComponentType()) == null || transform == null
                    || store.getComponent(player, InventoryComponent.getComponentType()) == null
                    || transform.getPosition().distance(where.getPosition()) > REACH) {
                continue;
            }
            ItemStack left = InventoryComponent.getCombined(store, player, InventoryComponent.STORAGE_HOTBAR_BACKPACK)
                    .addItemStack(component.getItemStack()).getRemainder();
            if (ItemStack.isEmpty(left)) {
                component.setRemovedByPlayerPickup(true);
                store.removeEntity(item, RemoveReason.REMOVE);
                return;
            }
            component.setItemStack(left);
        }
    }
}
