/*
 * Stand-in for the Hytale server API (not the real server): a player picks up a block as an item
 * by interacting with it.
 */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public final class InteractivelyPickupItemEvent {
    private final ItemStack itemStack;

    public InteractivelyPickupItemEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
