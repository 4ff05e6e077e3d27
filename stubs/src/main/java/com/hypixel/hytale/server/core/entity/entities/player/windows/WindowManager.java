/*
 * Stand-in for the Hytale server API (not the real server): the windows a player has open.
 */
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WindowManager {
    private final List<Window> windows = new CopyOnWriteArrayList<>();

    public List<Window> getWindows() {
        return List.copyOf(windows);
    }

    public void openWindow(Window window) {
        windows.add(window);
    }

    public void closeWindows() {
        windows.clear();
    }
}
