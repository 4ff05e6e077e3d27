/*
 * Exposes the lookup command under the name lookup and the alias l. Execution and tab completion
 * are passed unchanged to the shared LookupExecutor, which does all parsing and searching. The
 * executor is required at construction, so both calls can delegate without a null check.
 */
package net.coreprotect.command;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.coreprotect.lookup.LookupExecutor;
import net.coreprotect.platform.PlatformSender;

public final class LookupSubcommand implements Subcommand {
    private final LookupExecutor executor;

    public LookupSubcommand(LookupExecutor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    @Override
    public String name() {
        return "lookup";
    }

    @Override
    public Set<String> aliases() {
        return Set.of("l");
    }

    @Override
    public String permission() {
        return "coreprotect.lookup";
    }

    @Override
    public void execute(PlatformSender sender, String label, List<String> args) {
        executor.execute(sender, label, args);
    }

    @Override
    public List<String> tabComplete(PlatformSender sender, String label, List<String> args) {
        return executor.tabComplete(sender, label, args);
    }
}
