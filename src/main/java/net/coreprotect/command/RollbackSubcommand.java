/*
 * Exposes "rollback" (aliases rb, ro) under the coreprotect.rollback permission and hands each call to the
 * shared RollbackRestoreExecutor in ROLLBACK mode.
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
 * {@code /coreprotect rollback <params>} — rolls back logged changes through the {@link RollbackRestoreExecutor}.
 */
public final class RollbackSubcommand implements Subcommand {

    private final RollbackRestoreExecutor executor;

    public RollbackSubcommand(final RollbackRestoreExecutor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    @Override
    public String name() {
        return "rollback";
    }

    @Override
    public Set<String> aliases() {
        return Set.of("rb", "ro");
    }

    @Override
    public String permission() {
        return Permissions.ROLLBACK;
    }

    @Override
    public void execute(final PlatformSender sender, final String label, final List<String> args) {
        executor.execute(sender, label, RollbackMode.ROLLBACK, args);
    }
}
