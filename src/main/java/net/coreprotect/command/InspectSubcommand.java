/*
 * Turns inspector mode on or off for the player running the command, or forwards a bare page
 * request to the lookup executor. Console senders are refused before anything else happens. The
 * mode is stored in InspectManager, keyed by the sender's identity, and the reply reports whether
 * inspection ended up enabled.
 */
package net.coreprotect.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.coreprotect.hytale.lookup.PageRequest;
import net.coreprotect.inspect.InspectManager;
import net.coreprotect.language.Phrase;
import net.coreprotect.lookup.LookupExecutor;
import net.coreprotect.message.Messages;
import net.coreprotect.platform.PlatformSender;

public final class InspectSubcommand implements Subcommand {
    private final InspectManager inspectManager;
    private final LookupExecutor lookupExecutor;

    public InspectSubcommand(InspectManager inspectManager, LookupExecutor lookupExecutor) {
        this.inspectManager = Objects.requireNonNull(inspectManager, "inspectManager");
        // lookupExecutor may be null. In that case page-only arguments are not forwarded and fall
        // through to the toggle logic instead.
        this.lookupExecutor = lookupExecutor;
    }

    @Override
    public String name() {
        return "inspect";
    }

    @Override
    public Set<String> aliases() {
        return Set.of("i", "inspector");
    }

    @Override
    public String permission() {
        return "coreprotect.inspect";
    }

    @Override
    public void execute(PlatformSender sender, String label, List<String> args) {
        if (!sender.isPlayer()) {
            sender.sendMessage(Messages.prefixed(Phrase.COMMAND_PLAYERS));
            return;
        }

        // The page check runs before the mode switch, so page-only arguments reach the lookup
        // instead of being read as an action word.
        PageRequest pageRequest = PageRequest.fromArgs(args);
        if (pageRequest.pageOnly && lookupExecutor != null) {
            // A page-only argument is passed on to the lookup executor.
            lookupExecutor.execute(sender, label, args);
            return;
        }

        String target = sender.identity();
        // No argument means toggle. Unrecognized words also land in the default branch, so
        // "inspect foo" flips the mode.
        String action = args.isEmpty() ? "toggle" : args.get(0).toLowerCase(Locale.ROOT);
        boolean enabled;
        switch (action) {
            // enable's return value becomes the reported state, while disable returns nothing here
            // and the state is set to false.
            case "on", "enable" -> enabled = inspectManager.enable(target);
            case "off", "disable" -> {
                inspectManager.disable(target);
                enabled = false;
            }
            default -> enabled = inspectManager.toggle(target);
        }

        // The phrase gets "{1}" as its argument when inspection is enabled and "{2}" when it is
        // disabled.
        sender.sendMessage(Messages.prefixed(Phrase.INSPECTOR_TOGGLED, enabled ? "{1}" : "{2}"));
    }

    @Override
    public List<String> tabComplete(PlatformSender sender, String label, List<String> args) {
        if (args.size() == 1) {
            String prefix = args.get(0).toLowerCase(Locale.ROOT);
            List<String> options = new ArrayList<>();
            // Only on, off and toggle are suggested; enable and disable are accepted by execute
            // but not offered.
            for (String opt : List.of("on", "off", "toggle")) {
                if (opt.startsWith(prefix)) {
                    options.add(opt);
                }
            }
            return options;
        }
        return List.of();
    }
}
