/*
 * Tracks which player names are in inspect mode in a concurrent set, so its methods can be called
 * from different threads. Names match exactly as given, and every method except clear rejects
 * null.
 */
package net.coreprotect.inspect;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InspectManager {

    private final Set<String> inspecting = ConcurrentHashMap.newKeySet();

    /**
     * Returns the new state, because enable always returns true and disable always returns false:
     * true when inspecting was just turned on, false when it was turned off.
     */
    public boolean toggle(String playerName) {
        Objects.requireNonNull(playerName, "playerName");
        // The add itself tells whether inspecting was off, so two toggles at once never both
        // enable or both disable.
        return inspecting.add(playerName) || disable(playerName);
    }

    public boolean enable(String playerName) {
        Objects.requireNonNull(playerName, "playerName");
        inspecting.add(playerName);
        return true;
    }

    public boolean disable(String playerName) {
        Objects.requireNonNull(playerName, "playerName");
        inspecting.remove(playerName);
        return false;
    }

    public boolean isInspecting(String playerName) {
        Objects.requireNonNull(playerName, "playerName");
        return inspecting.contains(playerName);
    }

    public void clear() {
        inspecting.clear();
    }
}
