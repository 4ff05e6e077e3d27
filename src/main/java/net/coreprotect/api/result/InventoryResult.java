/*
 * Immutable record covering container, entity-container and item rows; source tells which kind,
 * and action is a raw string rather than one of the action enums.
 */
package net.coreprotect.api.result;

import java.util.UUID;

import net.coreprotect.api.InventorySource;

public record InventoryResult(
        long id,
        long timeMillis,
        String user,
        String world,
        Integer x,
        Integer y,
        Integer z,
        InventorySource source,
        String action,
        String itemType,
        int amount,
        String itemData,
        UUID entityId,
        int rolledBack) {}
