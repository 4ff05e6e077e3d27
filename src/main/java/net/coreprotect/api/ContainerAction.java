/*
 * Pairs each container action with the string stored in a container row's action column, returned
 * by action().
 */
package net.coreprotect.api;

/** Container {@code action} column values used in container rows. */
public enum ContainerAction {
    ADD("add"),
    REMOVE("remove");

    private final String action;

    ContainerAction(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }
}
