/*
 * Turns one container change transaction into net item count changes, keyed by item type and item
 * data. collectSlotTransactionsForContainer walks move and list transactions and flattens them
 * into slot transactions. calculateItemDeltas then compares each slot's stack before and after the
 * change and sums the differences per ContainerItemKey. Callers feed the first method's list into
 * the second.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ListTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.MoveTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.Transaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.coreprotect.hytale.container.ContainerItemKey;

final class ContainerTransactionSupport {
    private ContainerTransactionSupport() {
    }

    /**
     * Always returns a new list, which is empty when the transaction is null or holds no slot
     * changes.
     */
    static List<SlotTransaction> collectSlotTransactionsForContainer(Transaction transaction) {
        List<SlotTransaction> slots = new ArrayList<>();
        collectSlotTransactionsForContainer(transaction, slots);
        return slots;
    }

    /**
     * Worked example: slot 0 goes from 5 stone to 8 stone and slot 1 goes from 2 stone to empty,
     * giving stone +3 and then -2, so stone is +1. The LinkedHashMap keeps items in first-seen
     * order, and log entries come out in that order.
     */
    static Map<ContainerItemKey, Integer> calculateItemDeltas(List<SlotTransaction> slotTransactions) {
        if (slotTransactions == null || slotTransactions.isEmpty()) {
            return Map.of();
        }
        Map<ContainerItemKey, Integer> deltaByItem = new LinkedHashMap<>();
        for (SlotTransaction slotTransaction : slotTransactions) {
            if (slotTransaction == null) {
                continue;
            }
            ItemStack before = slotTransaction.getSlotBefore();
            ItemStack after = slotTransaction.getSlotAfter();
            applyDelta(deltaByItem, before, after);
        }
        return deltaByItem;
    }

    private static void collectSlotTransactionsForContainer(Transaction transaction, List<SlotTransaction> target) {
        if (transaction == null || target == null) {
            return;
        }
        if (transaction instanceof MoveTransaction<?> moveTransaction) {
            // For MOVE_TO_SELF only the add transaction is walked, and for MOVE_FROM_SELF only the
            // remove transaction. Any other move type walks both, remove first, so the other half
            // of a move does not show up as a change here.
            switch (moveTransaction.getMoveType()) {
                case MOVE_TO_SELF -> collectSlotTransactionsForContainer(moveTransaction.getAddTransaction(), target);
                case MOVE_FROM_SELF -> collectSlotTransactionsForContainer(moveTransaction.getRemoveTransaction(), target);
                default -> {
                    collectSlotTransactionsForContainer(moveTransaction.getRemoveTransaction(), target);
                    collectSlotTransactionsForContainer(moveTransaction.getAddTransaction(), target);
                }
            }
            return;
        }
        if (transaction instanceof ListTransaction<?> listTransaction) {
            List<? extends Transaction> list = listTransaction.getList();
            if (list == null || list.isEmpty()) {
                return;
            }
            for (Transaction child : list) {
                collectSlotTransactionsForContainer(child, target);
            }
            return;
        }
        // Every other kind falls through to the general collector, which applies no move-type
        // filtering.
        collectSlotTransactions(transaction, target);
    }

    /**
     * Unlike the container variant, a nested MoveTransaction here contributes both sides whatever
     * its move type. Transaction kinds not matched below add nothing.
     */
    private static void collectSlotTransactions(Transaction transaction, List<SlotTransaction> target) {
        if (transaction == null || target == null) {
            return;
        }
        if (transaction instanceof ItemStackTransaction itemStackTransaction) {
            List<? extends SlotTransaction> slots = itemStackTransaction.getSlotTransactions();
            if (slots != null && !slots.isEmpty()) {
                target.addAll(slots);
            }
            return;
        }
        if (transaction instanceof SlotTransaction slotTransaction) {
            target.add(slotTransaction);
            return;
        }
        if (transaction instanceof MoveTransaction<?> moveTransaction) {
            collectSlotTransactions(moveTransaction.getRemoveTransaction(), target);
            collectSlotTransactions(moveTransaction.getAddTransaction(), target);
            return;
        }
        if (transaction instanceof ListTransaction<?> listTransaction) {
            List<? extends Transaction> list = listTransaction.getList();
            if (list == null || list.isEmpty()) {
                return;
            }
            for (Transaction child : list) {
                collectSlotTransactions(child, target);
            }
        }
    }

    private static void applyDelta(Map<ContainerItemKey, Integer> deltaByItem, ItemStack before, ItemStack after) {
        ItemSnapshot beforeSnapshot = snapshot(before);
        ItemSnapshot afterSnapshot = snapshot(after);
        if (beforeSnapshot == null && afterSnapshot == null) {
            return;
        }
        // The same item is on both sides, so only the quantity difference counts: 10 becoming 7
        // gives -3. An unchanged count adds nothing.
        if (beforeSnapshot != null && afterSnapshot != null && beforeSnapshot.key.equals(afterSnapshot.key)) {
            int delta = afterSnapshot.amount - beforeSnapshot.amount;
            if (delta != 0) {
                addDelta(deltaByItem, beforeSnapshot.key, delta);
            }
            return;
        }
        // The items differ, or one side is empty. The old stack counts as fully removed and the
        // new one as fully added: 4 dirt replaced by 2 sand gives dirt -4 and sand +2.
        if (beforeSnapshot != null) {
            addDelta(deltaByItem, beforeSnapshot.key, -beforeSnapshot.amount);
        }
        if (afterSnapshot != null) {
            addDelta(deltaByItem, afterSnapshot.key, afterSnapshot.amount);
        }
    }

    private static void addDelta(Map<ContainerItemKey, Integer> deltaByItem, ContainerItemKey key, int delta) {
        if (key == null || delta == 0) {
            return;
        }
        // Summing can leave an entry at 0 when changes cancel out, for example +2 then -2. The
        // entry stays in the map, so readers must skip zero values.
        deltaByItem.merge(key, delta, Integer::sum);
    }

    private static ItemSnapshot snapshot(ItemStack stack) {
        // Empty stacks, quantities of zero or less, and stacks whose type cannot be resolved yield
        // null, so they count as no item at all.
        if (stack == null || ItemStack.isEmpty(stack)) {
            return null;
        }
        int amount = stack.getQuantity();
        if (amount <= 0) {
            return null;
        }
        String type = BlockLoggingSupport.resolvePlacedType(stack);
        if (type == null || type.isBlank()) {
            return null;
        }
        String data = BlockLoggingSupport.resolveItemData(stack);
        return new ItemSnapshot(new ContainerItemKey(type, data), amount);
    }

    private record ItemSnapshot(ContainerItemKey key, int amount) {
    }
}
