/*
 * Pairs each item action (drop, pickup, destroy) with its action column string, which action()
 * returns.
 */
package net.coreprotect.api;

/** Item row {@code action} column values. */
public enum ItemAction {
    DROP("item_drop"),
    PICKUP("item_pickup"),
    DESTROY("item_destroy");

    private final String action;

    ItemAction(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }
}
