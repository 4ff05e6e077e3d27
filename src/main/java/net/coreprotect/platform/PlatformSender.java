/*
 * Describes the sender of a command to shared code. Implementers must supply a name, a permission
 * check and messaging. The defaults describe a non-player with no location in world "world", using
 * the name as its identity.
 */
package net.coreprotect.platform;

import java.util.concurrent.CompletableFuture;

import net.coreprotect.lookup.GivableItems;

public interface PlatformSender {

    /**
     * Completes at once with UNAVAILABLE unless an implementation overrides it.
     */
    default CompletableFuture<GivableItems.Result> giveItem(long id) {
        return CompletableFuture.completedFuture(GivableItems.Result.UNAVAILABLE);
    }

    String name();

    boolean hasPermission(String permission);

    /**
     * The default value is ignored here and only the one-argument check decides.
     */
    default boolean hasPermission(String permission, boolean defaultValue) {
        return hasPermission(permission);
    }

    void sendMessage(String message);

    default String identity() {
        return name();
    }

    default String worldName() {
        return "world";
    }

    default PlatformLocation location() {
        return null;
    }

    default boolean isPlayer() {
        return false;
    }
}
