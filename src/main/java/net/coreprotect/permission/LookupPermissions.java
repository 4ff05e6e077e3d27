/*
 * Holds one sender's lookup flags, one per category, and maps action names onto them.
 * allowsLogAction lowercases the action, tests the HistoryActions entity, item and transaction
 * groups first, then matches fixed names; it allows actions it does not recognize and refuses
 * null.
 */
package net.coreprotect.permission;

import java.util.Locale;

import net.coreprotect.history.HistoryActions;

/** Effective lookup permission checks for one sender. */

public record LookupPermissions(
        boolean block,
        boolean chat,
        boolean click,
        boolean command,
        boolean container,
        boolean inventory,
        boolean item,
        boolean kill,
        boolean session,
        boolean sign,
        boolean username) {

    public static LookupPermissions allowAll() {
        return new LookupPermissions(true, true, true, true, true, true, true, true, true, true, true);
    }

    /**
     * Either flag is enough here, while allowsAnyLog ignores both of them.
     */
    public boolean allowsContainerLookup() {
        return this.container || this.inventory;
    }

    public boolean allowsAnyLog() {
        return this.block || this.chat || this.click || this.command || this.item
                || this.kill || this.session || this.sign || this.username;
    }

    public boolean allowsLogAction(String action) {
        if (action == null) {
            return false;
        }
        String normalizedAction = action.toLowerCase(Locale.ROOT);
        // Group membership wins over the switch below: a name found in HistoryActions.ITEM uses
        // the item flag even if a case also matches it.
        if (HistoryActions.ENTITY.contains(normalizedAction)) {
            return this.kill;
        }
        if (HistoryActions.ITEM.contains(normalizedAction)) {
            return this.item;
        }
        if (HistoryActions.TRANSACTION.contains(normalizedAction)) {
            return this.container;
        }

        return switch (normalizedAction) {
            case "block_break", "block_place" -> this.block;
            case "block_interaction" -> this.click;
            case "chat" -> this.chat;
            case "command" -> this.command;
            case "item" -> this.item;
            case "kill" -> this.kill;
            case "session" -> this.session;
            case "sign" -> this.sign;
            case "username" -> this.username;
            // Unrecognized actions are never filtered here.
            default -> true;
        };
    }
}
