/*
 * Stand-in for the Hytale server API (not the real server): several changes made as one.
 */
package com.hypixel.hytale.server.core.inventory.transaction;

import java.util.List;

public final class ListTransaction<T extends Transaction> implements Transaction {
    private final List<T> list;

    public ListTransaction(List<T> list) {
        this.list = List.copyOf(list);
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public boolean succeeded() {
        return list.stream().allMatch(Transaction::succeeded);
    }
}
