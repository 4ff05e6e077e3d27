/*
 * Starts the plugin's reload through its running instance and passes the sender along.
 */
package net.coreprotect.command;

import java.util.List;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.message.Messages;
import net.coreprotect.platform.PlatformSender;

public final class ReloadSubcommand implements Subcommand {
    @Override
    public String name() {
        return "reload";
    }

    @Override
    public String permission() {
        return "coreprotect.reload";
    }

    @Override
    public void execute(PlatformSender sender, String label, List<String> args) {
        CoreProtectHytale plugin = CoreProtectHytale.getInstance();
        // getInstance can return null, and the sender then gets the not-ready reply instead of a
        // reload.
        if (plugin == null) {
            sender.sendMessage(Messages.coreNotReady());
            return;
        }
        plugin.reloadAsync(sender);
    }
}
