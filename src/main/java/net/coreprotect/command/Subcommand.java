/*
 * Defines the contract for one /coreprotect subcommand. A caller matches the typed token against
 * name or aliases, checks permission, and then passes the sender, the matched token and the
 * remaining arguments to execute. Only name and execute must be implemented; the alias, permission
 * and tab-completion defaults all return empty values.
 */
package net.coreprotect.command;

import java.util.List;
import java.util.Set;

import net.coreprotect.platform.PlatformSender;

/**
 * One {@code /coreprotect <name>} subcommand.
 */
public interface Subcommand {

    /**
     * Primary subcommand name as the player types it (lowercase, no leading {@code /}).
     *
     * @return subcommand name
     */
    String name();

    /**
     * Additional aliases the parser should accept (also lowercase). Default: no aliases.
     *
     * @return alias set
     */
    default Set<String> aliases() {
        // The default is an immutable empty set, so an implementation that wants aliases must
        // override this rather than add to the returned set.
        return Set.of();
    }

    /**
     * Permission node the sender must hold to invoke this subcommand. Default: empty string.
     *
     * @return permission node or empty
     */
    default String permission() {
        return "";
    }

    /**
     * Dispatch the subcommand.
     *
     * @param sender  resolved platform sender
     * @param label   the subcommand token that matched
     * @param args    arguments after the subcommand name
     */
    void execute(PlatformSender sender, String label, List<String> args);

    /**
     * Tab-complete the remainder of the line. Default: no completions.
     *
     * @param sender sender asking for completions
     * @param label  subcommand token that matched
     * @param args   arguments typed so far after the subcommand
     * @return completion candidates
     */
    default List<String> tabComplete(
            final PlatformSender sender,
            final String label,
            final List<String> args
    ) {
        // The immutable empty list means no suggestions; implementations that offer completions
        // override this.
        return List.of();
    }
}
