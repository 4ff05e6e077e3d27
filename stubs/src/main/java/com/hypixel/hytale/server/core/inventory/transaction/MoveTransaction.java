/*
 * Stand-in for the Hytale server API (not the real server): a move between two containers: the
 * slot it was taken from and the change that received it.
 */
package com.hypixel.hytale.server.core.inventory.transaction;

public final class MoveTransaction<T extends Transaction> implements Transaction {
    private final MoveType moveType;
    private final SlotTransaction removeTransaction;
    private final T addTransaction;

    public MoveTransaction(MoveType moveType, SlotTransaction removeTransaction, T addTransaction) {
        this.moveType = moveType;
        this.removeTransaction = removeTransaction;
        this.addTransaction = addTransaction;
    }

    public MoveType getMoveType() {
        return moveType;
    }

    public SlotTransaction getRemoveTransaction() {
        return removeTransaction;
    }

    public T getAddTransaction() {
        return addTransaction;
    }

    @Override
    public boolean succeeded() {
        return removeTransaction.succeeded() && addTransaction.succeeded();
    }
}
