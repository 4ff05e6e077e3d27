/*
 * Immutable record of one block row, tying a BlockAction to a block type and data; the boxed
 * coordinates allow null.
 */
package net.coreprotect.api.result;

import net.coreprotect.api.BlockAction;

public record BlockResult(
        long id,
        long timeMillis,
        String user,
        String world,
        Integer x,
        Integer y,
        Integer z,
        BlockAction action,
        String type,
        String data,
        int rolledBack) {}
