/*
 * Attributes fluid appearances and disappearances to a player, or to a "#<fluid>" actor, and
 * writes block_place and block_break log entries for them. Inbound SyncInteractionChains packets
 * are read by reflection to record recent player actions, bucket uses and removals, keyed by
 * "x:y:z". Server fluid ticks then enter through processAuthoritativeFluidUpdate into
 * processFluidUpdate, which checks those caches in a fixed priority order to pick an actor. Every
 * cache is a concurrent map trimmed every 500 ms by a daemon thread. enable must run before
 * packets arrive, and disable stops the thread, deregisters the filter and empties all state. Lava
 * ticks landing on known water also log a water removal and a stone placement.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.io.adapter.PlayerPacketFilter;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Predicate;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.inspect.InspectMode;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Tracks fluid block placements/removals from packets and fluid ticks,
 * preferring player attribution over "#fluid".
 */
public final class FluidPacketListener {
    /**
     * Maximum age in milliseconds for a player action or bucket interaction to be matched to a
     * fluid tick. The cleanup thread also uses it as the expiry for recentActions,
     * bucketInteractions and the per-player removal deques.
     */
    private static final long RECENT_ACTION_WINDOW_MILLIS = 2000L;
    /**
     * How long a cached fluid source can still be the parent of spread into adjacent positions.
     * The cleanup thread drops fluidSpreadCache entries older than this.
     */
    private static final long FLUID_SPREAD_WINDOW_MILLIS = 15000L;
    /**
     * Placement logs at one position closer together than this collapse into one. For example,
     * after a log at t=1000, a log at t=1300 is suppressed and a log at t=1500 is written.
     */
    private static final long PLACEMENT_DEDUPE_WINDOW_MILLIS = 500L;
    /**
     * A fluid removal at a position counts as displaced by a placed block only if
     * recordBlockPlacement saw that position at most this many milliseconds earlier.
     */
    private static final long BLOCK_PLACEMENT_MATCH_WINDOW_MILLIS = 2000L;
    /**
     * Manhattan distance used when searching every player's recent bucket removals for one near a
     * removed fluid.
     */
    private static final int BUCKET_REMOVAL_MATCH_RADIUS = 8;
    /**
     * Upper bound on the length of each player's deque in recentBucketRemovalsByPlayer; older
     * entries are dropped from the tail.
     */
    private static final int MAX_RECENT_BUCKET_REMOVALS = 8;
    /**
     * Fluid type written when a placed block displaced a fluid that was neither a source nor taken
     * with a bucket. Its "#fluid" actor form comes from formatFluidActor.
     */
    private static final String FLUID_PLACEHOLDER_TYPE = "fluid";
    /**
     * Block type logged as placed where lava meets water.
     */
    private static final String LAVA_WATER_HARDENING_BLOCK_TYPE = "Rock_Stone";

    /**
     * Owning plugin, which supplies the config, the inspect manager and helper, the log sink and
     * the logger.
     */
    private final CoreProtectHytale plugin;
    /**
     * Non-null only while the packet filter is registered. enable and disable use it as the on/off
     * flag.
     */
    private volatile PacketFilter inboundFilter;
    
    // Cache of recent player block actions (position -> action)
    private final Map<String, RecentPlayerAction> recentActions = new ConcurrentHashMap<>();
    /**
     * Keys of recentActions that no fluid tick has consumed yet. The cleanup thread drops a key
     * once its action is gone or older than RECENT_ACTION_WINDOW_MILLIS, and it also removes that
     * stale action.
     */
    private final Set<String> pendingInboundActions = ConcurrentHashMap.newKeySet();
    
    // Cache of recent fluid block spread sources (position -> source info)
    private final Map<String, FluidSourceEntry> fluidSpreadCache = new ConcurrentHashMap<>();
    /**
     * Recent fluid removals by position, kept for 20 s. A later refill or spread can take its
     * actor and fluid type from here. The sourceRemoval flag marks entries that may pair with a
     * refill at the same position.
     */
    private final Map<String, FluidRemovalEntry> fluidRemovalCache = new ConcurrentHashMap<>();
    /**
     * Latest bucket interaction per position, for both filling and emptying. A newer interaction
     * at the same position replaces the older one.
     */
    private final Map<String, BucketInteractionEntry> bucketInteractions = new ConcurrentHashMap<>();
    /**
     * Bucket removals per player, newest first. They are searched by distance rather than by exact
     * position, so a removal tick a few blocks from the clicked block can still find its player.
     */
    private final Map<String, Deque<BucketInteractionEntry>> recentBucketRemovalsByPlayer = new ConcurrentHashMap<>();
    /**
     * Filled by recordBlockPlacement and consumed by takeRecentBlockPlacement. A fluid removal at
     * the same position within BLOCK_PLACEMENT_MATCH_WINDOW_MILLIS is credited to the placing
     * actor.
     */
    private final Map<String, BlockPlacementEntry> recentBlockPlacements = new ConcurrentHashMap<>();
    /**
     * Removal-log timestamps per position. Through putIfAbsent, a position logs one removal until
     * fluid reappears there, the entry is seeded away, or 20 s pass.
     */
    private final Map<String, Long> loggedFluidRemovals = new ConcurrentHashMap<>();
    /**
     * Placement-log timestamps per position, used by shouldLogPlacement. A removal at the same
     * position deletes its entry, so a refill right after a removal is not treated as a duplicate.
     */
    private final Map<String, Long> loggedFluidPlacements = new ConcurrentHashMap<>();
    /**
     * Timestamps for stone placements logged by the lava-water path, deduplicated the same way as
     * fluid placements.
     */
    private final Map<String, Long> loggedFluidBlockPlacements = new ConcurrentHashMap<>();
    /**
     * Last water state per world-qualified position, used to detect lava landing on or above
     * water. Unlike the other maps, its keys include the world name. It is updated only by
     * processAuthoritativeFluidUpdate and emptied only by disable; the cleanup thread does not
     * trim it.
     */
    private final Map<String, FluidStateEntry> knownWaterFluids = new ConcurrentHashMap<>();

    /**
     * Daemon thread that trims the caches, started by startCleanupThread and joined by
     * stopCleanupThread.
     */
    private volatile Thread cleanupThread;
    /**
     * Loop condition for the cleanup thread; stopCleanupThread sets it to false.
     */
    private volatile boolean running = false;

