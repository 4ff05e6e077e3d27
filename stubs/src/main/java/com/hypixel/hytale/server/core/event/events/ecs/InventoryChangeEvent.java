/*
 * Stand-in for the Hytale server API (not the real server): an entity's inventory changed.
 */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.transaction.Transaction;

public final class InventoryChangeEvent {
    private final Transaction transaction;

    public InventoryChangeEvent(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
