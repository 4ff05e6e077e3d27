/*
 * Immutable record of one container row: a ContainerAction on an amount of an item type within a
 * container type, at boxed coordinates that allow null.
 */
package net.coreprotect.api.result;

import net.coreprotect.api.ContainerAction;

public record ContainerResult(
        long id,
        long timeMillis,
        String user,
        String world,
        Integer x,
        Integer y,
        Integer z,
        ContainerAction action,
        String containerType,
        String itemType,
        String itemData,
        int amount,
        int rolledBack) {}