    /**
     * A null plugin fails here, at construction, instead of at the first packet or tick.
     */
    public FluidPacketListener(CoreProtectHytale plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Calling this again while the filter is registered does nothing.
     */
    public void enable() {
        if (inboundFilter != null) {
            return;
        }

        // Register packet handler for client -> server packets
        // PlayerPacketFilter receives (PlayerRef, Packet) instead of PacketHandler
        try {
            // The registered callback is onInboundPacket, which always returns false. If
            // registration throws, inboundFilter stays null and a later enable call tries again.
            inboundFilter = PacketAdapters.registerInbound((PlayerPacketFilter) this::onInboundPacket);
            // Start background cleanup thread for the caches
            startCleanupThread();
        } catch (Exception e) {
            // Failure is only logged, so the plugin keeps running without packet-based
            // attribution.
            plugin.getCoreProtectLogger().severe("Failed to enable FluidPacketListener: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stops the cleanup thread first, then deregisters the filter, then clears every cache, so a
     * later enable starts from empty state.
     */
    public void disable() {
        stopCleanupThread();

        PacketFilter inbound = inboundFilter;
        if (inbound != null) {
            PacketAdapters.deregisterInbound(inbound);
            inboundFilter = null;
        }

        recentActions.clear();
        pendingInboundActions.clear();
        fluidSpreadCache.clear();
        fluidRemovalCache.clear();
        bucketInteractions.clear();
        recentBucketRemovalsByPlayer.clear();
        recentBlockPlacements.clear();
        loggedFluidRemovals.clear();
        loggedFluidPlacements.clear();
        loggedFluidBlockPlacements.clear();
        knownWaterFluids.clear();
    }

    /**
     * Receives the server's fluid tick stream as the authoritative signal for
     * fluid mutations. Client sync packets are only used as player attribution hints.
     */
    public void processAuthoritativeFluidUpdate(String worldName, int x, int y, int z,
                                                int fluidId, int fluidLevel) {
        // Reads the water state at this position and at the one below before processFluidUpdate
        // runs and before the state map is updated. Example: water is known at (5,64,5) and a lava
        // tick arrives at (5,65,5). belowWater is found, so hardening is logged at y=64, and the
        // lava placement log is suppressed.
        String stateKey = fluidStateKey(worldName, x, y, z);
        FluidStateEntry previousWater = knownWaterFluids.get(stateKey);
        FluidStateEntry belowWater = knownWaterFluids.get(fluidStateKey(worldName, x, y - 1, z));
        String currentFluidType = resolveFluidTypeFromId(fluidId);
        // A tick with fluid id 0 or level 0 means the fluid is gone. Both processFluidUpdate and
        // this method use the same test.
        boolean isFluidRemoval = fluidId == 0 || fluidLevel == 0;
        // Hardening needs a non-removal lava tick, and water known at this position or directly
        // below it.
        boolean lavaWaterHardening = !isFluidRemoval
                && isLavaFluidType(currentFluidType)
                && (previousWater != null || belowWater != null);
        // No player reference is passed, so the actor comes only from the caches. The hardening
        // flag suppresses the lava placement log because the stone placement replaces it.
        processFluidUpdate(x, y, z, fluidId, fluidLevel, null, worldName, lavaWaterHardening);
        if (lavaWaterHardening) {
            // Water below is preferred over water that occupied this same position.
            FluidStateEntry water = belowWater != null ? belowWater : previousWater;
            int waterY = belowWater != null ? y - 1 : y;
            logLavaWaterHardening(worldName, x, waterY, z, water.fluidType,
                    currentFluidType, x, y, z);
        } else if (!isFluidRemoval && isLavaFluidType(currentFluidType)) {
            logLavaWaterHardeningFromLavaPlacement(worldName, x, y, z, currentFluidType);
        }
        // Stored after processing, so the next tick at this position compares against the state
        // before it. Any removal or non-water fluid clears the entry.
        if (!isFluidRemoval && isWaterFluidType(currentFluidType)) {
            knownWaterFluids.put(stateKey, new FluidStateEntry(currentFluidType, fluidLevel,
                    System.currentTimeMillis()));
        } else {
            knownWaterFluids.remove(stateKey);
        }
    }

    /**
     * Records who placed a block at a position, so a fluid that vanishes there shortly after is
     * credited to that actor. Blank actors are ignored, and the key has no world name.
     */
    public void recordBlockPlacement(String actor, int x, int y, int z) {
        if (actor == null || actor.isBlank()) {
            return;
        }
        recentBlockPlacements.put(x + ":" + y + ":" + z,
                new BlockPlacementEntry(actor, System.currentTimeMillis()));
    }

    /**
     * Marks a position as a player-owned source so adjacent spread ticks within
     * FLUID_SPREAD_WINDOW_MILLIS inherit the actor. Clearing the removal-log marker lets a later
     * removal there be logged again. Clearing nearby removals stops spread from pairing with an
     * older removal.
     */
    public void seedRollbackSource(String actor, int x, int y, int z, String fluidType) {
        if (actor == null || actor.isBlank() || fluidType == null || fluidType.isBlank()) {
            return;
        }
        String posKey = x + ":" + y + ":" + z;
        fluidSpreadCache.put(posKey, new FluidSourceEntry(actor, new Vector3i(x, y, z),
                System.currentTimeMillis(), fluidType, true));
        loggedFluidRemovals.remove(posKey);
        clearRemovalCacheAround(x, y, z);
    }

    /**
     * Builds "world|x:y:z". A null or blank world becomes "unknown", so such positions share keys
     * across worlds.
     */
    private String fluidStateKey(String worldName, int x, int y, int z) {
        String world = worldName == null || worldName.isBlank() ? "unknown" : worldName;
        return world + "|" + x + ":" + y + ":" + z;
    }

    /**
     * Dispatches on the packet's simple class name, so only SyncInteractionChains is examined. The
     * method always returns false whatever it finds.
     */
    private boolean onInboundPacket(PlayerRef playerRef, Packet packet) {
        if (packet == null || playerRef == null) {
            return false;
        }

        String packetType = packet.getClass().getSimpleName();
        if (packetType.equals("SyncInteractionChains")) {
            processSyncInteractionChains(playerRef, packet);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void processSyncInteractionChains(PlayerRef playerRef, Packet packet) {
        // The "updates" field may hold an array or a List; any other shape, a missing field, or
        // any reflection error leaves the packet untouched.
        try {
            Field updatesField = packet.getClass().getDeclaredField("updates");
            updatesField.setAccessible(true);
            Object updatesValue = updatesField.get(packet);
            if (updatesValue == null) {
                return;
            }

            Object[] updates = null;
            if (updatesValue instanceof Object[]) {
                updates = (Object[]) updatesValue;
            } else if (updatesValue instanceof List) {
                updates = ((List<?>) updatesValue).toArray();
            }
            if (updates == null || updates.length == 0) {
                return;
            }
            // Evaluated once per packet and reused for every update in it.
            boolean inspecting = BlockLoggingSupport.isInspecting(plugin.runtime().inspectManager(), playerRef);
            String playerName = getPlayerName(playerRef);
            // Created only when the first update has to be dropped. It starts as a full copy, so
            // untouched updates keep their order.
            List<Object> filtered = null;

            for (Object update : updates) {
                if (update == null) {
                    continue;
                }

                try {
                    BlockInteractionInfo info = extractBlockInteractionInfo(update);
                    
                    if (info != null && info.position != null) {
                        // Same "x:y:z" key format as every cache except knownWaterFluids.
                        String posKey = info.position.x() + ":" + info.position.y() + ":" + info.position.z();
                        long timestamp = System.currentTimeMillis();
                        // Resolves a fluid asset name from the held item id. It is null when the
                        // item maps to no known fluid.
                        String interactionFluidType = extractFluidTypeFromInteraction(info);
                        // Case-sensitive check for "Bucket"; it covers both filled and empty
                        // buckets.
                        boolean isBucket = info.itemInHandId != null && (
                            info.itemInHandId.contains("Bucket") ||
                            info.itemInHandId.equals("Container_Bucket")
                        );
                        
                        // Maintain fluid action cache without writing placement logs yet.
                        // Interaction-only detections are too broad (selection/mining/etc).
                        recentActions.put(posKey, new RecentPlayerAction(playerName, timestamp,
                            info.position, interactionFluidType, isBucket));
                        pendingInboundActions.add(posKey);

                        // Case-insensitive: an id containing "bucket" but not "filled" counts as
                        // taking fluid out, not putting it in.
                        boolean bucketRemoval = isBucketRemovalItem(info.itemInHandId);
                        // For an inspecting player, a secondary or use interaction with a fluid
                        // item is removed from the forwarded packet. A block lookup is sent
                        // instead, except for removal buckets. The caches above are still updated.
                        if (inspecting && isUseInteraction(info.interactionType)) {
                            if (isFluidPlacementItem(info.itemInHandId, isBucket, interactionFluidType)) {
                                if (filtered == null) {
                                    filtered = new ArrayList<>(updates.length);
                                    for (Object existing : updates) {
                                        filtered.add(existing);
                                    }
                                }
                                // Removes the first element equal to this update, using the
                                // update's own equals.
                                filtered.remove(update);

                                if (!bucketRemoval) {
                                    triggerInspectLookup(playerRef, info.position, update);
                                }
                            }
                        }
                        
                        // Additional bucket tracking for bucket interactions
                        if (isBucket) {
                            // Same position key as posKey; the entry replaces any earlier bucket
                            // interaction there.
                            String bucketKey = info.position.x() + ":" + info.position.y() + ":" + info.position.z();
                            String fluidType = interactionFluidType;
                            BucketInteractionEntry entry = new BucketInteractionEntry(playerName, info.position,
                                System.currentTimeMillis(), fluidType, bucketRemoval);
                            bucketInteractions.put(bucketKey, entry);
                            if (bucketRemoval) {
                                // Removals also go into the per-player history, so a removal tick
                                // up to BUCKET_REMOVAL_MATCH_RADIUS away can still be matched.
                                trackRecentBucketRemoval(playerName, entry);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Silently continue to next update - give up on this one
                }
            }
            // The packet is rewritten only when at least one update was dropped.
            if (filtered != null) {
                applyFilteredUpdates(updatesField, packet, updatesValue, filtered);
            }
        } catch (Exception e) {
            // Give up on this packet entirely
        }
    }

    /**
     * Extracts block interaction information using reflection.
     */
    private BlockInteractionInfo extractBlockInteractionInfo(Object update) {
        // Tries several field names for each value and keeps the first non-null one. A position
        // found under "data" replaces the top-level position. An item id found under "data" is
        // used only when the top level had none. The result is null when no position is found.
        BlockInteractionInfo info = new BlockInteractionInfo();
        Object itemValue = readFieldValue(update, "itemInHandId", "itemInHand", "item");
        if (itemValue != null) {
            info.itemInHandId = itemValue.toString();
        }
        Object interactionValue = readFieldValue(update, "interactionType");
        if (interactionValue != null) {
            info.interactionType = interactionValue.toString();
        }
        info.position = readVector3iField(update, "position", "blockPosition", "blockPos", "target", "pos");

        Object dataObj = readFieldValue(update, "data");
        if (dataObj != null) {
            extractPositionFromData(dataObj, info);
            if (info.itemInHandId == null) {
                Object dataItem = readFieldValue(dataObj, "itemInHandId", "itemInHand", "item");
                if (dataItem != null) {
                    info.itemInHandId = dataItem.toString();
                }
            }
        }

        return info.position != null ? info : null;
    }

    /**
     * Leaves info.position unchanged when the data object carries no readable position.
     */
    private void extractPositionFromData(Object dataObj, BlockInteractionInfo info) {
        if (dataObj == null || info == null) {
            return;
        }

        Vector3i candidate = readVector3iField(dataObj, "blockPosition", "blockPos", "position", "pos");
        if (candidate != null) {
            info.position = candidate;
        }
    }

    /**
     * Removal ticks are credited to a nearby bucket removal, then to a recent block placement,
     * then to "#<fluid>". Only source or placeholder removals are logged. Placement ticks try, in
     * order: a recent player action nearby, a nearby emptying bucket at source level, a refill
     * after a source removal at the same spot, an adjacent cached source (spread), a nearby
     * removal, and finally "#<fluid>" for source-level ticks. Each matched path returns right
     * away, so this order decides attribution.
     */
    private void processFluidUpdate(int x, int y, int z, int fluidId, int fluidLevel,
                                     PlayerRef playerRef, String worldName,
                                     boolean suppressFluidPlacementLog) {
        CoreProtectConfig config = plugin.runtime().config();
        if (config == null) {
            return;
        }

        // When inspecting, it returns before any cache is read or changed, so the tick leaves no
        // trace.
        boolean inspecting = BlockLoggingSupport.isInspecting(plugin.runtime().inspectManager(), playerRef);

        String posKey = x + ":" + y + ":" + z;
        String typeFromId = resolveFluidTypeFromId(fluidId);

        if (inspecting) {
            return;
        }

        long now = System.currentTimeMillis();
        boolean isFluidRemoval = fluidId == 0 || fluidLevel == 0;
        String placementFluidType = null;
        if (!isFluidRemoval) {
            placementFluidType = typeFromId;
        }
        
        if (isFluidRemoval) {
            if (!config.blockBreakEnabled()) {
                return;
            }

            // Consumes the block placement entry, so one placement explains at most one fluid
            // removal.
            BlockPlacementEntry blockPlacement = takeRecentBlockPlacement(posKey, now);
            boolean directBlockRemoval = blockPlacement != null;

            // This position no longer holds fluid, so later spread must not inherit an actor from
            // it.
            FluidSourceEntry removedSource = fluidSpreadCache.remove(posKey);
            // Removal takes ownership of this position; a later replacement must be allowed to log as placement.
            loggedFluidPlacements.remove(posKey);
            // An emptying-bucket interaction within Manhattan distance 2 is tried first. If none
            // exists, the nearest recent removal from any player's history within
            // BUCKET_REMOVAL_MATCH_RADIUS is used.
            BucketInteractionEntry bucketEntry = findAdjacentBucketInteraction(x, y, z, true, null);
            BucketInteractionEntry playerNearby = findBucketInteractionForPlayerNear(null, x, y, z,
                    BUCKET_REMOVAL_MATCH_RADIUS, true);
            if (bucketEntry == null) {
                bucketEntry = playerNearby;
            }
            boolean bucketRemoval = bucketEntry != null;
            String fluidType = null;

            // Fluid type comes first from the removed cached source, then from the bucket entry,
            // then from any adjacent cached source.
            if (removedSource != null) {
                fluidType = removedSource.fluidType;
            } else if (bucketEntry != null && bucketEntry.fluidType != null) {
                fluidType = bucketEntry.fluidType;
            } else {
                FluidSourceEntry adjacentSource = findAdjacentFluidSource(x, y, z);
                if (adjacentSource != null) {
                    fluidType = adjacentSource.fluidType;
                }
            }

            if (bucketRemoval && fluidType == null) {
                fluidType = defaultBucketFluidType();
            }
            // A bucket removal's type is moved to its "_Source" variant when that asset exists.
            // Example: a bucket entry typed "X" where "X_Source" is registered becomes "X_Source",
            // and the source check below then makes it a source removal.
            if (bucketRemoval && fluidType != null && !isFluidSourceType(fluidType)) {
                String sourceKey = fluidType + "_Source";
                if (fluidKeyExists(sourceKey)) {
                    fluidType = sourceKey;
                }
            }

            boolean sourceRemoval = removedSource != null && removedSource.isSource;
            // A bucket removal of a source-type fluid counts as a source removal.
            if (!sourceRemoval && bucketRemoval && isFluidSourceType(fluidType)) {
                sourceRemoval = true;
            }
            
            // A placed block displacing a non-source fluid without a bucket is logged with the
            // "fluid" placeholder type. The actor is then the block placer, not "#fluid".
            if (directBlockRemoval && !sourceRemoval && !bucketRemoval) {
                fluidType = FLUID_PLACEHOLDER_TYPE;
            }

            boolean placeholderRemoval = directBlockRemoval && FLUID_PLACEHOLDER_TYPE.equalsIgnoreCase(fluidType);

            // Bucket users take priority over block placers, and anything else is credited to the
            // fluid itself.
            String actor = bucketRemoval
                    ? bucketEntry.playerName
                    : (directBlockRemoval ? blockPlacement.playerName : formatFluidActor(fluidType));
            // Recorded even when nothing is logged, so spread ticks and refills nearby can pair
            // with this removal.
            fluidRemovalCache.put(posKey, new FluidRemovalEntry(actor, new Vector3i(x, y, z), now, fluidType, sourceRemoval));
            // If a cached lava source sits directly above this position, hardening is logged here.
            logLavaWaterHardeningFromWaterRemoval(worldName, x, y, z, fluidType);

            // Removals of flowing fluid are not logged. putIfAbsent writes at most one removal log
            // per position until the marker is cleared.
            if (fluidType != null && (sourceRemoval || placeholderRemoval)) {
                if (loggedFluidRemovals.putIfAbsent(posKey, now) == null) {
                    logFluidRemoval(playerRef, worldName, x, y, z, fluidType, actor);
                }
            }
            return;
        } else {
            // Fluid is present again, so a later removal at this position can be logged.
            loggedFluidRemovals.remove(posKey);
        }

        if (!config.blockPlaceEnabled()) {
            return;
        }

        // Level 0 or 1, an "_Source" type, or a type with no "_Source" variant counts as a source
        // placement. Flow ticks are logged only when liquid tracking is enabled.
        boolean isSourceBlock = isPrimaryFluidPlacement(placementFluidType, fluidLevel);
        boolean allowFlowLogging = config.liquidTrackingEnabled();

        // Looks at this position and its six neighbours for a player action younger than
        // RECENT_ACTION_WINDOW_MILLIS.
        RecentActionMatch actionMatch = findRecentActionNear(x, y, z);
        RecentPlayerAction action = actionMatch == null ? null : actionMatch.action();
        BucketInteractionEntry bucketEntry = null;

        // An interaction that carried no fluid type and was not a bucket says nothing about fluid,
        // so it is discarded.
        if (action != null && (action.fluidType == null || action.fluidType.isBlank())
                && !action.isBucketInteraction) {
            action = null;
            actionMatch = null;
        }

        // Only source-level ticks look for an emptying-bucket interaction within Manhattan
        // distance 2.
        if (isSourceBlock) {
            // Only source placements consume bucket intent; flow blocks never
            // log a player bucket placement.
            bucketEntry = findAdjacentBucketInteraction(x, y, z, false, null);
        }

        if (action == null) {
            if (bucketEntry == null) {
                bucketEntry = findAdjacentBucketInteraction(x, y, z, false, null);
            }
            // A flow tick never takes a bucket user as its actor here, even when a bucket entry
            // was found.
            if (bucketEntry != null && isSourceBlock) {
                String fluidType = placementFluidType != null ? placementFluidType : bucketEntry.fluidType;
                if (fluidType == null) {
                    fluidType = defaultBucketFluidType();
                }
                if (fluidType == null) {
                    return;
                }
                fluidSpreadCache.put(posKey, new FluidSourceEntry(bucketEntry.playerName,
                    new Vector3i(x, y, z), System.currentTimeMillis(), fluidType, true));
                logFluidPlacementIfEnabled(allowFlowLogging, isSourceBlock, playerRef, worldName, x, y, z,
                    fluidType, fluidLevel, bucketEntry.playerName, suppressFluidPlacementLog);
                // The refill ends any pending removal pairing for this position and its six
                // neighbours.
                clearRemovalCacheAround(x, y, z);
                return;
            }
        }
        
        if (action != null) {
            long age = System.currentTimeMillis() - action.timestampMillis;
            // The lookup already limits age; this repeats the window check with a fresh clock
            // reading.
            if (age >= 0L && age <= RECENT_ACTION_WINDOW_MILLIS) {
                // Found recent player action - cache the fluid source and log
                if (actionMatch != null) {
                    // The action leaves the pending set but stays in recentActions, so further
                    // ticks nearby within the window are credited to the same player.
                    pendingInboundActions.remove(actionMatch.key());
                }

                String fluidType = placementFluidType != null ? placementFluidType : action.fluidType;
                if (fluidType == null && action.isBucketInteraction) {
                    fluidType = defaultBucketFluidType();
                }
                if (fluidType == null) {
                    return;
                }
                fluidSpreadCache.put(posKey, new FluidSourceEntry(action.playerName,
                    new Vector3i(x, y, z), System.currentTimeMillis(), fluidType, isSourceBlock));
                logFluidPlacementIfEnabled(allowFlowLogging, isSourceBlock, playerRef, worldName, x, y, z,
                    fluidType, fluidLevel, action.playerName, suppressFluidPlacementLog);
                if (isSourceBlock) {
                    clearRemovalCacheAround(x, y, z);
                }
                return;
            }
            if (actionMatch != null) {
                // The two-argument remove deletes the action only if no newer action has replaced
                // it at that key.
                recentActions.remove(actionMatch.key(), action);
                pendingInboundActions.remove(actionMatch.key());
            }
        }

        // A source tick at the exact position of a recent source removal is treated as a refill.
        // Example: a player empties a bucket-held source at p, and a later source tick at p is
        // logged with that player as actor. The removal entry is consumed.
        if (action == null && bucketEntry == null && isSourceBlock) {
            FluidRemovalEntry recentRemoval = fluidRemovalCache.get(posKey);
            if (recentRemoval != null && recentRemoval.sourceRemoval) {
                fluidRemovalCache.remove(posKey, recentRemoval);
                String fluidType = placementFluidType != null ? placementFluidType : recentRemoval.fluidType;
                if (fluidType == null) {
                    return;
                }
                fluidSpreadCache.put(posKey, new FluidSourceEntry(recentRemoval.playerName,
                        new Vector3i(x, y, z), System.currentTimeMillis(), fluidType, true));
                logFluidPlacementIfEnabled(allowFlowLogging, isSourceBlock, playerRef, worldName, x, y, z,
                        fluidType, fluidLevel, recentRemoval.playerName, suppressFluidPlacementLog);
                clearRemovalCacheAround(x, y, z);
                return;
            }
        }
        
        // No recent player action - check fluid source cache
        FluidSourceEntry adjacentSource = findAdjacentFluidSource(x, y, z);
        if (adjacentSource != null) {
            // This is a fluid spread block - tie to original source
            FluidRemovalEntry nearbyRemoval = findNearbyFluidRemoval(x, y, z);
            if (nearbyRemoval != null && nearbyRemoval.timestampMillis > adjacentSource.timestampMillis) {
                fluidRemovalCache.put(posKey, new FluidRemovalEntry(nearbyRemoval.playerName,
                    new Vector3i(x, y, z), System.currentTimeMillis(), nearbyRemoval.fluidType, false));
                return;
            }
            
            // The tick's own asset type wins; the cached parent type is used only when the id did
            // not resolve.
            String fluidType = placementFluidType != null ? placementFluidType : adjacentSource.fluidType;
            if (fluidType == null) {
                return;
            }
            fluidSpreadCache.put(posKey, new FluidSourceEntry(adjacentSource.playerName,
                new Vector3i(x, y, z), System.currentTimeMillis(), fluidType, isSourceBlock));
            logFluidPlacementIfEnabled(allowFlowLogging, isSourceBlock, playerRef, worldName, x, y, z,
                fluidType, fluidLevel, adjacentSource.playerName, suppressFluidPlacementLog);
            return;
        }

        if (action == null && bucketEntry == null) {
            // This can be a scheduled fluid tick after rollback/removal. Pair nearby
            // source/flow placements with a nearby player removal instead of falling
            // back to the generic fluid placeholder.
            FluidRemovalEntry adjacentRemoval = findNearbyFluidRemoval(x, y, z);
            // The pairing entry is written without a log, so chains of ticks near a removal keep
            // the removal's actor.
            if (adjacentRemoval != null) {
                fluidRemovalCache.put(posKey, new FluidRemovalEntry(adjacentRemoval.playerName,
                    new Vector3i(x, y, z), System.currentTimeMillis(), adjacentRemoval.fluidType, false));
                return;
            }
        }
        
        // If we have a typeFromId (source block), log it
        if (isSourceBlock && placementFluidType != null) {
            String actor = formatFluidActor(placementFluidType);
            fluidSpreadCache.put(posKey, new FluidSourceEntry(actor,
                new Vector3i(x, y, z), System.currentTimeMillis(), placementFluidType, true));
            logFluidPlacementIfEnabled(allowFlowLogging, isSourceBlock, playerRef, worldName, x, y, z, placementFluidType,
                fluidLevel, actor, suppressFluidPlacementLog);
            clearRemovalCacheAround(x, y, z);
            return;
        }
    }
    
    /**
     * Reads an int field using reflection, searching superclasses.
     */
    private Integer readIntField(Object target, String... names) {
        if (target == null || names == null) {
            return null;
        }
        Class<?> type = target.getClass();
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            Field field = findField(type, name);
            if (field != null) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (value instanceof Number number) {
                        return number.intValue();
                    }
                } catch (Exception e) {
                    // Ignore and continue
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-null value among the named fields, searching superclasses through
     * findField. Reflection errors on one name move on to the next.
     */
    private Object readFieldValue(Object target, String... names) {
        if (target == null || names == null) {
            return null;
        }
        Class<?> type = target.getClass();
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            Field field = findField(type, name);
            if (field != null) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (value != null) {
                        return value;
                    }
                } catch (Exception e) {
                    // Ignore and continue
                }
            }
        }
        return null;
    }

    /**
     * Walks from the given class up to Object and returns the nearest declared field with that
     * name, or null if none exists.
     */
    private Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private Vector3i readVector3iField(Object target, String... names) {
        Object value = readFieldValue(target, names);
        return extractVector3i(value);
    }

    /**
     * Accepts a Vector3i, returned as the same instance; a BlockPosition; an int or Integer array
     * of length at least 3; or any object with numeric x, y and z fields. For any other shape it
     * returns null.
     */
    private Vector3i extractVector3i(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Vector3i vec) {
            return vec;
        }
        if (value instanceof BlockPosition pos) {
            return new Vector3i(pos.x, pos.y, pos.z);
        }
        if (value.getClass().isArray()) {
            Class<?> component = value.getClass().getComponentType();
            if (component == int.class || component == Integer.class) {
                int length = Array.getLength(value);
                if (length >= 3) {
                    // Array.get boxes int elements, so both array kinds go through the same
                    // Integer path, and null Integer elements make the array form fail.
                    Integer x = (Integer) Array.get(value, 0);
                    Integer y = (Integer) Array.get(value, 1);
                    Integer z = (Integer) Array.get(value, 2);
                    if (x != null && y != null && z != null) {
                        return new Vector3i(x, y, z);
                    }
                }
            }
        }
        // Covers position types found by field names rather than by class.
        Integer x = readIntField(value, "x");
        Integer y = readIntField(value, "y");
        Integer z = readIntField(value, "z");
        if (x != null && y != null && z != null) {
            return new Vector3i(x, y, z);
        }
        return null;
    }

    /**
     * Examples: an id with "bucket" and no "filled" returns true; blank, null, or any id
     * containing "filled" returns false.
     */
    private boolean isBucketRemovalItem(String itemInHandId) {
        if (itemInHandId == null || itemInHandId.isBlank()) {
            return false;
        }
        String lower = itemInHandId.toLowerCase(Locale.ROOT);
        return lower.contains("bucket") && !lower.contains("filled");
    }

    /**
     * The newest entry goes at the head and the tail is trimmed to MAX_RECENT_BUCKET_REMOVALS. The
     * deque is created on first use for each player.
     */
    private void trackRecentBucketRemoval(String playerName, BucketInteractionEntry entry) {
        if (playerName == null || playerName.isBlank() || entry == null) {
            return;
        }

        Deque<BucketInteractionEntry> deque = recentBucketRemovalsByPlayer
                .computeIfAbsent(playerName, ignored -> new ConcurrentLinkedDeque<>());
        deque.addFirst(entry);
        while (deque.size() > MAX_RECENT_BUCKET_REMOVALS) {
            deque.pollLast();
        }
    }

    /**
     * Suffix test only; it is case-sensitive and does not check that the asset exists.
     */
    private boolean isFluidSourceType(String fluidType) {
        return fluidType != null && fluidType.endsWith("_Source");
    }

    /**
     * Case-insensitive substring test on the asset name.
     */
    private boolean isLavaFluidType(String fluidType) {
        return fluidType != null && fluidType.toLowerCase(Locale.ROOT).contains("lava");
    }

    /**
     * Case-insensitive substring test, the counterpart of isLavaFluidType.
     */
    private boolean isWaterFluidType(String fluidType) {
        return fluidType != null && fluidType.toLowerCase(Locale.ROOT).contains("water");
    }

    /**
     * Example: a type "X" at level 5 is a flow when "X_Source" is registered, but primary when it
     * is not. Any level at or below 1 is primary whatever the type.
     */
    private boolean isPrimaryFluidPlacement(String fluidType, int fluidLevel) {
        if (fluidLevel <= 1) {
            return true;
        }
        if (fluidType == null || fluidType.isBlank()) {
            return false;
        }
        if (isFluidSourceType(fluidType)) {
            return true;
        }
        // Flow states are often emitted as `<type>` with a non-zero level; source states
        // are emitted as `<type>_Source` (often at level 1). Treat a flow-state as
        // non-primary whenever the corresponding `<type>_Source` asset exists.
        return !fluidKeyExists(fluidType + "_Source");
    }

    /**
     * Prefers "Water_Source", then "Water", and returns null when neither asset is registered.
     */
    private String defaultBucketFluidType() {
        String assumed = "Water_Source";
        if (fluidKeyExists(assumed)) {
            return assumed;
        }
        if (fluidKeyExists("Water")) {
            return "Water";
        }
        return null;
    }

    /**
     * Unlike defaultBucketFluidType, this never returns null, so hardening logs always have a
     * water type.
     */
    private String defaultWaterFluidType() {
        String type = defaultBucketFluidType();
        return type == null ? "Water" : type;
    }

    /**
     * Example: "Water_Source" becomes "#water", and null or blank becomes "#unknown".
     */
    private String formatFluidActor(String fluidType) {
        if (fluidType == null || fluidType.isBlank()) {
            return "#unknown";
        }
        String base = fluidType;
        if (base.endsWith("_Source")) {
            base = base.substring(0, base.length() - "_Source".length());
        }
        return "#" + base.toLowerCase(Locale.ROOT);
    }

    /**
     * The world name comes from the argument when present, otherwise from the player's store. The
     * level is appended only above 1, e.g. "type=Water fluid_level=4". The dedupe check runs last,
     * so the log is skipped after the world is resolved.
     */
    private void logFluidPlacement(PlayerRef playerRef, String worldName, int x, int y, int z,
                                   String fluidType, int fluidLevel, String actor) {
        Store<EntityStore> store = null;
        try {
            Ref<EntityStore> ref = playerRef == null ? null : playerRef.getReference();
            if (ref != null) {
                store = ref.getStore();
            }
        } catch (Exception e) {
            // Store not available
        }
        String world = worldName != null && !worldName.isBlank()
            ? worldName
            : BlockLoggingSupport.resolveWorldName(store, playerRef);
        String data = "type=" + fluidType;
        if (fluidLevel > 1) {
            data = data + " fluid_level=" + fluidLevel;
        }

        long now = System.currentTimeMillis();
        if (!shouldLogPlacement(x, y, z, now)) {
            return;
        }

        plugin.runtime().log(new LogEntry(System.currentTimeMillis(), actor, "block_place",
                world, x, y, z, data));
    }

    /**
     * The hardening flag blocks every placement log. A flow placement is also blocked when liquid
     * tracking is off, while its caches were still updated by the caller.
     */
    private void logFluidPlacementIfEnabled(boolean allowFlowLogging, boolean isSourceBlock,
                                            PlayerRef playerRef, String worldName, int x, int y, int z,
                                            String fluidType, int fluidLevel, String actor,
                                            boolean suppressFluidPlacementLog) {
        if (suppressFluidPlacementLog) {
            return;
        }
        if (!isSourceBlock && !allowFlowLogging) {
            return;
        }
        logFluidPlacement(playerRef, worldName, x, y, z, fluidType, fluidLevel, actor);
    }

    /**
     * Has no dedupe of its own; callers guard it with loggedFluidRemovals.putIfAbsent.
     */
    private void logFluidRemoval(PlayerRef playerRef, String worldName, int x, int y, int z,
                                 String fluidType, String actor) {
        Store<EntityStore> store = null;
        try {
            Ref<EntityStore> ref = playerRef == null ? null : playerRef.getReference();
            if (ref != null) {
                store = ref.getStore();
            }
        } catch (Exception e) {
            // Store not available
        }
        String world = worldName != null && !worldName.isBlank()
            ? worldName
            : BlockLoggingSupport.resolveWorldName(store, playerRef);
        String data = "type=" + fluidType;
        plugin.runtime().log(new LogEntry(System.currentTimeMillis(), actor, "block_break",
                world, x, y, z, data));
    }

    /**
     * Handles lava appearing above a recent cached water removal, or above known water at y-1. If
     * the cached type is not water, the default water type is used.
     */
    private void logLavaWaterHardeningFromLavaPlacement(String worldName, int lavaX, int lavaY, int lavaZ,
                                                        String lavaType) {
        int waterY = lavaY - 1;
        String waterKey = lavaX + ":" + waterY + ":" + lavaZ;
        FluidRemovalEntry waterRemoval = fluidRemovalCache.get(waterKey);
        FluidStateEntry knownWater = knownWaterFluids.get(fluidStateKey(worldName, lavaX, waterY, lavaZ));
        if (waterRemoval == null && knownWater == null) {
            return;
        }

        String waterType = knownWater != null ? knownWater.fluidType : waterRemoval.fluidType;
        if (!isWaterFluidType(waterType)) {
            waterType = defaultWaterFluidType();
        }
        logLavaWaterHardening(worldName, lavaX, waterY, lavaZ, waterType, lavaType, lavaX, lavaY, lavaZ);
    }

    /**
     * Logs hardening only when a cached lava source sits directly above the removed fluid. The
     * removed type is replaced by the default water type unless it already names water.
     */
    private void logLavaWaterHardeningFromWaterRemoval(String worldName, int waterX, int waterY, int waterZ,
                                                       String waterType) {
        int lavaY = waterY + 1;
        String lavaKey = waterX + ":" + lavaY + ":" + waterZ;
        FluidSourceEntry lavaSource = fluidSpreadCache.get(lavaKey);
        if (lavaSource == null || !isLavaFluidType(lavaSource.fluidType)) {
            return;
        }

        String resolvedWaterType = isWaterFluidType(waterType) ? waterType : defaultWaterFluidType();
        logLavaWaterHardening(worldName, waterX, waterY, waterZ, resolvedWaterType,
                lavaSource.fluidType, waterX, lavaY, waterZ);
    }

    /**
     * The actor is the cached lava source at the lava position, else the nearest lava source
     * within Manhattan distance 2, else "#<lava type>". The water removal logs once per position,
     * and the stone placement passes the 500 ms dedupe.
     */
    private void logLavaWaterHardening(String worldName, int waterX, int waterY, int waterZ,
                                       String waterType, String lavaType, int lavaX, int lavaY, int lavaZ) {
        CoreProtectConfig config = plugin.runtime().config();
        if (config == null) {
            return;
        }

        String waterPosKey = waterX + ":" + waterY + ":" + waterZ;
        FluidSourceEntry lavaSource = fluidSpreadCache.get(lavaX + ":" + lavaY + ":" + lavaZ);
        if (lavaSource == null || !isLavaFluidType(lavaSource.fluidType)) {
            lavaSource = findNearbyFluidSourceMatching(lavaX, lavaY, lavaZ, 2, this::isLavaFluidType);
        }
        String actor = lavaSource == null ? formatFluidActor(lavaType) : lavaSource.playerName;

        long now = System.currentTimeMillis();
        if (config.blockBreakEnabled() && waterType != null
                && loggedFluidRemovals.putIfAbsent(waterPosKey, now) == null) {
            logFluidRemoval(null, worldName, waterX, waterY, waterZ, waterType, actor);
        }
        if (config.blockPlaceEnabled()) {
            logFluidBlockPlacement(worldName, waterX, waterY, waterZ, LAVA_WATER_HARDENING_BLOCK_TYPE, actor);
        }
    }

    /**
     * Blank actors skip logging, and a missing world name becomes "world".
     */
    private void logFluidBlockPlacement(String worldName, int x, int y, int z, String blockType, String actor) {
        if (actor == null || actor.isBlank()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!shouldLogFluidBlockPlacement(x, y, z, now)) {
            return;
        }
        String world = worldName == null || worldName.isBlank() ? "world" : worldName;
        plugin.runtime().log(new LogEntry(now, actor, "block_place", world, x, y, z,
                "type=" + blockType));
    }

    /**
     * Checks the position and its six neighbours for removals no older than 20 s and returns the
     * newest.
     */
    private FluidRemovalEntry findNearbyFluidRemoval(int x, int y, int z) {
        long now = System.currentTimeMillis();
        long maxAge = 20000L;
        FluidRemovalEntry best = chooseNewerRemoval(fluidRemovalCache.get(x + ":" + y + ":" + z),
                now, maxAge, null);
        int[][] adjacentOffsets = {
            {0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}
        };
        
        for (int[] offset : adjacentOffsets) {
            String checkKey = (x + offset[0]) + ":" + (y + offset[1]) + ":" + (z + offset[2]);
            best = chooseNewerRemoval(fluidRemovalCache.get(checkKey), now, maxAge, best);
        }

        return best;
    }

    /**
     * Future-dated or too-old entries are skipped. A candidate replaces the current best only if
     * strictly newer, so ties keep the earlier pick.
     */
    private FluidRemovalEntry chooseNewerRemoval(FluidRemovalEntry entry, long now,
                                                 long maxAge, FluidRemovalEntry current) {
        if (entry == null) {
            return current;
        }
        long age = now - entry.timestampMillis;
        if (age < 0L || age > maxAge) {
            return current;
        }
        if (current == null || entry.timestampMillis > current.timestampMillis) {
            return entry;
        }
        return current;
    }

    /**
     * Clears the removal entries for the position and its six neighbours, so refill or spread
     * there can no longer pair with an earlier removal.
     */
    private void clearRemovalCacheAround(int x, int y, int z) {
        String posKey = x + ":" + y + ":" + z;
        fluidRemovalCache.remove(posKey);
        int[][] adjacentOffsets = {
            {0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}
        };
        for (int[] offset : adjacentOffsets) {
            String checkKey = (x + offset[0]) + ":" + (y + offset[1]) + ":" + (z + offset[2]);
            fluidRemovalCache.remove(checkKey);
        }
    }

    /**
     * Radius 2 in Manhattan distance covers the 25 cells with |dx|+|dy|+|dz| <= 2.
     */
    private BucketInteractionEntry findAdjacentBucketInteraction(int x, int y, int z, boolean requireRemoval,
                                                                 String playerName) {
        return findNearbyBucketInteraction(x, y, z, 2, requireRemoval, playerName);
    }

    /**
     * With a player name, only that player's history is searched. Otherwise every player's history
     * is scanned, and the closest match wins, with the newer one winning ties.
     */
    private BucketInteractionEntry findBucketInteractionForPlayerNear(String playerName, int x, int y, int z,
                                                                      int maxDistance, boolean requireRemoval) {
        if (playerName != null && !playerName.isBlank()) {
            Deque<BucketInteractionEntry> entries = recentBucketRemovalsByPlayer.get(playerName);
            return findBucketInteractionNear(entries, x, y, z, maxDistance, requireRemoval);
        }

        BucketInteractionEntry best = null;
        int bestDistance = Integer.MAX_VALUE;
        long bestTimestamp = Long.MIN_VALUE;
        for (Deque<BucketInteractionEntry> entries : recentBucketRemovalsByPlayer.values()) {
            BucketInteractionEntry candidate = findBucketInteractionNear(entries, x, y, z, maxDistance, requireRemoval);
            if (candidate == null) {
                continue;
            }

            int distance = Math.abs(candidate.position.x() - x)
                    + Math.abs(candidate.position.y() - y)
                    + Math.abs(candidate.position.z() - z);
            if (distance < bestDistance || (distance == bestDistance && candidate.timestampMillis > bestTimestamp)) {
                best = candidate;
                bestDistance = distance;
                bestTimestamp = candidate.timestampMillis;
            }
        }
        return best;
    }

    /**
     * Scans one player's deque for entries of the wanted kind that are within the window and the
     * distance. It returns the closest, the newest on ties, and null for an empty or missing
     * deque.
     */
    private BucketInteractionEntry findBucketInteractionNear(Deque<BucketInteractionEntry> entries,
                                                             int x, int y, int z, int maxDistance,
                                                             boolean requireRemoval) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        long now = System.currentTimeMillis();
        BucketInteractionEntry best = null;
        int bestDistance = Integer.MAX_VALUE;
        long bestTimestamp = Long.MIN_VALUE;
        for (BucketInteractionEntry entry : entries) {
            if (entry == null || entry.isRemoval != requireRemoval) {
                continue;
            }

            long age = now - entry.timestampMillis;
            if (age < 0 || age > RECENT_ACTION_WINDOW_MILLIS) {
                continue;
            }

            int distance = Math.abs(entry.position.x() - x)
                    + Math.abs(entry.position.y() - y)
                    + Math.abs(entry.position.z() - z);
            if (distance > maxDistance) {
                continue;
            }

            if (distance < bestDistance || (distance == bestDistance && entry.timestampMillis > bestTimestamp)) {
                best = entry;
                bestDistance = distance;
                bestTimestamp = entry.timestampMillis;
            }
        }
        return best;
    }

    /**
     * Iterates the (2r+1)^3 cube and skips cells outside the Manhattan radius. For r=2 that is 125
     * cells, of which 25 are looked up. A non-blank player name restricts matches to that player.
     */
    private BucketInteractionEntry findNearbyBucketInteraction(int x, int y, int z, int radius,
                                                               boolean requireRemoval, String playerName) {
        long now = System.currentTimeMillis();
        BucketInteractionEntry best = null;
        int bestDistance = Integer.MAX_VALUE;
        long bestTimestamp = Long.MIN_VALUE;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (distance > radius) {
                        continue;
                    }

                    String checkKey = (x + dx) + ":" + (y + dy) + ":" + (z + dz);
                    BucketInteractionEntry entry = bucketInteractions.get(checkKey);
                    if (entry == null || entry.isRemoval != requireRemoval) {
                        continue;
                    }
                    if (playerName != null && !playerName.isBlank()
                            && !playerName.equals(entry.playerName)) {
                        continue;
                    }

                    long age = now - entry.timestampMillis;
                    if (age < 0 || age > RECENT_ACTION_WINDOW_MILLIS) {
                        continue;
                    }

                    if (distance < bestDistance
                        || (distance == bestDistance && entry.timestampMillis > bestTimestamp)) {
                        best = entry;
                        bestDistance = distance;
                        bestTimestamp = entry.timestampMillis;
                    }
                }
            }
        }

        return best;
    }
    
    /**
     * Returns the first fresh entry in the fixed order south, north, east, west, up, down, not the
     * nearest or newest one.
     */
    private FluidSourceEntry findAdjacentFluidSource(int x, int y, int z) {
        // Check 6 adjacent positions (orthogonal only for fluid spread)
        int[][] adjacentOffsets = {
            {0, 0, 1},  // South
            {0, 0, -1}, // North
            {1, 0, 0},  // East
            {-1, 0, 0}, // West
            {0, 1, 0},  // Up
            {0, -1, 0}  // Down
        };
        
        for (int[] offset : adjacentOffsets) {
            String checkKey = (x + offset[0]) + ":" + (y + offset[1]) + ":" + (z + offset[2]);
            FluidSourceEntry entry = fluidSpreadCache.get(checkKey);
            if (entry != null) {
                long age = System.currentTimeMillis() - entry.timestampMillis;
                if (age >= 0 && age <= FLUID_SPREAD_WINDOW_MILLIS) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Like findNearbyBucketInteraction, but over fluidSpreadCache with the spread window. Only
     * entries whose type passes the predicate count, and a null predicate matches nothing.
     */
    private FluidSourceEntry findNearbyFluidSourceMatching(int x, int y, int z, int radius,
                                                           Predicate<String> typePredicate) {
        long now = System.currentTimeMillis();
        FluidSourceEntry best = null;
        int bestDistance = Integer.MAX_VALUE;
        long bestTimestamp = Long.MIN_VALUE;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (distance > radius) {
                        continue;
                    }

                    String checkKey = (x + dx) + ":" + (y + dy) + ":" + (z + dz);
                    FluidSourceEntry entry = fluidSpreadCache.get(checkKey);
                    if (entry == null || typePredicate == null || !typePredicate.test(entry.fluidType)) {
                        continue;
                    }

                    long age = now - entry.timestampMillis;
                    if (age < 0L || age > FLUID_SPREAD_WINDOW_MILLIS) {
                        continue;
                    }

                    if (distance < bestDistance
                            || (distance == bestDistance && entry.timestampMillis > bestTimestamp)) {
                        best = entry;
                        bestDistance = distance;
                        bestTimestamp = entry.timestampMillis;
                    }
                }
            }
        }

        return best;
    }
    
    /**
     * Runs every 500 ms until running is false. Interruption ends the loop, and any other
     * exception is logged without stopping it.
     */
    private void startCleanupThread() {
        if (running) return;
        running = true;
        cleanupThread = new Thread(() -> {
            while (running) {
                try {
                    Thread.sleep(500);
                    long now = System.currentTimeMillis();
                    
                    // Clean up expired entries
                    recentActions.entrySet().removeIf(entry ->
                        now - entry.getValue().timestampMillis > RECENT_ACTION_WINDOW_MILLIS);
                    // A pending key is dropped when its action is missing or older than the
                    // window; stale actions are removed together with their key.
                    pendingInboundActions.removeIf(posKey -> {
                        RecentPlayerAction action = recentActions.get(posKey);
                        if (action == null) {
                            return true;
                        }
                        long age = now - action.timestampMillis;
                        if (age > RECENT_ACTION_WINDOW_MILLIS) {
                            recentActions.remove(posKey, action);
                            return true;
                        }
                        return false;
                    });
                    fluidSpreadCache.entrySet().removeIf(entry ->
                        now - entry.getValue().timestampMillis > FLUID_SPREAD_WINDOW_MILLIS);
                    // Removal entries and their log markers share a fixed 20 s lifetime, the same
                    // age limit findNearbyFluidRemoval uses.
                    fluidRemovalCache.entrySet().removeIf(entry ->
                        now - entry.getValue().timestampMillis > 20000L);
                    bucketInteractions.entrySet().removeIf(entry ->
                        now - entry.getValue().timestampMillis > RECENT_ACTION_WINDOW_MILLIS);
                    loggedFluidRemovals.entrySet().removeIf(entry ->
                        now - entry.getValue() > 20000L);
                    // Expired items are removed from each deque, and players whose deque ends up
                    // empty are dropped.
                    recentBucketRemovalsByPlayer.entrySet().removeIf(entry -> {
                        Deque<BucketInteractionEntry> deque = entry.getValue();
                        if (deque == null || deque.isEmpty()) {
                            return true;
                        }
                        deque.removeIf(item -> now - item.timestampMillis > RECENT_ACTION_WINDOW_MILLIS);
                        return deque.isEmpty();
                    });
                    recentBlockPlacements.entrySet().removeIf(entry ->
                        now - entry.getValue().timestampMillis > BLOCK_PLACEMENT_MATCH_WINDOW_MILLIS);
                    loggedFluidPlacements.entrySet().removeIf(entry ->
                        now - entry.getValue() > PLACEMENT_DEDUPE_WINDOW_MILLIS);
                    loggedFluidBlockPlacements.entrySet().removeIf(entry ->
                        now - entry.getValue() > PLACEMENT_DEDUPE_WINDOW_MILLIS);
                    
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    plugin.getCoreProtectLogger().warning("FluidPacketListener cleanup thread error: " + e.getMessage());
                }
            }
        }, "CoreProtect-FluidPacketListener-Cleanup");
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }
    
    /**
     * Setting running to false and then interrupting wakes the thread from sleep. The join waits
     * at most one second.
     */
    private void stopCleanupThread() {
        running = false;
        Thread thread = cleanupThread;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            cleanupThread = null;
        }
    }

    /**
     * The centre has distance 0, so an action at the exact position beats any neighbour. Among
     * neighbours the newest wins. The returned key lets callers remove exactly the action they
     * used.
     */
    private RecentActionMatch findRecentActionNear(int x, int y, int z) {
        long now = System.currentTimeMillis();
        int[][] offsets = {
            {0, 0, 0},
            {1, 0, 0},
            {-1, 0, 0},
            {0, 1, 0},
            {0, -1, 0},
            {0, 0, 1},
            {0, 0, -1}
        };

        RecentActionMatch best = null;
        int bestDistance = Integer.MAX_VALUE;
        long bestTimestamp = Long.MIN_VALUE;

        for (int[] offset : offsets) {
            int checkX = x + offset[0];
            int checkY = y + offset[1];
            int checkZ = z + offset[2];
            String key = checkX + ":" + checkY + ":" + checkZ;
            RecentPlayerAction action = recentActions.get(key);
            if (action == null) {
                continue;
            }

            long age = now - action.timestampMillis;
            if (age < 0 || age > RECENT_ACTION_WINDOW_MILLIS) {
                continue;
            }

            int distance = Math.abs(offset[0]) + Math.abs(offset[1]) + Math.abs(offset[2]);
            if (distance < bestDistance || (distance == bestDistance && action.timestampMillis > bestTimestamp)) {
                best = new RecentActionMatch(key, action);
                bestDistance = distance;
                bestTimestamp = action.timestampMillis;
            }
        }

        return best;
    }

    /**
     * The entry is removed whether or not it is still fresh, so a stale placement never matches a
     * later removal.
     */
    private BlockPlacementEntry takeRecentBlockPlacement(String posKey, long now) {
        if (posKey == null) {
            return null;
        }

        BlockPlacementEntry entry = recentBlockPlacements.get(posKey);
        if (entry == null) {
            return null;
        }

        long age = now - entry.timestampMillis;
        if (age < 0L || age > BLOCK_PLACEMENT_MATCH_WINDOW_MILLIS) {
            recentBlockPlacements.remove(posKey, entry);
            return null;
        }

        recentBlockPlacements.remove(posKey, entry);
        return entry;
    }

    /**
     * The compute call keeps the read-and-update atomic per key. The caller logs only when the
     * stored value was set to this call's now, and a suppressed call leaves the earlier timestamp
     * in place.
     */
    private boolean shouldLogPlacement(int x, int y, int z, long now) {
        String posKey = x + ":" + y + ":" + z;
        Long updated = loggedFluidPlacements.compute(posKey, (key, previous) -> {
            if (previous == null) {
                return now;
            }
            if (now - previous >= PLACEMENT_DEDUPE_WINDOW_MILLIS) {
                return now;
            }
            return previous;
        });
        return updated != null && updated == now;
    }

    /**
     * Same rule as shouldLogPlacement, applied to loggedFluidBlockPlacements.
     */
    private boolean shouldLogFluidBlockPlacement(int x, int y, int z, long now) {
        String posKey = x + ":" + y + ":" + z;
        Long updated = loggedFluidBlockPlacements.compute(posKey, (key, previous) -> {
            if (previous == null) {
                return now;
            }
            if (now - previous >= PLACEMENT_DEDUPE_WINDOW_MILLIS) {
                return now;
            }
            return previous;
        });
        return updated != null && updated == now;
    }

    /**
     * Any bucket, or any item that resolved to a fluid type, counts. Otherwise the id must contain
     * "fluid_" or start with "fluid", case-insensitively.
     */
    private boolean isFluidPlacementItem(String itemInHandId, boolean isBucket, String fluidType) {
        if (isBucket) {
            return true;
        }
        if (fluidType != null && !fluidType.isBlank()) {
            return true;
        }
        if (itemInHandId == null || itemInHandId.isBlank()) {
            return false;
        }
        String normalized = itemInHandId.toLowerCase(Locale.ROOT);
        return normalized.contains("fluid_") || normalized.startsWith("fluid");
    }

    /**
     * Only "secondary" or "use", compared case-insensitively, counts as a use interaction.
     */
    private boolean isUseInteraction(String interactionType) {
        if (interactionType == null || interactionType.isBlank()) {
            return false;
        }
        return "secondary".equalsIgnoreCase(interactionType)
                || "use".equalsIgnoreCase(interactionType);
    }

    /**
     * The lookup targets the block next to the clicked face when that can be resolved, else the
     * clicked block. Nothing is sent unless the inspect helper exists and accepts the position.
     */
    private void triggerInspectLookup(PlayerRef playerRef, Vector3i target, Object update) {
        if (playerRef == null || target == null) {
            return;
        }
        InspectEcsHelper helper = plugin.runtime().inspectHelper();
        Store<EntityStore> store = playerRef.getReference().getStore();
        Vector3i resolved = resolveInspectTarget(store, playerRef, target, update);
        if (helper == null || resolved == null || !helper.shouldInspect(playerRef, resolved)) {
            return;
        }
        String itemId = null;
        Object itemValue = readFieldValue(update, "itemInHandId", "itemInHand", "item");
        if (itemValue != null) {
            itemId = itemValue.toString();
        }
        isBucketRemovalItem(itemId);
        String worldUuid = "";
        helper.sendLookup(playerRef, store, resolved, worldUuid, InspectMode.BLOCK);
    }

    /**
     * interactionData may be an array, an Iterable or a single object. The first entry that yields
     * an offset wins.
     */
    private Vector3i resolveInteractionOffset(Vector3i packetTarget, Object update, PlayerRef playerRef) {
        Object interactionData = readFieldValue(update, "interactionData", "interactions");
        if (interactionData == null) {
            return null;
        }

        if (interactionData.getClass().isArray()) {
            int length = Array.getLength(interactionData);
            for (int i = 0; i < length; i++) {
                Vector3i offset = resolveInteractionOffsetEntry(packetTarget, Array.get(interactionData, i), playerRef);
                if (offset != null) {
                    return offset;
                }
            }
            return null;
        }

        if (interactionData instanceof Iterable<?>) {
            for (Object entry : (Iterable<?>) interactionData) {
                Vector3i offset = resolveInteractionOffsetEntry(packetTarget, entry, playerRef);
                if (offset != null) {
                    return offset;
                }
            }
            return null;
        }

        return resolveInteractionOffsetEntry(packetTarget, interactionData, playerRef);
    }

    /**
     * A hit point relative to the target block is tried first, then a face or normal field given
     * as a vector or a name.
     */
    private Vector3i resolveInteractionOffsetEntry(Vector3i packetTarget, Object entry, PlayerRef playerRef) {
        if (packetTarget == null || entry == null) {
            return null;
        }

        Vector3d hit = readVector3dField(entry, "hitLocation", "hitPosition", "hit", "impactPoint",
            "interactionPoint", "targetLocation");
        if (hit == null) {
            hit = readVector3dField(entry, "raycastHit", "raycastLocation", "raycastPoint", "hitPoint", "impactPosition");
        }
        if (hit != null) {
            Vector3i offset = BlockLoggingSupport.resolveFaceOffset(packetTarget, hit);
            if (offset != null) {
                return offset;
            }
        }

        Object face = readFieldValue(entry, "face", "side", "direction", "blockFace", "hitFace", "hitSide",
            "normal", "hitNormal", "raycastNormal");
        Vector3i offset = resolveFaceOffset(face);
        if (offset != null) {
            return offset;
        }
        return null;
    }

    /**
     * Falls back to the packet's own target when no face offset can be found.
     */
    private Vector3i resolveInspectTarget(Store<EntityStore> store, PlayerRef playerRef,
                                          Vector3i packetTarget, Object update) {
        if (packetTarget == null) {
            return null;
        }

        Vector3i resolved = resolvePlacementTargetFromUpdate(store, packetTarget, update, playerRef);
        if (resolved != null) {
            return resolved;
        }
        return packetTarget;
    }

    /**
     * Tries, in order: a hit location in data or the update, a face field, the interaction
     * entries, and finally a server raycast. The raycast counts only when it lands on the same
     * block the packet names.
     */
    private Vector3i resolvePlacementTargetFromUpdate(Store<EntityStore> store, Vector3i packetTarget,
                                                      Object update, PlayerRef playerRef) {
        if (packetTarget == null || update == null) {
            return null;
        }

        Object data = readFieldValue(update, "data");
        Vector3d hit = readVector3dField(data, "hitLocation", "hitPosition", "hit", "impactPoint", "interactionPoint", "targetLocation");
        if (hit == null) {
            hit = readVector3dField(update, "hitLocation", "hitPosition", "hit", "impactPoint", "interactionPoint", "targetLocation");
        }
        if (hit != null) {
            Vector3i offset = BlockLoggingSupport.resolveFaceOffset(packetTarget, hit);
            if (offset != null) {
                return new Vector3i(packetTarget.x() + offset.x(), packetTarget.y() + offset.y(), packetTarget.z() + offset.z());
            }
        }

        Object face = readFieldValue(data, "face", "side", "direction", "blockFace", "hitFace", "hitSide", "normal", "hitNormal");
        if (face == null) {
            face = readFieldValue(update, "face", "side", "direction", "blockFace", "hitFace", "hitSide", "normal", "hitNormal");
        }
        Vector3i offset = resolveFaceOffset(face);
        if (offset != null) {
            return new Vector3i(packetTarget.x() + offset.x(), packetTarget.y() + offset.y(),
                packetTarget.z() + offset.z());
        }

        Vector3i interactionOffset = resolveInteractionOffset(packetTarget, update, playerRef);
        if (interactionOffset != null) {
            return new Vector3i(packetTarget.x() + interactionOffset.x(),
                packetTarget.y() + interactionOffset.y(),
                packetTarget.z() + interactionOffset.z());
        }

        if (store != null && playerRef != null) {
            Vector3i raycastTarget = BlockLoggingSupport.resolveRaycastTargetBlock(store, playerRef);
            if (raycastTarget != null
                && raycastTarget.x() == packetTarget.x()
                && raycastTarget.y() == packetTarget.y()
                && raycastTarget.z() == packetTarget.z()) {
                Vector3d raycastHit = BlockLoggingSupport.resolveRaycastTargetLocation(store, playerRef);
                Vector3i raycastOffset = BlockLoggingSupport.resolveFaceOffset(packetTarget, raycastHit);
                if (raycastOffset != null) {
                    return new Vector3i(packetTarget.x() + raycastOffset.x(),
                        packetTarget.y() + raycastOffset.y(),
                        packetTarget.z() + raycastOffset.z());
                }
            }
        }
        return null;
    }

    /**
     * Vectors are reduced to a unit axis. Text names such as "north", "z-" or "top" map to fixed
     * unit offsets, and unknown text returns null.
     */
    private Vector3i resolveFaceOffset(Object face) {
        if (face == null) {
            return null;
        }
        if (face instanceof Vector3i v3i) {
            return normalizeDirection(v3i.x(), v3i.y(), v3i.z());
        }
        if (face instanceof Vector3d v3d) {
            return normalizeDirection(v3d.x(), v3d.y(), v3d.z());
        }

        Vector3d vec = extractVector3d(face);
        if (vec != null) {
            return normalizeDirection(vec.x(), vec.y(), vec.z());
        }

        String text = face.toString().trim().toLowerCase(Locale.ROOT);
        return switch (text) {
            case "north", "z-", "negative_z" -> new Vector3i(0, 0, -1);
            case "south", "z+", "positive_z" -> new Vector3i(0, 0, 1);
            case "east", "x+", "positive_x" -> new Vector3i(1, 0, 0);
            case "west", "x-", "negative_x" -> new Vector3i(-1, 0, 0);
            case "up", "top", "above", "y+", "positive_y" -> new Vector3i(0, 1, 0);
            case "down", "bottom", "below", "y-", "negative_y" -> new Vector3i(0, -1, 0);
            default -> null;
        };
    }

    /**
     * Keeps only the dominant axis, with x winning ties over y and y over z. Example: (0.2, -0.9,
     * 0.1) becomes (0, -1, 0). A zero vector returns null.
     */
    private Vector3i normalizeDirection(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax <= 0 && ay <= 0 && az <= 0) {
            return null;
        }
        if (ax >= ay && ax >= az) {
            return new Vector3i(x >= 0 ? 1 : -1, 0, 0);
        }
        if (ay >= ax && ay >= az) {
            return new Vector3i(0, y >= 0 ? 1 : -1, 0);
        }
        return new Vector3i(0, 0, z >= 0 ? 1 : -1);
    }

