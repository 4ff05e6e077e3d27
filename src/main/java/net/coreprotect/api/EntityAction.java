/*
 * Pairs each entity action, from spawn through kill, with the string stored in an entity row's
 * action column, which action() returns.
 */
package net.coreprotect.api;

/** Entity row {@code action} column values. */
public enum EntityAction {
    SPAWN("entity_spawn"),
    REMOVE("entity_remove"),
    MOVE("entity_move"),
    INTERACTION("entity_interaction"),
    KILL("entity_kill");

    private final String action;

    EntityAction(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }
}
