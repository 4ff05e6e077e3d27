/*
 * Defines the recognized history action names and groups them by kind. It also turns user-typed
 * action names or alias words into the set of actions to filter on.
 */
package net.coreprotect.history;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Canonical history action types, aliases, and summary grouping. */
public final class HistoryActions {
    public static final Set<String> ENTITY = Set.of("entity_spawn", "entity_remove", "entity_move", "entity_interaction", "entity_kill");
    public static final Set<String> ITEM = Set.of("item_drop", "item_pickup", "item_destroy");
    public static final Set<String> TRANSACTION = Set.of("entity_container_add", "entity_container_remove");
    public static final Set<String> ALL = Stream.of(ENTITY, ITEM, TRANSACTION).flatMap(Set::stream).collect(Collectors.toUnmodifiableSet());
    /**
     * Holds every action except entity_move and entity_interaction.
     */
    public static final Set<String> SUMMARY = Set.of("entity_spawn", "entity_remove", "entity_kill", "item_drop", "item_pickup", "item_destroy", "entity_container_add", "entity_container_remove");

    private HistoryActions() {
    }

    /**
     * Container transactions count as item actions, alongside drops, pickups and destroys.
     */
    public static boolean isItem(String action) {
        return ITEM.contains(action) || TRANSACTION.contains(action);
    }

    /**
     * Hyphens are first turned into underscores, so "item-drop" matches item_drop exactly.
     * Otherwise aliases are matched against the raw input, which is why both spellings of
     * entity-container are listed. Unknown words return null rather than an empty set.
     */
    public static Set<String> parse(String value) {
        String canonical = value.replace('-', '_');
        if (ALL.contains(canonical)) {
            return Set.of(canonical);
        }
        return switch (value) {
            case "entity", "entities" -> ENTITY;
            case "kill", "kills" -> Set.of("entity_kill");
            case "item", "items" -> ITEM;
            case "item+", "+item", "pickup" -> Set.of("item_pickup");
            case "item-", "-item", "drop" -> Set.of("item_drop", "item_destroy");
            case "entity-container", "entity_container", "entity-transaction" -> TRANSACTION;
            default -> null;
        };
    }
}
