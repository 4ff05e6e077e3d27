/*
 * Stand-in for the Hytale server API (not the real server): one typed command line and its sender.
 */
package com.hypixel.hytale.server.core.command.system;

public final class CommandContext {
    private final CommandSender sender;
    private final String inputString;

    public CommandContext(CommandSender sender, String inputString) {
        this.sender = sender;
        this.inputString = inputString;
    }

    public CommandSender sender() {
        return sender;
    }

    public String getInputString() {
        return inputString;
    }
}
