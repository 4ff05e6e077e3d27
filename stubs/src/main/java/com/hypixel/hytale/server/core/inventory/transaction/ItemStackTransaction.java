/*
 * Stand-in for the Hytale server API (not the real server): adding or removing a stack: the slots
 * it changed and what could not be moved. It succeeded when nothing remains.
 */
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;

public final class ItemStackTransaction implements Transaction {
    private final List<SlotTransaction> slotTransactions;
    private final ItemStack remainder;

    public ItemStackTransaction(List<SlotTransaction> slotTransactions, ItemStack remainder) {
        this.slotTransactions = List.copyOf(slotTransactions);
        this.remainder = remainder;
    }

    public List<SlotTransaction> getSlotTransactions() {
        return slotTransactions;
    }

    public ItemStack getRemainder() {
        return remainder;
    }

    @Override
    public boolean succeeded() {
        return ItemStack.isEmpty(remainder);
    }
}
