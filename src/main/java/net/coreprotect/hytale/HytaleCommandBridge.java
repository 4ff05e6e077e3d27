/*
 * Gates each command and each tab completion on the base-command permission before delegating to
 * CommandRouter. After a permitted command runs, it triggers the update notification.
 */
package net.coreprotect.hytale;

import java.util.List;
import java.util.Objects;

import net.coreprotect.command.CommandRouter;
import net.coreprotect.message.Messages;
import net.coreprotect.permission.Permissions;
import net.coreprotect.platform.PlatformSender;
import net.coreprotect.services.UpdateCheckService;

public final class HytaleCommandBridge {
    private final CommandRouter router;

    public HytaleCommandBridge(CommandRouter router) {
        this.router = Objects.requireNonNull(router, "router");
    }

    public boolean execute(PlatformSender sender, String label, List<String> args) {
        if (!Permissions.canUseBaseCommand(sender, label)) {
            sender.sendMessage(Messages.noPermission());
            // A denied sender gets a message and true, and the router is never reached.
            return true;
        }
        boolean result = router.execute(sender, label, args);
        // Runs after routing whatever the router returned, but only for senders who passed the
        // permission check.
        UpdateCheckService.notifyOnCommand(sender);
        return result;
    }

    public List<String> tabComplete(PlatformSender sender, String label, List<String> args) {
        if (!Permissions.canUseBaseCommand(sender, label)) {
            // Denied senders get no suggestions at all.
            return List.of();
        }
        return router.tabComplete(sender, args);
    }
}