    private Vector3d readVector3dField(Object target, String... names) {
        Object value = readFieldValue(target, names);
        return extractVector3d(value);
    }

    /**
     * Accepts a Vector3d as is, widens a Vector3i, or reads numeric x, y and z fields from any
     * other object.
     */
    private Vector3d extractVector3d(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Vector3d vec) {
            return vec;
        }
        if (value instanceof Vector3i vec) {
            return new Vector3d(vec.x(), vec.y(), vec.z());
        }
        Double x = readDoubleField(value, "x");
        Double y = readDoubleField(value, "y");
        Double z = readDoubleField(value, "z");
        if (x != null && y != null && z != null) {
            return new Vector3d(x, y, z);
        }
        return null;
    }

    /**
     * Returns the field's value as a double only when it holds a Number. Missing fields and
     * reflection errors give null.
     */
    private Double readDoubleField(Object target, String name) {
        if (target == null || name == null || name.isBlank()) {
            return null;
        }
        Field field = findField(target.getClass(), name);
        if (field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            Object value = field.get(target);
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        } catch (Exception e) {
            // Ignore and continue
        }
        return null;
    }
    
    /**
     * Gets player name from PlayerRef.
     */
    private String getPlayerName(PlayerRef playerRef) {
        try {
            String username = playerRef.getUsername();
            if (username == null || username.isBlank()) {
                return "unknown";
            }
            return username;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * A mutable List is refilled in place. An array field gets a new array with the same component
     * type. In every other case, including an unmodifiable list, the field is set to the filtered
     * ArrayList.
     */
    private void applyFilteredUpdates(Field updatesField, Packet packet,
                                      Object updatesValue, List<Object> filtered) throws IllegalAccessException {
        if (updatesValue instanceof List<?>) {
            try {
                @SuppressWarnings("unchecked")
                List<Object> target = (List<Object>) updatesValue;
                target.clear();
                target.addAll(filtered);
                return;
            } catch (UnsupportedOperationException e) {
                // Fallback to assignment if list is immutable.
            }
        }

        if (updatesValue != null && updatesValue.getClass().isArray()) {
            Class<?> component = updatesValue.getClass().getComponentType();
            Object array = Array.newInstance(component, filtered.size());
            for (int i = 0; i < filtered.size(); i++) {
                Array.set(array, i, filtered.get(i));
            }
            updatesField.set(packet, array);
            return;
        }

        updatesField.set(packet, filtered);
    }

    /**
     * Only the held item id is examined; items without an id give null.
     */
    private String extractFluidTypeFromInteraction(BlockInteractionInfo info) {
        if (info.itemInHandId == null) {
            return null;
        }
        return resolveFluidTypeFromToken(info.itemInHandId);
    }

    /**
     * Strips a leading "*", keeps the text after "Filled_" and then after "Fluid_", and drops
     * leading "Container_" or "Deco_". It returns that name if it is a fluid asset, else its
     * "_Source" form if registered, else null.
     */
    private String resolveFluidTypeFromToken(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.startsWith("*")) {
            trimmed = trimmed.substring(1);
        }
        String candidate = trimmed;
        int filledIndex = candidate.indexOf("Filled_");
        if (filledIndex >= 0) {
            candidate = candidate.substring(filledIndex + "Filled_".length());
        }
        int fluidIndex = candidate.indexOf("Fluid_");
        if (fluidIndex >= 0) {
            candidate = candidate.substring(fluidIndex + "Fluid_".length());
        }
        candidate = stripLeadingPrefix(candidate, "Container_");
        candidate = stripLeadingPrefix(candidate, "Deco_");
        if (candidate.isBlank()) {
            return null;
        }
        if (fluidKeyExists(candidate)) {
            return candidate;
        }
        String sourceKey = candidate.endsWith("_Source") ? candidate : candidate + "_Source";
        if (fluidKeyExists(sourceKey)) {
            return sourceKey;
        }
        return null;
    }

    private String stripLeadingPrefix(String value, String prefix) {
        if (value.startsWith(prefix)) {
            return value.substring(prefix.length());
        }
        return value;
    }

    /**
     * An index of 0 or below counts as missing, matching resolveFluidTypeFromId, which treats ids
     * <= 0 as no fluid.
     */
    private boolean fluidKeyExists(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        return Fluid.getAssetMap().getIndex(key) > 0;
    }

    /**
     * Ids at or below zero, missing assets and unknown assets all give null, which callers treat
     * as no placement type.
     */
    private static String resolveFluidTypeFromId(int fluidId) {
        if (fluidId <= 0) {
            return null;
        }
        Fluid asset = Fluid.getAssetMap().getAsset(fluidId);
        if (asset == null || asset.isUnknown()) {
            return null;
        }
        String id = asset.getId();
        return (id == null || id.isBlank()) ? null : id;
    }
    
    /**
     * Mutable holder filled field by field during reflective extraction.
     */
    private static class BlockInteractionInfo {
        Vector3i position;
        String itemInHandId;
        String interactionType;
    }
    
    /**
     * One cached interaction. fluidType is null when the item resolved to no fluid, and the bucket
     * flag keeps such entries usable.
     */
    private record RecentPlayerAction(String playerName, long timestampMillis, Vector3i position,
                                      String fluidType, boolean isBucketInteraction) {
    }

    /**
     * Pairs the action with its cache key, so conditional removes target the exact entry matched.
     */
    private record RecentActionMatch(String key, RecentPlayerAction action) {
    }
    
    /**
     * isSource separates source-level placements from flow. Bucket removals of an entry's position
     * read its fluidType.
     */
    private record FluidSourceEntry(String playerName, Vector3i position, long timestampMillis,
                                    String fluidType, boolean isSource) {
    }

    /**
     * sourceRemoval entries can pair with a later refill at the same position; pairing-only
     * entries are written with false.
     */
    private record FluidRemovalEntry(String playerName, Vector3i position, long timestampMillis,
                                     String fluidType, boolean sourceRemoval) {
    }

    /**
     * isRemoval is true for emptying interactions, taking fluid out, and false for placing fluid.
     */
    private record BucketInteractionEntry(String playerName, Vector3i position, long timestampMillis,
                                          String fluidType, boolean isRemoval) {
    }

    /**
     * Actor and time of a block placement that may explain a fluid vanishing at the same position.
     */
    private record BlockPlacementEntry(String playerName, long timestampMillis) {
    }

    /**
     * Water state last seen at a world-qualified position; only fluidType is read back.
     */
    private record FluidStateEntry(String fluidType, int fluidLevel, long timestampMillis) {
    }
}
