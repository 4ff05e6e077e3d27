/*
 * Handles an explicit page command for the current lookup results. It checks the arguments with
 * PageRequest and passes them on to LookupExecutor.execute only when they name a positive page.
 */
package net.coreprotect.command;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.coreprotect.hytale.lookup.PageRequest;
import net.coreprotect.language.Phrase;
import net.coreprotect.lookup.LookupExecutor;
import net.coreprotect.message.Messages;
import net.coreprotect.platform.PlatformSender;

public final class PageSubcommand implements Subcommand {
    private final LookupExecutor executor;

    public PageSubcommand(LookupExecutor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    @Override
    public String name() {
        return "page";
    }

    @Override
    public Set<String> aliases() {
        return Set.of("pg");
    }

    @Override
    public String permission() {
        return "coreprotect.lookup";
    }

    @Override
    public void execute(PlatformSender sender, String label, List<String> args) {
        PageRequest pageRequest = PageRequest.fromArgs(args);
        // Rejects empty args, anything PageRequest does not mark as page-only, and pages of zero
        // or below, and replies with the page usage instead. A page of 0, for example, gets the
        // usage message.
        if (args == null || args.isEmpty() || !pageRequest.pageOnly || pageRequest.page <= 0) {
            sender.sendMessage(Messages.prefixed(Phrase.MISSING_PARAMETERS, "/" + label + " page <page>"));
            return;
        }
        // The original args go to the executor unchanged, so it parses the page itself.
        executor.execute(sender, label, args);
    }

    @Override
    public List<String> tabComplete(PlatformSender sender, String label, List<String> args) {
        return executor.tabComplete(sender, label, args);
    }
}
