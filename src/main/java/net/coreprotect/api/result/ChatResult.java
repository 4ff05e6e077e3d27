/*
 * Immutable chat row with the same fields as CommandResult; the boxed coordinates allow null.
 */
package net.coreprotect.api.result;

public record ChatResult(
        long id, long timeMillis, String user, String world, Integer x, Integer y, Integer z, String message) {}
