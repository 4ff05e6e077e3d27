/*
 * Logs item additions and removals in block-backed container windows as container log entries.
 * Packet watchers in both directions only decide when to re-sync. Each relevant window or
 * inventory packet schedules syncContainerRegistrations on the player's world, which attaches one
 * change listener per open block container window and detaches listeners for windows that are no
 * longer open. Each change event becomes per-item deltas through ContainerTransactionSupport.
 * These pass the config, inspect-mode, suppression, recent-action and short duplicate checks
 * before being sent to the runtime. Four concurrent maps hold shared state keyed by actor strings,
 * and disable clears all of them.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistration;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.inventory.InventoryAction;
import com.hypixel.hytale.protocol.packets.inventory.MoveItemStack;
import com.hypixel.hytale.protocol.packets.inventory.SmartMoveItemStack;
import com.hypixel.hytale.protocol.packets.window.CloseWindow;
import com.hypixel.hytale.protocol.packets.window.OpenWindow;
import com.hypixel.hytale.protocol.packets.window.SendWindowAction;
import com.hypixel.hytale.protocol.packets.window.UpdateWindow;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.BlockWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ItemContainerWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.entity.entities.player.windows.WindowManager;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.Transaction;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.io.adapter.PlayerPacketWatcher;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.ContainerLogEntry;
import net.coreprotect.hytale.BlockTypeKeyResolver;
import net.coreprotect.hytale.container.ContainerItemKey;
import net.coreprotect.inspect.InspectManager;

public final class ContainerWindowTransactionListener {
    /**
     * Time after an inbound action during which isRecentAction still reports the actor as recently
     * active.
     */
    private static final long ACTION_WINDOW_MILLIS = 1000L;
    /**
     * An identical log key seen again within this many milliseconds is dropped as a duplicate.
     */
    private static final long DEDUP_WINDOW_MILLIS = 50L;
    /**
     * How long one suppressLogging call mutes logging at one block for one actor.
     */
    private static final long SUPPRESSION_WINDOW_MILLIS = 1000L;
    private final CoreProtectHytale plugin;
    /**
     * Keyed by actor identity, ":" and the container's identity hash, so one container opened by
     * two players gets two listeners. Each value keeps the handle used to unregister that
     * listener.
     */
    private final Map<String, ContainerRegistration> registrations = new ConcurrentHashMap<>();
    /**
     * Actor identity mapped to the time of that actor's last inbound window or inventory packet.
     */
    private final Map<String, Long> recentActions = new ConcurrentHashMap<>();
    /**
     * Dedup key mapped to the time it was last logged; cleanupOldDedupEntries trims it.
     */
    private final Map<String, Long> recentLogs = new ConcurrentHashMap<>();
    /**
     * Suppression key mapped to the time the mute expires.
     */
    private final Map<String, Long> suppressedLogs = new ConcurrentHashMap<>();
    private volatile PacketFilter inboundFilter;
    private volatile PacketFilter outboundFilter;

    public ContainerWindowTransactionListener(CoreProtectHytale plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void enable() {
        // If either filter is set, the listener counts as already enabled, so watchers are never
        // registered twice.
        if (inboundFilter != null || outboundFilter != null) {
            return;
        }
        inboundFilter = PacketAdapters.registerInbound((PlayerPacketWatcher) this::onInboundPacket);
        outboundFilter = PacketAdapters.registerOutbound(this::onOutboundPacket);
    }

    public void disable() {
        PacketFilter inbound = inboundFilter;
        if (inbound != null) {
            PacketAdapters.deregisterInbound(inbound);
            inboundFilter = null;
        }
        PacketFilter outbound = outboundFilter;
        if (outbound != null) {
            PacketAdapters.deregisterOutbound(outbound);
            outboundFilter = null;
        }
        // Change listeners are unregistered before the map is cleared, so open containers stop
        // calling into a disabled listener.
        for (ContainerRegistration registration : registrations.values()) {
            registration.registration().unregister();
        }
        registrations.clear();
        recentActions.clear();
        recentLogs.clear();
        suppressedLogs.clear();
    }

    /**
     * Mutes container logging at one block for one actor for one second. Merging with max means a
     * later call only ever extends the window: calls at t=0 and t=500 leave it muted until 1500. A
     * blank world name is stored as "unknown", the same way isSuppressed builds its key.
     */
    public void suppressLogging(String actorIdentity, String worldName, int x, int y, int z) {
        if (actorIdentity == null || actorIdentity.isBlank()) {
            return;
        }
        long until = System.currentTimeMillis() + SUPPRESSION_WINDOW_MILLIS;
        String key = suppressionKey(actorIdentity, worldName, x, y, z);
        suppressedLogs.merge(key, until, Math::max);
    }

    private void onInboundPacket(PlayerRef playerRef, Packet packet) {
        if (packet == null) {
            return;
        }
        // Only these four packet types trigger a re-sync; every other packet is ignored on the
        // packet thread.
        boolean isRelevant = packet instanceof SendWindowAction
                || packet instanceof MoveItemStack
                || packet instanceof SmartMoveItemStack
                || packet instanceof InventoryAction;
        if (!isRelevant) {
            return;
        }
        runOnWorld(playerRef, () -> handleInboundPacket(playerRef, packet));
    }

    private void onOutboundPacket(PlayerRef playerRef, Packet packet) {
        if (packet == null) {
            return;
        }
        boolean isRelevant = packet instanceof OpenWindow
                || packet instanceof CloseWindow
                || packet instanceof UpdateWindow;
        if (!isRelevant) {
            return;
        }
        // The outbound path passes no packet, because a re-sync only needs the player's current
        // window list.
        runOnWorld(playerRef, () -> handleOutboundPacket(playerRef));
    }

    private void handleInboundPacket(PlayerRef playerRef, Packet packet) {
        String actor = BlockLoggingSupport.resolveIdentity(playerRef);
        if (actor == null || actor.isBlank()) {
            return;
        }
        // Only inbound packets stamp recentActions; outbound packets just re-sync.
        recentActions.put(actor, System.currentTimeMillis());
        syncContainerRegistrations(playerRef, actor);
    }

    private void handleOutboundPacket(PlayerRef playerRef) {
        String actor = BlockLoggingSupport.resolveIdentity(playerRef);
        // The identity may be null here; syncContainerRegistrations falls back to "unknown".
        syncContainerRegistrations(playerRef, actor);
    }

    private void syncContainerRegistrations(PlayerRef playerRef, String actor) {
        Player player = resolvePlayer(playerRef);
        if (player == null) {
            return;
        }
        WindowManager windowManager = player.getWindowManager();
        if (windowManager == null) {
            return;
        }
        // Stored in a final local so the change-listener lambda below can capture it.
        final String identity = actor == null || actor.isBlank() ? "unknown" : actor;
        Store<EntityStore> store = null;
        if (playerRef != null && playerRef.getReference() != null) {
            store = playerRef.getReference().getStore();
        }
        // The world name is resolved once per sync and stored in each new context. It may be null
        // or blank, and onContainerChange handles that case.
        String worldName = BlockLoggingSupport.resolveWorldName(store, playerRef);
        Set<String> active = new HashSet<>();
        for (Window window : windowManager.getWindows()) {
            if (!(window instanceof ItemContainerWindow containerWindow)) {
                continue;
            }
            // Only windows that are both item containers and block windows are tracked, because
            // the log entry needs block coordinates.
            if (!(window instanceof BlockWindow blockWindow)) {
                continue;
            }
            ItemContainer container = containerWindow.getItemContainer();
            if (container == null) {
                continue;
            }
            ContainerContext context = new ContainerContext(
                    blockWindow.getX(),
                    blockWindow.getY(),
                    blockWindow.getZ(),
                    BlockTypeKeyResolver.fromBlockTypeBase(blockWindow.getBlockType()),
                    worldName);
            String key = registrationKey(identity, container);
            active.add(key);
            // An existing registration is kept as it is, so the context captured when it was first
            // registered (coordinates, type, world) stays in use.
            if (registrations.containsKey(key)) {
                continue;
            }
            // The listener closes over the playerRef and identity from this sync, and every change
            // event on the container reaches onContainerChange with them.
            EventRegistration<?, ?> registration = container.registerChangeEvent(event -> onContainerChange(playerRef, identity, context, event));
            registrations.put(key, new ContainerRegistration(registration, context));
        }
        // Cleanup touches only this actor's keys. "alice:123" is kept when the windows loop marked
        // it active; otherwise its listener is unregistered and the entry removed.
        String prefix = identity + ":";
        Iterator<Map.Entry<String, ContainerRegistration>> iterator = registrations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ContainerRegistration> entry = iterator.next();
            if (!entry.getKey().startsWith(prefix)) {
                continue;
            }
            if (active.contains(entry.getKey())) {
                continue;
            }
            entry.getValue().registration().unregister();
            iterator.remove();
        }
    }

    private void onContainerChange(PlayerRef playerRef, String actorIdentity, ContainerContext context, ItemContainer.ItemContainerChangeEvent event) {
        CoreProtectConfig config = plugin.runtime().config();
        if (config == null || !config.containerTransactionsEnabled()) {
            return;
        }
        if (actorIdentity == null || actorIdentity.isBlank()) {
            return;
        }
        // A player who left with the window open gets no later sync, so this actor's listeners
        // are released here.
        Ref<EntityStore> reference = playerRef.getReference();
        if (reference == null || !reference.isValid()) {
            for (Map.Entry<String, ContainerRegistration> entry : registrations.entrySet()) {
                if (entry.getKey().startsWith(actorIdentity + ":") && registrations.remove(entry.getKey(), entry.getValue())) {
                    entry.getValue().registration().unregister();
                }
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Suppressed events still run cleanup, so expired entries do not pile up while a block is
        // muted.
        if (isSuppressed(actorIdentity, context, now)) {
            cleanupOldDedupEntries(now);
            return;
        }
        String actorName = BlockLoggingSupport.resolveActor(playerRef);
        // Uses the identity as the logged name when no display name resolves.
        if (actorName == null || actorName.isBlank() || "unknown".equals(actorName)) {
            actorName = actorIdentity;
        }
        InspectManager inspectManager = plugin.runtime().inspectManager();
        // Players in inspect mode produce no container entries.
        if (inspectManager != null && inspectManager.isInspecting(actorIdentity)) {
            return;
        }
        Transaction transaction = event == null ? null : event.transaction();
        // Failed transactions change nothing, so they are not logged.
        if (transaction == null || !transaction.succeeded()) {
            return;
        }
        // Only an actor with an inbound window or inventory packet in the last second made the
        // change; every other player viewing the same container skips it.
        if (!isRecentAction(actorIdentity)) {
            return;
        }
        List<SlotTransaction> slotTransactions = ContainerTransactionSupport.collectSlotTransactionsForContainer(transaction);
        if (slotTransactions.isEmpty()) {
            return;
        }
        Map<ContainerItemKey, Integer> deltaByItem = ContainerTransactionSupport.calculateItemDeltas(slotTransactions);
        if (deltaByItem.isEmpty()) {
            return;
        }
        String world = context.worldName();
        // Falls back to resolving the world now when the context stored none at registration time.
        if ((world == null || world.isBlank()) && playerRef != null && playerRef.getReference() != null) {
            Store<EntityStore> store = playerRef.getReference().getStore();
            world = BlockLoggingSupport.resolveWorldName(store, playerRef);
        }
        for (Map.Entry<ContainerItemKey, Integer> entry : deltaByItem.entrySet()) {
            int delta = entry.getValue();
            // Skips the zero sums that cancelling changes can leave in the delta map.
            if (delta == 0) {
                continue;
            }
            // The sign chooses the action and the magnitude is the amount: -3 becomes "remove"
            // with amount 3.
            String action = delta > 0 ? "add" : "remove";
            int amount = Math.abs(delta);
            ContainerItemKey key = entry.getKey();
            // The key includes the amount, so adding 1 and then 2 of the same item logs both. Null
            // item data becomes an empty string.
            String dedupKey = actorName
                    + "|"
                    + world
                    + "|"
                    + context.x()
                    + "|"
                    + context.y()
                    + "|"
                    + context.z()
                    + "|"
                    + action
                    + "|"
                    + key.itemType()
                    + "|"
                    + (key.itemData() != null ? key.itemData() : "")
                    + "|"
                    + amount;
            Long lastLogTime = recentLogs.get(dedupKey);
            if (lastLogTime != null) {
                long age = now - lastLogTime;
                // Example: a key logged at 1000 and seen again at 1030 has age 30 and is skipped;
                // seen at 1060 it is logged. A negative age from a clock step back is not treated
                // as a duplicate.
                if (age >= 0L && age < DEDUP_WINDOW_MILLIS) {
                    continue;
                }
            }
            recentLogs.put(dedupKey, now);
            plugin.runtime().logContainer(new ContainerLogEntry(
                    now,
                    actorName,
                    action,
                    world,
                    context.x(),
                    context.y(),
                    context.z(),
                    context.containerType(),
                    key.itemType(),
                    key.itemData(),
                    amount
            ));
        }
        // Runs after every logged event, which keeps both time-keyed maps small.
        cleanupOldDedupEntries(now);
    }

    private boolean isRecentAction(String actor) {
        Long last = recentActions.get(actor);
        if (last == null) {
            return false;
        }
        long age = System.currentTimeMillis() - last;
        // Entries older than one second, or stamped in the future, are dropped. The two-argument
        // remove only deletes if no newer time was written meanwhile.
        if (age < 0 || age > ACTION_WINDOW_MILLIS) {
            recentActions.remove(actor, last);
            return false;
        }
        return true;
    }

    private void cleanupOldDedupEntries(long now) {
        // recentLogs keeps only the last 50 ms, while suppression entries are kept until their own
        // expiry time.
        long cutoff = now - DEDUP_WINDOW_MILLIS;
        recentLogs.entrySet().removeIf(entry -> {
            Long timestamp = entry.getValue();
            return timestamp == null || timestamp < cutoff;
        });
        suppressedLogs.entrySet().removeIf(entry -> {
            Long timestamp = entry.getValue();
            return timestamp == null || timestamp < now;
        });
    }

    private boolean isSuppressed(String actorIdentity, ContainerContext context, long now) {
        if (context == null) {
            return false;
        }
        // Builds the key with the same normalisation as suppressLogging, so a mute matches when
        // both sides pass the same actor, world and coordinates.
        String key = suppressionKey(actorIdentity, context.worldName(), context.x(), context.y(), context.z());
        Long until = suppressedLogs.get(key);
        if (until == null) {
            return false;
        }
        if (until < now) {
            // Expired mutes are removed only if unchanged, so a concurrent extension survives.
            suppressedLogs.remove(key, until);
            return false;
        }
        return true;
    }

    private String suppressionKey(String actorIdentity, String worldName, int x, int y, int z) {
        String actor = actorIdentity == null || actorIdentity.isBlank() ? "unknown" : actorIdentity;
        String world = worldName == null || worldName.isBlank() ? "unknown" : worldName;
        return actor + "|" + world + "|" + x + "|" + y + "|" + z;
    }

    /**
     * Returns null when the reference or store is missing; otherwise it returns the store's Player
     * component for the reference.
     */
    private Player resolvePlayer(PlayerRef playerRef) {
        if (playerRef == null) {
            return null;
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) {
            return null;
        }
        Store<EntityStore> store = ref.getStore();
        if (store == null) {
            return null;
        }
        return store.getComponent(ref, Player.getComponentType());
    }

    private String registrationKey(String actor, ItemContainer container) {
        String keyActor = actor == null || actor.isBlank() ? "unknown" : actor;
        // The identity hash tells container instances apart by object, not by contents.
        return keyActor + ":" + System.identityHashCode(container);
    }

    /**
     * Queues the task on the player's world. When the player, reference, store or world is
     * missing, the task runs inline on the calling packet thread instead.
     */
    private void runOnWorld(PlayerRef playerRef, Runnable task) {
        if (task == null) {
            return;
        }
        if (playerRef == null) {
            task.run();
            return;
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) {
            task.run();
            return;
        }
        Store<EntityStore> store = ref.getStore();
        EntityStore entityStore = store == null ? null : store.getExternalData();
        World world = entityStore == null ? null : entityStore.getWorld();
        if (world != null) {
            world.execute(task);
        } else {
            task.run();
        }
    }

    private record ContainerRegistration(EventRegistration<?, ?> registration, ContainerContext context) {
    }

    /**
     * Values captured at registration time: block coordinates, the resolved block type key and the
     * world name.
     */
    private record ContainerContext(int x, int y, int z, String containerType, String worldName) {
    }
}
