/*
 * Reverts the sender's last rollback or restore.
 */
package net.coreprotect.rollback;

import net.coreprotect.platform.PlatformSender;

public interface UndoExecutor {
    void undo(PlatformSender sender);
}
