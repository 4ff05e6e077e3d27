/*
 * Routes a root command to subcommands by lowercased name or alias and checks permissions before
 * both dispatch and tab completion. register fills a single map through addKey, so a later
 * registration of the same key replaces the earlier one. execute and tabComplete both lowercase
 * the first argument, look it up and pass the remaining arguments on. With no arguments, execute
 * falls back to a help subcommand or to a generated command list. A blank permission counts as
 * granted.
 */
package net.coreprotect.command;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.coreprotect.language.Phrase;
import net.coreprotect.message.Messages;
import net.coreprotect.platform.PlatformSender;

/**
 * Platform-agnostic command router and tab completer.
 */
public final class CommandRouter {

    /** Registry keyed by normalized command/alias for dispatch and tab completion. */
    private final Map<String, Subcommand> byName = new HashMap<>();

    /**
     * Names and aliases share one map, so an alias equal to another command's name overwrites it.
     * A blank key throws, but keys already added stay in place.
     */
    public void register(Subcommand command) {
        Objects.requireNonNull(command, "command");
        addKey(command.name(), command);
        for (String alias : command.aliases()) {
            addKey(alias, command);
        }
    }

    /**
     * Always returns true, even for an unknown command or a missing permission, because both cases
     * are answered with a message to the sender.
     */
    public boolean execute(PlatformSender sender, String label, List<String> args) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(args, "args");

        if (args.isEmpty()) {
            return executeDefault(sender, label);
        }

        String key = args.get(0).toLowerCase(Locale.ROOT);
        Subcommand c = byName.get(key);
        if (c == null) {
            sender.sendMessage(Messages.prefixed(Phrase.COMMAND_NOT_FOUND, "/" + label + " " + args.get(0)));
            return true;
        }

        if (!hasPermission(sender, c.permission())) {
            sender.sendMessage(Messages.noPermission());
            return true;
        }

        // The subcommand receives only the arguments after its own name; for example, ["lookup",
        // "u:x"] passes ["u:x"].
        c.execute(sender, label, args.subList(1, args.size()));
        return true;
    }

    public List<String> tabComplete(PlatformSender sender, List<String> args) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(args, "args");

        // With zero or one argument, offers the canonical names (never aliases) that start with
        // the typed prefix and that the sender may run, in sorted order.
        if (args.size() <= 1) {
            String prefix = args.isEmpty() ? "" : args.get(0).toLowerCase(Locale.ROOT);
            return subcommandNames().stream()
                    .filter(s -> s.startsWith(prefix))
                    .filter(s -> hasPermission(sender, byName.get(s).permission()))
                    .sorted()
                    .collect(Collectors.toList());
        }

        String key = args.get(0).toLowerCase(Locale.ROOT);
        Subcommand c = byName.get(key);
        if (c == null) {
            return List.of();
        }
        if (!hasPermission(sender, c.permission())) {
            return List.of();
        }

        List<String> rest = args.subList(1, args.size());
        // A null list from the subcommand becomes an empty list. The second argument here is the
        // lowercased key, where execute passes the label.
        return Optional.ofNullable(c.tabComplete(sender, key, rest)).orElseGet(List::of);
    }

    /**
     * Prefers a registered help subcommand the sender may use; otherwise the router lists the
     * commands itself.
     */
    private boolean executeDefault(PlatformSender sender, String label) {
        Subcommand help = byName.get("help");
        if (help != null && hasPermission(sender, help.permission())) {
            help.execute(sender, label, List.of());
            return true;
        }
        return executeGenericHelp(sender, label);
    }

    /**
     * Lists only the commands the sender may run, one message per command, with § colour codes
     * embedded in the text.
     */
    private boolean executeGenericHelp(PlatformSender sender, String label) {
        sender.sendMessage(Messages.prefixed(Phrase.HELP_AVAILABLE_COMMANDS));
        for (String name : subcommandNames()) {
            Subcommand cmd = byName.get(name);
            if (cmd != null && hasPermission(sender, cmd.permission())) {
                sender.sendMessage("§b/" + label + " " + name);
            }
        }
        sender.sendMessage(Messages.prefixed(Phrase.HELP_TIP, "§3/" + label + " help§f"));
        return true;
    }

    private List<String> subcommandNames() {
        // Canonical names only (no aliases), sorted.
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Subcommand> e : byName.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            // A key counts as canonical only when it equals name() exactly, so a name with
            // uppercase letters or surrounding spaces never matches its stored key and is left
            // out.
            if (e.getKey().equals(e.getValue().name())) {
                out.add(e.getKey());
            }
        }
        out.sort(Comparator.naturalOrder());
        return out;
    }

    private void addKey(String key, Subcommand command) {
        // Null is treated as blank and so throws like an empty string. Keys are trimmed and then
        // lowercased; for example, " Near " is stored as "near".
        String normalized = Optional.ofNullable(key).orElse("").trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Command name/alias cannot be blank");
        }
        byName.put(normalized.toLowerCase(Locale.ROOT), command);
    }

    private static boolean hasPermission(PlatformSender sender, String permission) {
        // A null or blank permission means no check; otherwise the trimmed string is passed to the
        // sender.
        String perm = Optional.ofNullable(permission).orElse("").trim();
        return perm.isEmpty() || sender.hasPermission(perm);
    }
}
