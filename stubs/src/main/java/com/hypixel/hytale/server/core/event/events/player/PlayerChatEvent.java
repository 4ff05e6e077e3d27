/*
 * Stand-in for the Hytale server API (not the real server): a player sends a chat line; cancelling
 * it keeps it from the other players.
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class PlayerChatEvent {
    private final PlayerRef sender;
    private final String content;
    private boolean cancelled;

    public PlayerChatEvent(PlayerRef sender, String content) {
        this.sender = sender;
        this.content = content;
    }

    public PlayerRef getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
