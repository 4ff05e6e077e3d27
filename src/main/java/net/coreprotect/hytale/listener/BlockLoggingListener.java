/*
 * Attributes block breaks and placements to players by matching them with an earlier mouse click
 * at the same block. A click stores the player and world under the block's "x:y:z" key. A later
 * break or place event at that coordinate takes the entry if it is still inside the window and
 * logs a block_break or block_place entry with it; otherwise it logs "unknown" and "world". The
 * ConcurrentHashMap is shared by the click handler and both block handlers.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerMouseButtonEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.hytale.HytaleEventListener;

import org.joml.Vector3i;

public final class BlockLoggingListener implements HytaleEventListener {
    /**
     * Maximum age of a click that can still explain a block event: a click at t=1000 matches a
     * break at t=1750 but not one at t=1751.
     */
    private static final long RECENT_ACTION_WINDOW_MILLIS = 750;

    private final CoreProtectHytale plugin;
    /**
     * Keyed by position only, holding at most one pending click per coordinate. A newer click at
     * the same block replaces the older one. An entry leaves the map when a block event looks up
     * that position, or once it is older than the window when the next click is recorded.
     */
    private final ConcurrentHashMap<String, RecentAction> recent = new ConcurrentHashMap<>();

    public BlockLoggingListener(CoreProtectHytale plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public void register(EventRegistry eventRegistry) {
        eventRegistry.register(PlayerMouseButtonEvent.class, this::onPlayerMouseButton);
        eventRegistry.register(BreakBlockEvent.class, this::onBlockBreak);
        eventRegistry.register(PlaceBlockEvent.class, this::onBlockPlace);
    }

    /**
     * Records every click that has a target block, whether or not a block event follows. Anything
     * it cannot read stays at the defaults "unknown" and "world".
     */
    private void onPlayerMouseButton(PlayerMouseButtonEvent event) {
        Vector3i target = event.getTargetBlock();
        if (target == null) {
            return;
        }

        String playerName = "unknown";
        String worldName = "world";
        boolean configWorld = false;

        try {
            Player player = event.getPlayer();
            if (player != null) {
                PlayerConfigData data = player.getPlayerConfigData();
                if (data != null) {
                    String w = data.getWorld();
                    if (w != null && !w.isBlank()) {
                        worldName = w;
                        configWorld = true;
                    }
                }
            }

            PlayerRef ref = event.getPlayerRefComponent();
            if (ref != null) {
                String u = ref.getUsername();
                if (u != null && !u.isBlank()) {
                    playerName = u;
                }

                // The world UUID is used only while no config world name has been found, so the
                // config name wins when both exist.
                if (!configWorld) {
                    UUID worldUuid = ref.getWorldUuid();
                    if (worldUuid != null) {
                        worldName = worldUuid.toString();
                    }
                }
            }
        }
        catch (Exception ignored) {
        }

        // Runs even if resolution threw partway, so whatever was resolved before the failure is
        // stored. The wall-clock timestamp is what takeRecentAction later measures age against.
        // Clicks that no block event took within the window are dropped first.
        long now = System.currentTimeMillis();
        recent.values().removeIf(action -> now - action.timestampMillis > RECENT_ACTION_WINDOW_MILLIS);
        recent.put(posKey(target), new RecentAction(now, playerName, worldName));
    }

    private void onBlockBreak(BreakBlockEvent event) {
        CoreProtectConfig config = this.plugin.runtime().config();
        if (config == null || !config.blockBreakEnabled()) {
            return;
        }
        // Cancelled breaks return before the pending click is taken, so the click stays available
        // for another event within the window.
        if (event.isCancelled()) {
            return;
        }

        Vector3i targetBlock = event.getTargetBlock();

        RecentAction action = takeRecentAction(targetBlock);
        String playerName = action == null ? "unknown" : action.playerName;
        String worldName = action == null ? "world" : action.worldName;

        String blockType = event.getBlockType() != null ? event.getBlockType().toString() : "unknown";
        String data = "type=" + blockType;

        this.plugin.runtime().log(new LogEntry(
            Instant.now().toEpochMilli(),
            playerName,
            "block_break",
            worldName,
            targetBlock.x(),
            targetBlock.y(),
            targetBlock.z(),
            data
        ));
    }

    private void onBlockPlace(PlaceBlockEvent event) {
        CoreProtectConfig config = this.plugin.runtime().config();
        if (config == null || !config.blockPlaceEnabled()) {
            return;
        }
        if (event.isCancelled()) {
            return;
        }

        Vector3i targetBlock = event.getTargetBlock();

        RecentAction action = takeRecentAction(targetBlock);
        String playerName = action == null ? "unknown" : action.playerName;
        String worldName = action == null ? "world" : action.worldName;

        // The placed type prefers the held item's block key, then its item id, and falls back to
        // "unknown". This is the same order as BlockLoggingSupport.resolvePlacedType.
        ItemStack item = event.getItemInHand();
        String type = "unknown";
        if (item != null) {
            String blockKey = item.getBlockKey();
            if (blockKey != null && !blockKey.isBlank()) {
                type = blockKey;
            } else {
                String itemId = item.getItemId();
                if (itemId != null && !itemId.isBlank()) {
                    type = itemId;
                }
            }
        }

        String data = "type=" + type;
        this.plugin.runtime().log(new LogEntry(
            Instant.now().toEpochMilli(),
            playerName,
            "block_place",
            worldName,
            targetBlock.x(),
            targetBlock.y(),
            targetBlock.z(),
            data
        ));
    }

    /**
     * Returns the click recorded at pos only if its age is between 0 and the window, inclusive. A
     * stale or future-dated entry is removed and yields null, as does a null pos.
     */
    private RecentAction takeRecentAction(Vector3i pos) {
        if (pos == null) {
            return null;
        }
        // Consume in one step so a single click can't "explain" multiple events, and a newer
        // click is never removed unread.
        RecentAction action = this.recent.remove(posKey(pos));
        if (action == null) {
            return null;
        }
        long age = System.currentTimeMillis() - action.timestampMillis;
        if (age < 0 || age > RECENT_ACTION_WINDOW_MILLIS) {
            return null;
        }
        return action;
    }

    /**
     * Joins the integer coordinates with colons, so (-3, 64, 10) becomes "-3:64:10".
     */
    private static String posKey(Vector3i pos) {
        return pos.x() + ":" + pos.y() + ":" + pos.z();
    }

    private record RecentAction(long timestampMillis, String playerName, String worldName) {}
}
