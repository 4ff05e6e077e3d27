/*
 * Stand-in for the Hytale server API (not the real server): the commands a plug-in registered,
 * found by name when the host reads a command line.
 */
package com.hypixel.hytale.server.core.command.system;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CommandRegistry {
    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public void registerCommand(AbstractCommand command) {
        commands.add(command);
    }

    public AbstractCommand find(String name) {
        return commands.stream().filter(command -> command.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
