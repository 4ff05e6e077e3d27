/*
 * Remembers, for each player identity, the last block the player interacted with, when that
 * happened, and whether it was a use action. resolveRecent returns that block for up to two
 * seconds. isRecentUse reports whether a use on the same block was recorded within 200 ms. Each
 * new record replaces the previous one for that identity, and only resolveRecent removes expired
 * entries.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

final class InteractionTargetCache {
    /**
     * How long resolveRecent keeps returning the last recorded target.
     */
    private static final long WINDOW_MILLIS = 2000L;
    /**
     * The much shorter window that isRecentUse checks, counted from the same recorded timestamp.
     */
    private static final long USE_CANCEL_WINDOW_MILLIS = 200L;
    private static final ConcurrentHashMap<String, Entry> RECENT = new ConcurrentHashMap<>();

    private InteractionTargetCache() {
    }

    static void record(PlayerRef playerRef, Vector3i target, boolean isUseAction) {
        if (playerRef == null || target == null) {
            return;
        }
        // Players whose identity resolves to null or blank are never recorded, so both lookups
        // return nothing for them.
        String identity = BlockLoggingSupport.resolveIdentity(playerRef);
        if (identity == null || identity.isBlank()) {
            return;
        }
        RECENT.put(identity, new Entry(target, System.currentTimeMillis(), isUseAction));
    }

    static Vector3i resolveRecent(PlayerRef playerRef) {
        if (playerRef == null) {
            return null;
        }
        String identity = BlockLoggingSupport.resolveIdentity(playerRef);
        if (identity == null || identity.isBlank()) {
            return null;
        }
        Entry entry = RECENT.get(identity);
        if (entry == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - entry.timestamp > WINDOW_MILLIS) {
            // The conditional remove keeps any newer entry recorded between the get and this
            // remove.
            RECENT.remove(identity, entry);
            return null;
        }
        return entry.target;
    }

    static boolean isRecentUse(PlayerRef playerRef, Vector3i target) {
        if (playerRef == null || target == null) {
            return false;
        }
        String identity = BlockLoggingSupport.resolveIdentity(playerRef);
        if (identity == null || identity.isBlank()) {
            return false;
        }
        Entry entry = RECENT.get(identity);
        if (entry == null || !entry.useAction) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A use recorded 150 ms ago matches and one recorded 250 ms ago does not. The entry is
        // kept in both cases.
        if (now - entry.timestamp > USE_CANCEL_WINDOW_MILLIS) {
            return false;
        }
        // Compares coordinates rather than object identity, so a new vector for the same block
        // still matches.
        return sameBlock(entry.target, target);
    }

    private static boolean sameBlock(Vector3i left, Vector3i right) {
        if (left == null || right == null) {
            return false;
        }
        return left.x() == right.x() && left.y() == right.y() && left.z() == right.z();
    }

    /**
     * Entry does not override equals, so the conditional remove in resolveRecent matches only this
     * exact instance.
     */
    private static final class Entry {
        private final Vector3i target;
        private final long timestamp;
        private final boolean useAction;

        private Entry(Vector3i target, long timestamp, boolean useAction) {
            this.target = target;
            this.timestamp = timestamp;
            this.useAction = useAction;
        }
    }
}
