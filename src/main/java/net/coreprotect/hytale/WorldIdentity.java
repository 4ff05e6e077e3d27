/*
 * Turns a world into one identifying string for log entries. It tries the entity store's world
 * name first, then the player's world UUID as text. The resolve variants substitute "world" when
 * both give nothing, while the resolveOrNull variants return null. Any lookup failure, including a
 * thrown exception, counts as absent, so callers can chain sources without try blocks of their
 * own.
 */
package net.coreprotect.hytale;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/**
 * Central world identity resolution utilities.
 *
 */
public final class WorldIdentity {
    private WorldIdentity() {}

    /**
     * Resolves a world identity using the provided store and optional player reference.
     * Prefers the store's world name, then the player reference's world UUID string, and falls back to "world"
     * only when neither the store nor player reference can provide a world identity.
     */
    public static String resolve(Store<EntityStore> store, PlayerRef playerRef) {
        String resolved = resolveOrNull(store, playerRef);
        return resolved == null ? "world" : resolved;
    }

    /**
     * Stops at the store's name, so the player reference is used only when the store is null, has
     * no world, has a blank world name, or throws. Returns null when both sources fail.
     */
    public static String resolveOrNull(Store<EntityStore> store, PlayerRef playerRef) {
        String fromStore = resolveFromStore(store);
        if (fromStore != null) {
            return fromStore;
        }
        return resolveFromPlayerRef(playerRef);
    }

    public static String resolve(Store<EntityStore> store) {
        return resolve(store, null);
    }

    public static String resolve(PlayerRef playerRef) {
        return resolve(null, playerRef);
    }

    public static String resolveOrNull(Store<EntityStore> store) {
        return resolveOrNull(store, null);
    }

    public static String resolveOrNull(PlayerRef playerRef) {
        return resolveOrNull(null, playerRef);
    }

    /**
     * Follows store, then external data, then world, then name. Returns null at any null link, at
     * a blank name, and whenever a step throws.
     */
    private static String resolveFromStore(Store<EntityStore> store) {
        if (store == null) {
            return null;
        }
        try {
            EntityStore entityStore = store.getExternalData();
            if (entityStore == null || entityStore.getWorld() == null) {
                return null;
            }
            String name = entityStore.getWorld().getName();
            if (name == null || name.isBlank()) {
                return null;
            }
            return name;
        }
        catch (Exception e) {
            return null;
        }
    }

    private static String resolveFromPlayerRef(PlayerRef playerRef) {
        if (playerRef == null) {
            return null;
        }
        try {
            UUID worldUuid = playerRef.getWorldUuid();
            if (worldUuid == null) {
                return null;
            }
            // The UUID's hyphenated text is used as the identity, so a world found this way gets a
            // different string than the same world found by its store name.
            return worldUuid.toString();
        }
        catch (Exception e) {
            return null;
        }
    }
}
