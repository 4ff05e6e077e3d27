/*
 * Exposes one Hytale command that splits the raw input line into argument tokens and passes them
 * to HytaleCommandBridge. Platform-level permission is turned off and extra arguments are allowed,
 * so every invocation reaches the bridge, which does its own permission check.
 */
package net.coreprotect.hytale;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import net.coreprotect.platform.PlatformSender;

public final class HytaleCommandWrapper extends AbstractCommand {
    private final HytaleCommandBridge bridge;

    public HytaleCommandWrapper(String name, HytaleCommandBridge bridge) {
        super(name, "CoreProtect");
        this.bridge = bridge;
        setAllowsExtraArguments(true);
        requireNoPermission();
    }

    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        PlatformSender platformSender = new HytalePlatformSender(context.sender());
        String inputString = context.getInputString();
        List<String> args = List.of();
        if (inputString != null && !inputString.isBlank()) {
            String trimmed = inputString.trim();
            if (trimmed.startsWith("/")) {
                trimmed = trimmed.substring(1).trim();
            }
            if (!trimmed.isEmpty()) {
                // Example: "/co lookup  r:5" becomes "co lookup  r:5", which splits on runs of
                // whitespace into [co, lookup, r:5]; dropping the command name, compared without
                // case, leaves [lookup, r:5]. The resulting list is fixed-size, so it cannot grow
                // or shrink.
                List<String> parts = Arrays.asList(trimmed.split("\\s+"));
                if (!parts.isEmpty() && parts.get(0).equalsIgnoreCase(getName())) {
                    parts = parts.subList(1, parts.size());
                }
                args = parts;
            }
        }

        // A false result from the bridge becomes a failed future. True completes normally with
        // null.
        boolean result = bridge.execute(platformSender, getName(), args);
        return result
            ? CompletableFuture.completedFuture(null)
            : CompletableFuture.failedFuture(new RuntimeException("Command execution failed"));
    }
}
