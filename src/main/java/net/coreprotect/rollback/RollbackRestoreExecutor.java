/*
 * Runs a rollback or restore for a sender from the arguments typed after the subcommand.
 */
package net.coreprotect.rollback;

import java.util.List;

import net.coreprotect.platform.PlatformSender;

public interface RollbackRestoreExecutor {
    void execute(PlatformSender sender, String label, RollbackMode mode, List<String> args);
}
