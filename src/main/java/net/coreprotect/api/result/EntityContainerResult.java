/*
 * Immutable record pairing a ContainerAction and an item amount with an entity UUID; here amount
 * comes before itemData, unlike in ContainerResult's component order.
 */
package net.coreprotect.api.result;

import java.util.UUID;

import net.coreprotect.api.ContainerAction;

public record EntityContainerResult(
        long id,
        long timeMillis,
        String user,
        String world,
        Integer x,
        Integer y,
        Integer z,
        ContainerAction action,
        UUID entityId,
        String itemType,
        int amount,
        String itemData,
        String data,
        int rolledBack) {}
