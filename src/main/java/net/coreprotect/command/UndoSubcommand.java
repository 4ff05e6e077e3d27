/*
 * Exposes "undo" under the coreprotect.restore permission and hands each call straight to the
 * UndoExecutor it was constructed with.
 */
package net.coreprotect.command;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.coreprotect.platform.PlatformSender;
import net.coreprotect.rollback.UndoExecutor;

/**
 * {@code /coreprotect undo} — delegates to the {@link UndoExecutor} for the calling sender.
 */
public final class UndoSubcommand implements Subcommand {

    /**
     * The executor is required at construction time and is never replaced afterwards.
     */
    private final UndoExecutor executor;

    /**
     * @param executor undo executor backing this subcommand
     */
    public UndoSubcommand(final UndoExecutor executor) {
        // A null executor fails here with a NullPointerException, not later when undo is first
        // run.
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    @Override
    public String name() {
        return "undo";
    }

    @Override
    public Set<String> aliases() {
        return Set.of();
    }

    @Override
    public String permission() {
        return "coreprotect.restore";
    }

    @Override
    public void execute(final PlatformSender sender, final String label, final List<String> args) {
        // The label and the arguments are ignored; only the sender is passed on.
        executor.undo(sender);
    }
}
