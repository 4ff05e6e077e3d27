/*
 * Immutable command row with the same fields as ChatResult; the boxed coordinates allow null.
 */
package net.coreprotect.api.result;

public record CommandResult(
        long id, long timeMillis, String user, String world, Integer x, Integer y, Integer z, String message) {}
