/*
 * Builds the CommandRouter with all twelve subcommands and hands each the shared executor or
 * manager it needs. Inspect, lookup, page and near share one LookupExecutor, and rollback and
 * restore share one RollbackRestoreExecutor.
 */
package net.coreprotect.command;

import net.coreprotect.inspect.InspectManager;
import net.coreprotect.lookup.LookupExecutor;
import net.coreprotect.rollback.RollbackRestoreExecutor;
import net.coreprotect.rollback.UndoExecutor;

/** Shared command router wiring for CoreProtect platforms. */
public final class CoreProtectCommandBootstrap {

    private CoreProtectCommandBootstrap() {}

    public static CommandRouter createRouter(
            InspectManager inspectManager,
            RollbackRestoreExecutor rollbackRestoreExecutor,
            UndoExecutor undoExecutor,
            LookupExecutor lookupExecutor) {
        // Order matters only when names or aliases collide, because the later register call takes
        // the key.
        CommandRouter router = new CommandRouter();
        router.register(new InspectSubcommand(inspectManager, lookupExecutor));
        router.register(new RollbackSubcommand(rollbackRestoreExecutor));
        router.register(new RestoreSubcommand(rollbackRestoreExecutor));
        router.register(new UndoSubcommand(undoExecutor));
        router.register(new LookupSubcommand(lookupExecutor));
        router.register(new PageSubcommand(lookupExecutor));
        router.register(new NearSubcommand(lookupExecutor));
        router.register(new PurgeSubcommand());
        router.register(new GiveSubcommand());
        router.register(new ReloadSubcommand());
        // Registering help lets a bare command run it instead of the router's generated list.
        router.register(new HelpSubcommand());
        router.register(new StatusSubcommand());
        return router;
    }
}
