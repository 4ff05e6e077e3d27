/*
 * Handles a lookup command. Only execute is required; executeNear falls back to execute and tab
 * completion offers nothing unless overridden.
 */
package net.coreprotect.lookup;

import java.util.List;

import net.coreprotect.platform.PlatformSender;

public interface LookupExecutor {
    void execute(PlatformSender sender, String label, List<String> args);

    default void executeNear(PlatformSender sender, String label, List<String> args) {
        execute(sender, label, args);
    }

    default List<String> tabComplete(PlatformSender sender, String label, List<String> args) {
        return List.of();
    }
}
