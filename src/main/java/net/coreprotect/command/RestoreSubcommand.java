/*
 * Exposes "restore" (aliases rs, re) under the coreprotect.restore permission and hands each call to the
 * shared RollbackRestoreExecutor in RESTORE mode.
 */
package net.coreprotect.command;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.coreprotect.permission.Permissions;
import net.coreprotect.platform.PlatformSender;
import net.coreprotect.rollback.RollbackMode;
import net.coreprotect.rollback.RollbackRestoreExecutor;

/**
 * {@code /coreprotect restore <params>} — restores rolled-back changes through the {@link RollbackRestoreExecutor}.
 */
public final class RestoreSubcommand implements Subcommand {

    private final RollbackRestoreExecutor executor;

    public RestoreSubcommand(final RollbackRestoreExecutor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    @Override
    public String name() {
        return "restore";
    }

    @Override
    public Set<String> aliases() {
        return Set.of("rs", "re");
    }

    @Override
    public String permission() {
        return Permissions.RESTORE;
    }

    @Override
    public void execute(final PlatformSender sender, final String label, final List<String> args) {
        executor.execute(sender, label, RollbackMode.RESTORE, args);
    }
}
