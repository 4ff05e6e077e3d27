/*
 * Stand-in for the Hytale server API (not the real server): a command the server runs when a line
 * starts with its name. run is the host's way in to the protected execute.
 */
package com.hypixel.hytale.server.core.command.system;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private boolean allowsExtraArguments;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setAllowsExtraArguments(boolean allowsExtraArguments) {
        this.allowsExtraArguments = allowsExtraArguments;
    }

    /** The stand-in checks no command permissions of its own; the plug-in checks its nodes itself. */
    public void requireNoPermission() {
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);

    public CompletableFuture<Void> run(CommandContext context) {
        String input = context.getInputString().trim();
        if (!allowsExtraArguments && input.split("\\s+").length > 1) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Too many arguments"));
        }
        return execute(context);
    }
}
