/*
 * Stand-in for the Hytale server API (not the real server): the stack of one slot before and after
 * a change.
 */
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public final class SlotTransaction implements Transaction {
    private final short slot;
    private final ItemStack slotBefore;
    private final ItemStack slotAfter;

    public SlotTransaction(short slot, ItemStack slotBefore, ItemStack slotAfter) {
        this.slot = slot;
        this.slotBefore = slotBefore;
        this.slotAfter = slotAfter;
    }

    public short getSlot() {
        return slot;
    }

    public ItemStack getSlotBefore() {
        return slotBefore;
    }

    public ItemStack getSlotAfter() {
        return slotAfter;
    }

    @Override
    public boolean succeeded() {
        return true;
    }
}
