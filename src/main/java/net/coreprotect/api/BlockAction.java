/*
 * Pairs each block action with the string stored in a block row's action column, which action()
 * returns.
 */
package net.coreprotect.api;

/** Block row {@code action} column values. */
public enum BlockAction {
    PLACE("block_place"),
    BREAK("block_break"),
    INTERACTION("block_interaction");

    private final String action;

    BlockAction(String action) {
        this.action = action;
    }

    /** Database {@code action} value for this block action. */
    public String action() {
        return action;
    }
}
