/*
 * Immutable record of one entity row: an EntityAction, the entity type and UUID, extra data, and
 * boxed coordinates that allow null.
 */
package net.coreprotect.api.result;

import java.util.UUID;

import net.coreprotect.api.EntityAction;

public record EntityResult(
        long id,
        long timeMillis,
        String user,
        String world,
        Integer x,
        Integer y,
        Integer z,
        EntityAction action,
        String type,
        UUID entityId,
        String data,
        int rolledBack) {}
