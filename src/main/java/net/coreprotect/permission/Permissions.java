/*
 * Turns the permission nodes held by a PlatformSender into yes/no answers for command access and
 * into LookupPermissions, then turns those flags back into the set of log action names a sender
 * may see. A null sender passes every check. The private has helper forwards each node, together
 * with a default value, to PlatformSender.hasPermission.
 */
package net.coreprotect.permission;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.coreprotect.history.HistoryActions;
import net.coreprotect.platform.PlatformSender;

/** Centralized command and lookup permission-node checks for shared command logic. */

public final class Permissions {

    public static final String COMMAND_CO = "coreprotect.co";
    public static final String COMMAND_CORE = "coreprotect.core";
    public static final String COMMAND_COREPROTECT = "coreprotect.coreprotect";
    public static final String INSPECT = "coreprotect.inspect";
    public static final String LOOKUP = "coreprotect.lookup";
    public static final String ROLLBACK = "coreprotect.rollback";
    public static final String RESTORE = "coreprotect.restore";
    public static final String TELEPORT = "coreprotect.teleport";
    public static final String HELP = "coreprotect.help";
    public static final String PURGE = "coreprotect.purge";
    public static final String GIVE = "coreprotect.give";
    public static final String RELOAD = "coreprotect.reload";
    public static final String STATUS = "coreprotect.status";
    public static final String CONSUMER = "coreprotect.consumer";
    public static final String NETWORKING = "coreprotect.networking";
    public static final String LOOKUP_BLOCK = "coreprotect.lookup.block";
    public static final String LOOKUP_CHAT = "coreprotect.lookup.chat";
    public static final String LOOKUP_CLICK = "coreprotect.lookup.click";
    public static final String LOOKUP_COMMAND = "coreprotect.lookup.command";
    public static final String LOOKUP_CONTAINER = "coreprotect.lookup.container";
    public static final String LOOKUP_INVENTORY = "coreprotect.lookup.inventory";
    public static final String LOOKUP_ITEM = "coreprotect.lookup.item";
    public static final String LOOKUP_KILL = "coreprotect.lookup.kill";
    public static final String LOOKUP_NEAR = "coreprotect.lookup.near";
    public static final String LOOKUP_SESSION = "coreprotect.lookup.session";
    public static final String LOOKUP_SIGN = "coreprotect.lookup.sign";
    public static final String LOOKUP_USERNAME = "coreprotect.lookup.username";

    private Permissions() {
    }

    /** Checks whether the sender may use the given base CoreProtect command label. */
    public static boolean canUseBaseCommand(PlatformSender sender, String label) {
        // A null sender is allowed, as in canUseNear and lookupPermissions.
        if (sender == null) {
            return true;
        }
        // Labels are compared without case, so "CO" is handled as "co"; a null label becomes empty
        // and falls to the default.
        String key = label == null ? "" : label.toLowerCase(Locale.ROOT);
        return switch (key) {
            // "co" is granted by its own node checked with a default of true, by the coreprotect.*
            // node, or by any one of the listed action nodes checked with a default of false, so a
            // sender holding only coreprotect.status can still use co.
            case "co" -> has(sender, COMMAND_CO, true)
                    || has(sender, "coreprotect.*", false)
                    || hasAny(sender, INSPECT, LOOKUP, LOOKUP_NEAR, ROLLBACK, RESTORE, HELP,
                    PURGE, RELOAD, STATUS, TELEPORT, CONSUMER, NETWORKING);
            // The longer aliases accept only their own node, checked with a default of false.
            case "core" -> has(sender, COMMAND_CORE, false);
            case "coreprotect" -> has(sender, COMMAND_COREPROTECT, false);
            default -> true;
        };
    }

    public static boolean canUseNear(PlatformSender sender) {
        if (sender == null) {
            return true;
        }
        // Unlike the command aliases, near is checked with a default of true.
        return has(sender, LOOKUP_NEAR, true);
    }

    public static LookupPermissions lookupPermissions(PlatformSender sender) {
        if (sender == null) {
            return LookupPermissions.allowAll();
        }

        // Every category needs the LOOKUP node, checked with the one-argument hasPermission, and
        // its own coreprotect.lookup.<category> node, checked with a default of true so that only
        // an explicit denial takes the category away.
        boolean base = sender.hasPermission(LOOKUP);
        return new LookupPermissions(base && has(sender, LOOKUP_BLOCK, true), base && has(sender, LOOKUP_CHAT, true),
                base && has(sender, LOOKUP_CLICK, true), base && has(sender, LOOKUP_COMMAND, true),
                base && has(sender, LOOKUP_CONTAINER, true), base && has(sender, LOOKUP_INVENTORY, true),
                base && has(sender, LOOKUP_ITEM, true), base && has(sender, LOOKUP_KILL, true),
                base && has(sender, LOOKUP_SESSION, true), base && has(sender, LOOKUP_SIGN, true),
                base && has(sender, LOOKUP_USERNAME, true));
    }

    public static Set<String> allowedLogActions(LookupPermissions permissions) {
        if (permissions == null) {
            // Returns an immutable empty set, so null flags allow no action.
            return Set.of();
        }

        // A LinkedHashSet keeps insertion order, so with only block and chat set the result is
        // [block_break, block_place, chat]; a name that appears in several groups is listed once.
        Set<String> actions = new LinkedHashSet<>();
        if (permissions.block()) {
            actions.add("block_break");
            actions.add("block_place");
        }
        if (permissions.click()) {
            actions.add("block_interaction");
        }
        if (permissions.chat()) {
            actions.add("chat");
        }
        if (permissions.command()) {
            actions.add("command");
        }
        if (permissions.item()) {
            actions.add("item");
            actions.addAll(HistoryActions.ITEM);
        }
        // The inventory flag adds no actions; only container unlocks the transaction group.
        if (permissions.container()) {
            actions.addAll(HistoryActions.TRANSACTION);
        }
        if (permissions.kill()) {
            actions.add("kill");
            actions.addAll(HistoryActions.ENTITY);
        }
        if (permissions.session()) {
            actions.add("session");
        }
        if (permissions.sign()) {
            actions.add("sign");
        }
        if (permissions.username()) {
            actions.add("username");
        }
        return actions;
    }

    private static boolean has(PlatformSender sender, String permission, boolean defaultValue) {
        return sender.hasPermission(permission, defaultValue);
    }

    private static boolean hasAny(PlatformSender sender, String... permissions) {
        // Stops at the first node that passes; an empty list gives false.
        for (String permission : permissions) {
            if (has(sender, permission, false)) {
                return true;
            }
        }

        return false;
    }
}
