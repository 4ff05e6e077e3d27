/*
 * Stand-in for the Hytale server API (not the real server): several containers used as one; a
 * stack fills them in order.
 */
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public final class CombinedItemContainer extends ItemContainer {
    private final List<ItemContainer> parts;

    public CombinedItemContainer(List<ItemContainer> parts) {
        super(0);
        this.parts = List.copyOf(parts);
    }

    /** The flags (fill all stacks, keep order, notify) make no difference in the stand-in. */
    public ItemStackTransaction addItemStack(ItemStack stack, boolean allOrNothing, boolean filter, boolean notify) {
        return addItemStack(stack);
    }

    @Override
    public ItemStackTransaction addItemStack(ItemStack stack) {
        return acrossParts(stack, ItemContainer::addItemStack);
    }

    @Override
    public ItemStackTransaction removeItemStack(ItemStack stack) {
        return acrossParts(stack, ItemContainer::removeItemStack);
    }

    private ItemStackTransaction acrossParts(ItemStack stack, BiFunction<ItemContainer, ItemStack, ItemStackTransaction> change) {
        List<SlotTransaction> changes = new ArrayList<>();
        ItemStack left = stack;
        for (ItemContainer part : parts) {
            if (ItemStack.isEmpty(left)) {
                break;
            }
            ItemStackTransaction transaction = change.apply(part, left);
            changes.addAll(transaction.getSlotTransactions());
            left = transaction.getRemainder();
        }
        return new ItemStackTransaction(changes, left);
    }

    @Override
    public boolean isEmpty() {
        return parts.stream().allMatch(ItemContainer::isEmpty);
    }

    /** Slots are numbered across the parts, in order. */
    @Override
    public void forEach(BiConsumer<Short, ItemStack> action) {
        short offset = 0;
        for (ItemContainer part : parts) {
            short base = offset;
            part.forEach((slot, stack) -> action.accept((short) (base + slot), stack));
            offset += part.getCapacity();
        }
    }
}
