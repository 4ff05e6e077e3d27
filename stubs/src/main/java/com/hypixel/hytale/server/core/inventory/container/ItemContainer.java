/*
 * Stand-in for the Hytale server API (not the real server): a fixed number of slots holding item
 * stacks (up to 100 items each). Every add or remove that changes slots is reported, as a
 * transaction, to the registered change listeners.
 */
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.event.EventRegistration;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ItemContainer {
    private static final int MAX_STACK = 100;

    private final ItemStack[] slots;
    private final List<Consumer<ItemContainerChangeEvent>> listeners = new CopyOnWriteArrayList<>();

    public ItemContainer(int capacity) {
        this.slots = new ItemStack[capacity];
    }

    public record ItemContainerChangeEvent(ItemContainer container, Transaction transaction) {
    }

    public int getCapacity() {
        return slots.length;
    }

    public synchronized boolean isEmpty() {
        for (ItemStack slot : slots) {
            if (!ItemStack.isEmpty(slot)) {
                return false;
            }
        }
        return true;
    }

    public void forEach(BiConsumer<Short, ItemStack> action) {
        ItemStack[] snapshot;
        synchronized (this) {
            snapshot = slots.clone();
        }
        for (short slot = 0; slot < snapshot.length; slot++) {
            if (!ItemStack.isEmpty(snapshot[slot])) {
                action.accept(slot, snapshot[slot]);
            }
        }
    }

    public ItemStackTransaction addItemStack(ItemStack stack) {
        List<SlotTransaction> changes = new ArrayList<>();
        int left = ItemStack.isEmpty(stack) ? 0 : stack.getQuantity();
        synchronized (this) {
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (short slot = 0; slot < slots.length && left > 0; slot++) {
                    ItemStack current = slots[slot];
                    boolean fits = pass == 0 ? !ItemStack.isEmpty(current) && current.isStackableWith(stack) : ItemStack.isEmpty(current);
                    int room = MAX_STACK - (ItemStack.isEmpty(current) ? 0 : current.getQuantity());
                    if (fits && room > 0) {
                        int moved = Math.min(room, left);
                        ItemStack after = stack.withQuantity((ItemStack.isEmpty(current) ? 0 : current.getQuantity()) + moved);
                        changes.add(new SlotTransaction(slot, current, after));
                        slots[slot] = after;
                        left -= moved;
                    }
                }
            }
        }
        return report(changes, left == 0 ? null : stack.withQuantity(left));
    }

    public ItemStackTransaction removeItemStack(ItemStack stack) {
        List<SlotTransaction> changes = new ArrayList<>();
        int left = ItemStack.isEmpty(stack) ? 0 : stack.getQuantity();
        synchronized (this) {
            for (short slot = 0; slot < slots.length && left > 0; slot++) {
                ItemStack current = slots[slot];
                if (!ItemStack.isEmpty(current) && current.isStackableWith(stack)) {
                    int moved = Math.min(current.getQuantity(), left);
                    ItemStack after = moved == current.getQuantity() ? null : current.withQuantity(current.getQuantity() - moved);
                    changes.add(new SlotTransaction(slot, current, after));
                    slots[slot] = after;
                    left -= moved;
                }
            }
        }
        return report(changes, left == 0 ? null : stack.withQuantity(left));
    }

    private ItemStackTransaction report(List<SlotTransaction> changes, ItemStack remainder) {
        ItemStackTransaction transaction = new ItemStackTransaction(changes, remainder);
        if (!changes.isEmpty()) {
            ItemContainerChangeEvent event = new ItemContainerChangeEvent(this, transaction);
            listeners.forEach(listener -> listener.accept(event));
        }
        return transaction;
    }

    public EventRegistration<Void, ItemContainerChangeEvent> registerChangeEvent(Consumer<ItemContainerChangeEvent> listener) {
        listeners.add(listener);
        return new EventRegistration<>(() -> listeners.remove(listener));
    }

    /** A container with the same stacks and no listeners. */
    public synchronized ItemContainer copy() {
        ItemContainer copy = new ItemContainer(slots.length);
        System.arraycopy(slots, 0, copy.slots, 0, slots.length);
        return copy;
    }
}
