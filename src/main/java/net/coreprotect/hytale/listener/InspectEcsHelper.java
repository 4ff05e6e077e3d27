/*
 * Shared logic behind the inspect listeners: it decides whether a player's click on a block should
 * run an inspect lookup, runs that lookup against the database off the calling thread, and sends
 * the result lines to the player. Callers usually call isInspecting or shouldInspect first, then
 * sendLookup; the same player clicking the same block again within a short window is suppressed
 * through the recentInspect map. The container helpers pick CONTAINER mode and the lowercase block
 * key.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.command.CommandThrottle;
import net.coreprotect.hytale.BlockComponentAccess;
import net.coreprotect.hytale.BlockTypeKeyResolver;
import net.coreprotect.hytale.HytaleMessageAdapter;
import net.coreprotect.hytale.HytalePlatformSender;
import net.coreprotect.hytale.WorldIdentity;
import net.coreprotect.inspect.InspectLookup;
import net.coreprotect.inspect.InspectManager;
import net.coreprotect.inspect.InspectMode;
import net.coreprotect.inspect.InspectSessionStore;
import net.coreprotect.language.Phrase;
import net.coreprotect.message.Messages;
import net.coreprotect.permission.LookupPermissions;
import net.coreprotect.permission.Permissions;
import net.coreprotect.platform.PlatformSender;
import net.coreprotect.services.CoreProtectRuntime;

import org.joml.Vector3i;

public final class InspectEcsHelper {
    /**
     * Two clicks by one identity on one block closer together than this many milliseconds count as
     * one inspect.
     */
    private static final long INSPECT_DEDUP_WINDOW_MILLIS = 200L;

    private final CoreProtectHytale plugin;
    private final InspectManager inspectManager;
    private final InspectSessionStore inspectSessions;
    /**
     * Maps "identity:x:y:z" to the time in milliseconds of the last inspect attempt at that block.
     * Entries are overwritten on each attempt and are not removed in this class.
     */
    private final ConcurrentHashMap<String, Long> recentInspect = new ConcurrentHashMap<>();

    public InspectEcsHelper(CoreProtectHytale plugin,
                            InspectManager inspectManager,
                            InspectSessionStore inspectSessions) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.inspectManager = Objects.requireNonNull(inspectManager, "inspectManager");
        this.inspectSessions = Objects.requireNonNull(inspectSessions, "inspectSessions");
    }

    /**
     * A null player is never inspecting. Otherwise the answer comes from InspectManager, keyed by
     * the same identity string that sendLookup stores sessions under.
     */
    public boolean isInspecting(PlayerRef playerRef) {
        if (playerRef == null) {
            return false;
        }
        String identity = resolveIdentity(playerRef);
        return inspectManager.isInspecting(identity);
    }

    /**
     * Each call that reaches isRecent records the current time, even when the answer is false.
     * Clicks repeated every 150 ms therefore stay suppressed, because each gap is measured from
     * the previous click.
     */
    public boolean shouldInspect(PlayerRef playerRef, Vector3i target) {
        if (playerRef == null || target == null) {
            return false;
        }
        String identity = resolveIdentity(playerRef);
        if (!inspectManager.isInspecting(identity)) {
            return false;
        }
        return !isRecent(identity, target);
    }

    /**
     * Checks permissions and the per-player command throttle, then runs the lookup asynchronously.
     * A missing database, a failed lookup and a normal result all end as text lines sent to the
     * player. The throttle claim is released once delivery finishes or setup throws.
     */
    public void sendLookup(PlayerRef playerRef,
                           Store<EntityStore> store,
                           Vector3i target,
                           String inspectedTypeLower,
                           InspectMode mode) {
        final String world = WorldIdentity.resolve(store, playerRef);
        final int x = target.x();
        final int y = target.y();
        final int z = target.z();
        final String identity = resolveIdentity(playerRef);
        // A null mode is treated as an ordinary block lookup.
        final InspectMode effectiveMode = mode == null ? InspectMode.BLOCK : mode;
        final PlatformSender sender = resolveSender(store, playerRef);
        final LookupPermissions permissions;
        // Holding coreprotect.inspect grants every lookup kind; without it, the narrower
        // per-permission set decides.
        if (sender != null && sender.hasPermission("coreprotect.inspect", false)) {
            permissions = LookupPermissions.allowAll();
        } else {
            permissions = Permissions.lookupPermissions(sender);
        }
        if (effectiveMode == InspectMode.CONTAINER && !permissions.allowsContainerLookup()) {
            playerRef.sendMessage(HytaleMessageAdapter.toMessage(Messages.noPermission()));
            return;
        }
        final Set<String> inspectLogActions;
        final Set<String> allowedLogActions = Permissions.allowedLogActions(permissions);
        // Block mode narrows the actions to block break, place and interaction; container mode
        // keeps every allowed action. If none of the three block actions is allowed, block mode
        // reports no permission rather than running an empty lookup.
        inspectLogActions = effectiveMode == InspectMode.BLOCK
                ? filterInspectActions(allowedLogActions)
                : allowedLogActions;
        if (effectiveMode == InspectMode.BLOCK && inspectLogActions.isEmpty()) {
            playerRef.sendMessage(HytaleMessageAdapter.toMessage(Messages.noPermission()));
            return;
        }
        // A null claim means this identity already has a throttled command running, so the player
        // is told the database is busy.
        CommandThrottle.Claim lookupClaim = CommandThrottle.tryAcquire(identity, CommandThrottle.LOOKUP_MILLIS);
        if (lookupClaim == null) {
            playerRef.sendMessage(HytaleMessageAdapter.toMessage(Messages.prefixed(Phrase.DATABASE_BUSY)));
            return;
        }
        try {
            // The future chain turns any exception into a LOOKUP_FAILED line, sends the lines, and
            // always closes the claim in whenComplete, whatever the outcome.
            CompletableFuture.supplyAsync(() -> {
                // If no read lease is available, the core-not-ready message becomes the only line
                // sent.
                CoreProtectRuntime.DatabaseReadLease databaseLease = plugin.runtime().tryAcquireDatabaseRead();
                if (databaseLease == null) {
                    return List.of(Messages.coreNotReady());
                }
                try (CoreProtectRuntime.DatabaseReadLease autoClosedLease = databaseLease) {
                    String prefix = Objects.requireNonNullElse(databaseLease.config().tablePrefixEffective(), "");
                    int rowsPerPage = databaseLease.config().lookupRowsPerPage();
                    // Stores the session before the lookup with the resolved world, position,
                    // type, mode and page size, so later paging knows what was inspected. The
                    // lookup itself always starts at page 1.
                    inspectSessions.put(identity, new InspectSessionStore.InspectSession(
                            world, x, y, z, inspectedTypeLower, effectiveMode, rowsPerPage, System.currentTimeMillis()));
                    return InspectLookup.lookup(
                            databaseLease.database(),
                            prefix + "log",
                            prefix + "container",
                            world,
                            x, y, z,
                            inspectedTypeLower,
                            1,
                            rowsPerPage,
                            effectiveMode,
                            inspectLogActions);
                }
            }).exceptionally(throwable -> List.of(Messages.prefixed(Phrase.LOOKUP_FAILED, throwable.getMessage())))
                    .thenCompose(lines -> sendLines(playerRef, lines))
                    .whenComplete((ignored, failure) -> lookupClaim.close());
        } catch (RuntimeException | Error e) {
            lookupClaim.close();
            throw e;
        }
    }

    /**
     * The block type from the event is preferred. Only when it is null is it read from the world
     * at the target, and a failure there leaves it null, which counts as not a container.
     */
    public boolean isContainerBlock(Store<EntityStore> store, Vector3i target, Object eventBlockType) {
        Object blockType = eventBlockType;
        if (blockType == null && store != null && target != null) {
            try {
                var entityStore = store.getExternalData();
                if (entityStore != null && entityStore.getWorld() != null) {
                    blockType = BlockComponentAccess.getBlockType(entityStore.getWorld(), target.x(), target.y(), target.z());
                }
            } catch (Exception ignored) {
            }
        }
        return isContainerBlockType(blockType);
    }

    /**
     * Returns "" for a missing store, target, world or key, for any exception, and for a key of
     * "unknown". Callers can pass the result straight through as "no specific type".
     */
    public String resolveBlockTypeLower(Store<EntityStore> store, Vector3i target) {
        if (store == null || target == null) {
            return "";
        }
        try {
            var entityStore = store.getExternalData();
            if (entityStore == null) {
                return "";
            }
            World world = entityStore.getWorld();
            if (world == null) {
                return "";
            }
            String key = BlockTypeKeyResolver.fromBlockType(
                    BlockComponentAccess.getBlockType(world, target.x(), target.y(), target.z()));
            if (key == null || key.isBlank()) {
                return "";
            }
            String lower = key.toLowerCase(Locale.ROOT);
            // For example, a key "Unknown" lowercases to "unknown" and becomes "", while a key
            // "Stone_Wall" becomes "stone_wall".
            return "unknown".equals(lower) ? "" : lower;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Messages are sent from a separate async task rather than the lookup thread. The task is
     * registered with the plugin so it is tracked alongside other plugin work.
     */
    private CompletableFuture<Void> sendLines(PlayerRef playerRef, List<String> lines) {
        CompletableFuture<Void> delivery = CompletableFuture.runAsync(() -> {
            for (String line : lines) {
                playerRef.sendMessage(HytaleMessageAdapter.toMessage(line));
            }
        });
        plugin.getTaskRegistry().registerTask(delivery);
        return delivery;
    }

    /**
     * Always a new wrapper around the player ref when both arguments are present; null means
     * permissions are resolved with no sender.
     */
    private PlatformSender resolveSender(Store<EntityStore> store, PlayerRef playerRef) {
        if (store == null || playerRef == null) {
            return null;
        }
        return new HytalePlatformSender(playerRef);
    }

    /**
     * With a 200 ms window, clicks at t=1000 and t=1150 on one block make the second recent. A
     * third click at t=1400 compares against 1150 (250 ms gap) and is allowed.
     */
    private boolean isRecent(String identity, Vector3i targetBlock) {
        long now = System.currentTimeMillis();
        String key = identity + ":" + posKey(targetBlock);
        Long last = recentInspect.put(key, now);
        return last != null && now - last < INSPECT_DEDUP_WINDOW_MILLIS;
    }

    /**
     * Uses three checks in order. A public "state" field is tried first, then getState(), then
     * getStateData(). If a state is found, its class name containing "itemcontainer" or
     * "containerstate", or its text containing "container", means a container. Otherwise the block
     * key containing "chest" or "container" decides, so a key "wooden_chest" counts.
     */
    private static boolean isContainerBlockType(Object blockType) {
        if (blockType == null) {
            return false;
        }
        Object state = readFieldObject(blockType, "state");
        if (state == null) {
            state = invokeObjectMethod(blockType, "getState");
        }
        if (state == null) {
            state = invokeObjectMethod(blockType, "getStateData");
        }
        if (state != null) {
            String stateName = state.getClass().getName().toLowerCase(Locale.ROOT);
            if (stateName.contains("itemcontainer") || stateName.contains("containerstate")) {
                return true;
            }
            String stateText = state.toString().toLowerCase(Locale.ROOT);
            if (stateText.contains("container")) {
                return true;
            }
        }
        String raw = BlockTypeKeyResolver.fromBlockType(blockType);
        if (raw == null || raw.isBlank()) {
            return false;
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        return lower.contains("chest") || lower.contains("container");
    }

    /**
     * Keeps only the three block actions that were allowed, in a fixed order. For example, {chat,
     * block_place, block_break} becomes {block_break, block_place}. Empty or null input gives an
     * empty immutable set.
     */
    private static Set<String> filterInspectActions(Set<String> allowedLogActions) {
        if (allowedLogActions == null || allowedLogActions.isEmpty()) {
            return Set.of();
        }
        Set<String> filtered = new LinkedHashSet<>();
        if (allowedLogActions.contains("block_break")) {
            filtered.add("block_break");
        }
        if (allowedLogActions.contains("block_place")) {
            filtered.add("block_place");
        }
        if (allowedLogActions.contains("block_interaction")) {
            filtered.add("block_interaction");
        }
        return filtered;
    }

    /**
     * getField only finds public fields, including inherited ones. Any lookup or access failure
     * returns null, so the caller moves on to the next check.
     */
    private static Object readFieldObject(Object target, String fieldName) {
        try {
            Field field = target.getClass().getField(fieldName);
            return field.get(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Calls a public no-argument method by name. Any failure, including the method throwing,
     * yields null.
     */
    private static Object invokeObjectMethod(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Prefers the UUID string; if it is null or reading it throws, falls back to the username. All
     * players with no username share the identity "unknown".
     */
    private static String resolveIdentity(PlayerRef playerRef) {
        try {
            UUID uuid = playerRef.getUuid();
            if (uuid != null) {
                return uuid.toString();
            }
        } catch (Exception ignored) {
        }
        String username = playerRef.getUsername();
        return username == null ? "unknown" : username;
    }

    /**
     * Builds the position part of the dedup key, e.g. (10, 64, -3) becomes "10:64:-3".
     */
    private static String posKey(Vector3i pos) {
        return pos.x() + ":" + pos.y() + ":" + pos.z();
    }
}
