/*
 * Stand-in for the Hytale server API (not the real server): who typed a command: a player or the
 * console.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

public interface CommandSender {
    String getUsername();

    UUID getUuid();

    boolean hasPermission(String permission);

    boolean hasPermission(String permission, boolean defaultValue);

    void sendMessage(Message message);
}
