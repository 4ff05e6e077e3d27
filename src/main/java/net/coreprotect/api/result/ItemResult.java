/*
 * Immutable record of one item row: an ItemAction with an item type, amount and data, plus an
 * entity UUID and boxed coordinates that allow null.
 */
package net.coreprotect.api.result;

import java.util.UUID;

import net.coreprotect.api.ItemAction;

public record ItemResult(
        long id,
        long timeMillis,
        String user,
        String world,
        Integer x,
        Integer y,
        Integer z,
        ItemAction action,
        String type,
        UUID entityId,
        int amount,
        String itemData,
        String data,
        int rolledBack) {}
