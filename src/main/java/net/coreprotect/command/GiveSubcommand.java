/*
 * Handles the give subcommand: it validates an item id from the arguments, then asks the sender to
 * receive that item and reports any failure when the request completes. The checks run in order:
 * permission, id parse, id lookup in GivableItems, then player sender. Each failed check ends with
 * its own message.
 */
package net.coreprotect.command;

import java.util.List;

import net.coreprotect.language.Phrase;
import net.coreprotect.lookup.GivableItems;
import net.coreprotect.message.Messages;
import net.coreprotect.platform.PlatformSender;

public final class GiveSubcommand implements Subcommand {

    @Override
    public String name() {
        return "give";
    }

    @Override
    public String permission() {
        return "coreprotect.give";
    }

    @Override
    public void execute(PlatformSender sender, String label, List<String> args) {
        // Uses the two-argument hasPermission with false, a separate call from the router's
        // one-argument check of the same node.
        if (!sender.hasPermission(permission(), false)) {
            sender.sendMessage(Messages.noPermission());
            return;
        }
        Long id = GivableItems.parseId(args);
        if (id == null) {
            sender.sendMessage(Messages.prefixed(Phrase.MISSING_PARAMETERS, "/" + label + " give #<itemId>"));
            return;
        }
        if (GivableItems.get(id) == null) {
            sender.sendMessage(Messages.prefixed(Phrase.INVALID_ITEM_ID));
            return;
        }
        if (!sender.isPlayer()) {
            sender.sendMessage(Messages.prefixed(Phrase.ACTION_NOT_SUPPORTED));
            return;
        }
        // Reports nothing on success; an exception from the request is shown as action not
        // supported.
        sender.giveItem(id).whenComplete((result, error) -> {
            Phrase failure;
            if (error != null) {
                failure = Phrase.ACTION_NOT_SUPPORTED;
            } else {
                // The switch covers every result constant without a default, so a newly added
                // constant fails compilation until it is mapped.
                failure =
                        switch (result) {
                            case GIVEN -> null;
                            case INVENTORY_FULL -> Phrase.INVENTORY_FULL;
                            case INVALID_ITEM -> Phrase.INVALID_ITEM_ID;
                            case NO_PERMISSION -> Phrase.NO_PERMISSION;
                            case UNAVAILABLE -> Phrase.ACTION_NOT_SUPPORTED;
                        };
            }
            if (failure != null) {
                sender.sendMessage(Messages.prefixed(failure));
            }
        });
    }
}
