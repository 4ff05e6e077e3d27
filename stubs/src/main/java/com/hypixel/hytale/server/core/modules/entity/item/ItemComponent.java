/*
 * Stand-in for the Hytale server API (not the real server): the stack a dropped item entity
 * carries, and whether a player picked it up.
 */
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ItemComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>(ItemComponent.class);

    private volatile ItemStack itemStack;
    private volatile boolean removedByPlayerPickup;

    public ItemComponent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() {
        return TYPE;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public boolean isRemovedByPlayerPickup() {
        return removedByPlayerPickup;
    }

    public void setRemovedByPlayerPickup(boolean removedByPlayerPickup) {
        this.removedByPlayerPickup = removedByPlayerPickup;
    }
}
