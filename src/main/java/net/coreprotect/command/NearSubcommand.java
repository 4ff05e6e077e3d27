/*
 * Runs a lookup around the calling player by forwarding to LookupExecutor.executeNear, adding a
 * default radius argument when the player gave none. Access needs Permissions.canUseNear as well
 * as the declared permission, and console senders are refused.
 */
package net.coreprotect.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.coreprotect.language.Phrase;
import net.coreprotect.lookup.LookupExecutor;
import net.coreprotect.message.Messages;
import net.coreprotect.permission.Permissions;
import net.coreprotect.platform.PlatformSender;

public final class NearSubcommand implements Subcommand {
    private static final String DEFAULT_RADIUS = "r:5x5";

    private final LookupExecutor executor;

    public NearSubcommand(LookupExecutor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    @Override
    public String name() {
        return "near";
    }

    @Override
    public Set<String> aliases() {
        return Set.of();
    }

    @Override
    public String permission() {
        return "coreprotect.lookup.near";
    }

    @Override
    public void execute(PlatformSender sender, String label, List<String> args) {
        // The permission check comes before the player check, so a console without the permission
        // gets the no-permission reply.
        if (!Permissions.canUseNear(sender)) {
            sender.sendMessage(Messages.noPermission());
            return;
        }
        if (!sender.isPlayer()) {
            sender.sendMessage(Messages.prefixed(Phrase.COMMAND_PLAYERS));
            return;
        }

        // When a radius is present, args are passed through as given. Otherwise a copy gets
        // DEFAULT_RADIUS at the front, so [u:name] becomes [r:5x5, u:name].
        List<String> merged = args;
        if (!containsRadius(args)) {
            merged = new ArrayList<>(args.size() + 1);
            merged.add(DEFAULT_RADIUS);
            merged.addAll(args);
        }

        executor.executeNear(sender, label, merged);
    }

    @Override
    public List<String> tabComplete(PlatformSender sender, String label, List<String> args) {
        if (!Permissions.canUseNear(sender)) {
            return List.of();
        }
        return executor.tabComplete(sender, label, args);
    }

    /**
     * Returns true if any argument, after normalize, starts with r: or radius:, so "R:10" and
     * "'radius:3'" both count as a radius.
     */
    private static boolean containsRadius(List<String> args) {
        for (String raw : args) {
            String key = normalize(raw);
            if (key.equals("r:") || key.startsWith("r:") || key.equals("radius:") || key.startsWith("radius:")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null becomes empty so it never matches a key. Backslashes and single quotes are removed so
     * that escaped or quoted keys still match.
     */
    private static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT)
                .replace("\\", "")
                .replace("'", "");
    }
}
