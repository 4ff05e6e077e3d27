/*
 * Runs the rollback and restore commands and their undo. Arguments are parsed into a Parsed filter
 * set and turned into an absolute TimeWindow. The block log and container tables are then queried
 * off-thread and reduced to one net change per position, or one net item delta per position and
 * item. Those changes are applied on each world's own thread in timed batches, the source rows are
 * marked through the runtime's rolled-back queue, and a summary goes to the sender. Shared state
 * is the per-sender lastRollbacks map used by undo, the single scheduler thread that paces
 * batches, and a thread-local actor identity read while containers are changed.
 */
package net.coreprotect.hytale.rollback;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.command.CommandThrottle;
import net.coreprotect.command.parse.CommandParsing;
import net.coreprotect.command.parse.ParseMessages;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DuckDBRecovery;
import net.coreprotect.database.DuckDBSpatialIndex;
import net.coreprotect.hytale.BlockComponentAccess;
import net.coreprotect.hytale.BlockTypeKeyResolver;
import net.coreprotect.hytale.container.ContainerItemKey;
import net.coreprotect.hytale.container.HytaleItemData;
import net.coreprotect.hytale.listener.ContainerWindowTransactionListener;
import net.coreprotect.hytale.listener.FluidPacketListener;
import net.coreprotect.language.Phrase;
import net.coreprotect.message.Messages;
import net.coreprotect.platform.PlatformLocation;
import net.coreprotect.platform.PlatformSender;
import net.coreprotect.rollback.RollbackMode;
import net.coreprotect.rollback.RollbackRestoreExecutor;
import net.coreprotect.rollback.UndoExecutor;
import net.coreprotect.rollback.model.BlockPosKey;
import net.coreprotect.rollback.model.ChunkCoordinates;
import net.coreprotect.rollback.model.DataFields;
import net.coreprotect.rollback.model.Radius;
import net.coreprotect.services.CoreProtectRuntime;

import org.jdbi.v3.core.statement.Query;

/**
 * Serves both the rollback/restore command and its undo. Every database and world step runs
 * asynchronously, so both entry points return before any change is applied.
 */
public final class HytaleRollbackRestoreExecutor
        implements RollbackRestoreExecutor, UndoExecutor {

    /**
     * Block positions handled per world-thread batch. With the 50 ms pause between batches, a
     * world gets at most about 10,000 positions per second (500 × 20).
     */
    private static final int APPLY_BLOCKS_PER_TICK = 500;
    /**
     * Container positions handled per batch. It is lower than the block figure because each
     * position can carry several item additions and removals.
     */
    private static final int APPLY_CONTAINERS_PER_TICK = 200;
    /**
     * Pause the scheduler waits before handing the next batch to the world thread, so a large
     * rollback is spread over many ticks.
     */
    private static final long APPLY_TICK_DELAY_MILLIS = 50L;
    /**
     * Minimum gap between container progress messages. Messages are sent only in verbose mode and
     * never after the final batch.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MILLIS = 2000L;
    /**
     * Fallback maximum fluid level, used when the fluid id is not positive, the asset is missing
     * or unknown, or the asset reports a maximum of 1 or less.
     */
    private static final int DEFAULT_MAX_FLUID_LEVEL = 8;

    private final CoreProtectHytale plugin;
    /**
     * Holds the last accepted operation for each sender identity, so that undo can replay the same
     * filters and window in the opposite mode. An entry is written only after a change set has
     * been built. A concurrent map is needed because writes happen on async completion threads.
     */
    private final ConcurrentHashMap<String, LastRollback> lastRollbacks = new ConcurrentHashMap<>();

    public HytaleRollbackRestoreExecutor(CoreProtectHytale plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Validates the sender and arguments, parses them against the sender's world and location, and
     * hands off to executeParsed. Each rejection sends one message and returns before any lock or
     * database access.
     */
    @Override
    public void execute(PlatformSender sender,
            String label,
            RollbackMode mode,
            List<String> args) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(args, "args");

        if (!sender.isPlayer()) {
            sender.sendMessage(Messages.prefixed(Phrase.COMMAND_PLAYERS));
            return;
        }

        if (CommandParsing.hasSignAction(args)) {
            sender.sendMessage(Messages.prefixed(Phrase.ACTION_NOT_SUPPORTED));
            return;
        }

        CoreProtectConfig config = plugin.runtime().config();
        if (config == null) {
            sender.sendMessage(Messages.coreNotReady());
            return;
        }

        // The sender's world name is the default world selector, and its location anchors any
        // radius argument.
        Parsed parsed = Parsed.parse(args, sender.worldName(), sender.location(), config);

        if (parsed.errorMessage != null) {
            sender.sendMessage(Messages.prefixed(parsed.errorMessage));
            return;
        }

        // The window is fixed to absolute milliseconds here and stored with the undo record. Undo
        // therefore reverses exactly the same span instead of one shifted by the time that has
        // passed since.
        TimeWindow window = resolveTimeWindow(parsed);
        executeParsed(sender, mode, parsed, window);
    }

    /**
     * Replays the sender's last stored operation in the opposite mode, with the stored filters and
     * the same absolute window.
     */
    @Override
    public void undo(PlatformSender sender) {
        Objects.requireNonNull(sender, "sender");

        if (!sender.isPlayer()) {
            sender.sendMessage(Messages.prefixed(Phrase.COMMAND_PLAYERS));
            return;
        }

        String identity = sender.identity();
        LastRollback last = lastRollbacks.get(identity);

        if (last == null) {
            sender.sendMessage(Messages.prefixed(Phrase.NO_ROLLBACK, "{2}"));
            return;
        }

        // Undoing a rollback runs a restore, and undoing a restore runs a rollback.
        RollbackMode nextMode = last.mode == RollbackMode.ROLLBACK ? RollbackMode.RESTORE : RollbackMode.ROLLBACK;

        // If executeParsed refuses because the database is busy or not ready, the old record is
        // kept so the sender can retry undo.
        boolean accepted = executeParsed(sender, nextMode, last.parsed, last.window);
        if (accepted) {
            // The two-argument remove only deletes the record if it is still the old one. The
            // replay itself stores a fresh record from an async stage. If that store happens
            // first, the new record survives. If it happens later, it is written after this
            // removal. Either way the sender can undo the undo.
            lastRollbacks.remove(identity, last);
        }
    }

    /**
     * Acquires three resources in order: the runtime's exclusive rollback claim, a database read
     * lease, and a per-sender command throttle. It then starts one of three async pipelines and
     * returns true once the work is scheduled. A false return means nothing was started and every
     * resource taken so far was released.
     */
    private boolean executeParsed(PlatformSender sender, RollbackMode mode, Parsed parsed, TimeWindow window) {
        CoreProtectRuntime runtime = plugin.runtime();
        CoreProtectRuntime.OperationClaim operationClaim = runtime == null ? null
                : runtime.tryBeginRollbackOperation();
        if (operationClaim == null) {
            sender.sendMessage(Messages.prefixed(Phrase.DATABASE_BUSY));
            return false;
        }
        CoreProtectRuntime.DatabaseReadLease databaseLease = operationClaim.tryAcquireDatabaseRead();
        if (databaseLease == null) {
            operationClaim.close();
            sender.sendMessage(Messages.coreNotReady());
            return false;
        }
        // The throttle is keyed by sender identity. A null claim means the sender already holds
        // one, so the request is refused like a busy database.
        CommandThrottle.Claim lookupClaim =
                CommandThrottle.tryAcquire(sender.identity(), CommandThrottle.LOOKUP_MILLIS);
        if (lookupClaim == null) {
            databaseLease.close();
            operationClaim.close();
            sender.sendMessage(Messages.prefixed(Phrase.DATABASE_BUSY));
            return false;
        }

        // From here on, resources are released by completeOperation when the future finishes. The
        // catch below covers only a failure thrown while the pipeline is still being built.
        try {
            CoreProtectConfig config = databaseLease.config();
            CoreProtectDatabase database = databaseLease.database();
            boolean verbose = parsed.verbose;
            long startedAt = System.currentTimeMillis();
            sendStartMessage(sender, mode, parsed);

            // An action filter counts as active only when it is non-null and non-empty. Parsed
            // uses null for "no filter".
            boolean blockFilterActive = parsed.actionFilterLower != null && !parsed.actionFilterLower.isEmpty();
            boolean containerFilterActive = parsed.containerActionFilterLower != null
                    && !parsed.containerActionFilterLower.isEmpty();
            // Container-only mode: an action token was given and it named only container actions.
            // Only the container table is queried, and the block count in the summary is passed as
            // 0.
            boolean containerMode = parsed.actionTokenPresent && containerFilterActive && !blockFilterActive;

            if (containerMode) {
                // Loads the container changes on the common pool, stores the undo record, applies
                // them, then sends a summary. The chunk count is passed as -1 because no block
                // positions were gathered.
                CompletableFuture<Void> operation = CompletableFuture.supplyAsync(() -> loadNetContainerChanges(
                        database,
                        config,
                        parsed,
                        mode,
                        window)).thenApply(data -> {
                            // Only store the rollback after we've successfully built the change set.
                            // If the DB is busy/unavailable, we fail without leaving an undo behind.
                            storeLastRollback(sender, mode, parsed, window);
                            return data;
                        })
                        .thenCompose(data -> applyContainersThenUpdate(sender, runtime, operationClaim, mode, data,
                                verbose))
                        .thenAccept(result -> sendRollbackSummary(
                                sender,
                                mode,
                                parsed,
                                0,
                                result.modifiedItems,
                                -1,
                                result.skippedByMissingWorld,
                                startedAt))
                        .exceptionally(error -> {
                            // Any failure in load, apply or update lands here. The sender gets the
                            // failure message. The stack trace is printed only when DuckDBRecovery
                            // did not take the error over.
                            boolean recoveryRequested = DuckDBRecovery.request(error);
                            sender.sendMessage(Messages.prefixed(
                                    Phrase.ROLLBACK_FAILED,
                                    mode == RollbackMode.ROLLBACK ? "Rollback" : "Restore",
                                    error.getMessage()));
                            if (!recoveryRequested) {
                                error.printStackTrace();
                            }
                            return null;
                        });
                // Attached after exceptionally(), so the claims are released once the summary or
                // the failure message has been sent.
                completeOperation(operation, databaseLease, operationClaim, lookupClaim);
                return true;
            }

            // Combined mode, used when no action token was given or when both block and container
            // filters were named. The two queries run in parallel. The changes are then applied in
            // sequence: all blocks first, then containers.
            if (!parsed.actionTokenPresent || (blockFilterActive && containerFilterActive)) {
                CompletableFuture<BlockRollbackData> blockFuture = CompletableFuture.supplyAsync(
                        () -> loadNetChanges(database, config, parsed, mode, window)).thenApply(data -> {
                            sendChunkFound(sender, parsed, data);
                            return data;
                        });
                CompletableFuture<ContainerRollbackData> containerFuture = CompletableFuture.supplyAsync(
                        () -> loadNetContainerChanges(database, config, parsed, mode, window));

                // thenCombine waits for both loads. If either one fails, the combined stage fails
                // and no undo record is stored.
                CompletableFuture<Void> operation = blockFuture.thenCombine(
                        containerFuture,
                        (blockChanges, containerChanges) -> {
                            // Only store the rollback after we've successfully built the change set.
                            // If the DB is busy/unavailable, we fail without leaving an undo behind.
                            storeLastRollback(sender, mode, parsed, window);
                            // The chunk count reported later comes from the block data only.
                            // Container positions are not counted as chunks.
                            return new CombinedRollbackData(blockChanges, containerChanges);
                        })
                        .thenCompose(changes -> applyBlocksThenUpdate(sender, runtime, operationClaim, mode,
                                changes.blocks(), verbose)
                                .thenCompose(blockResult -> applyContainersThenUpdate(sender, runtime, operationClaim,
                                        mode, changes.containers(), verbose)
                                        .thenApply(containerResult -> new CombinedApplyContext(
                                                changes.blocks() == null ? 0 : changes.blocks().chunkCount(),
                                                CombinedApplyResult.of(blockResult, containerResult)))))
                        .thenAccept(result -> sendRollbackSummary(
                                sender,
                                mode,
                                parsed,
                                result.result().modifiedBlocks,
                                result.result().modifiedItems,
                                result.chunkCount(),
                                result.result().skippedByMissingWorld,
                                startedAt))
                        .exceptionally(error -> {
                            boolean recoveryRequested = DuckDBRecovery.request(error);
                            sender.sendMessage(Messages.prefixed(
                                    Phrase.ROLLBACK_FAILED,
                                    mode == RollbackMode.ROLLBACK ? "Rollback" : "Restore",
                                    error.getMessage()));
                            if (!recoveryRequested) {
                                error.printStackTrace();
                            }
                            return null;
                        });
                completeOperation(operation, databaseLease, operationClaim, lookupClaim);
                return true;
            }

            // Block-only mode: an action token with only block actions, or a token that left both
            // filters empty. The container table is not touched, and 0 is reported as the item
            // count.
            CompletableFuture<Void> operation = CompletableFuture
                    .supplyAsync(() -> loadNetChanges(database, config, parsed, mode, window))
                    .thenApply(data -> {
                        // The undo record is stored before the verbose chunk message, and only
                        // once the query has succeeded.
                        storeLastRollback(sender, mode, parsed, window);
                        sendChunkFound(sender, parsed, data);
                        return data;
                    })
                    .thenCompose(data -> applyBlocksThenUpdate(sender, runtime, operationClaim, mode, data, verbose)
                            .thenApply(result -> new BlockApplyContext(data == null ? 0 : data.chunkCount(), result)))
                    .thenAccept(result -> sendRollbackSummary(
                            sender,
                            mode,
                            parsed,
                            result.result().modified,
                            0,
                            result.chunkCount(),
                            result.result().skippedByMissingWorld,
                            startedAt))
                    .exceptionally(error -> {
                        boolean recoveryRequested = DuckDBRecovery.request(error);
                        sender.sendMessage(Messages.prefixed(
                                Phrase.ROLLBACK_FAILED,
                                mode == RollbackMode.ROLLBACK ? "Rollback" : "Restore",
                                error.getMessage()));
                        if (!recoveryRequested) {
                            error.printStackTrace();
                        }
                        return null;
                    });
            completeOperation(operation, databaseLease, operationClaim, lookupClaim);
            return true;
        } catch (RuntimeException | Error exception) {
            try {
                databaseLease.close();
                operationClaim.close();
            } finally {
                lookupClaim.close();
            }
            throw exception;
        }
    }

    /**
     * Releases the lease, the operation claim and the throttle once the operation completes,
     * whether it succeeded or failed. The throttle is closed in finally, so it is freed even if
     * closing the lease or the claim throws.
     */
    private static void completeOperation(CompletableFuture<?> operation,
            CoreProtectRuntime.DatabaseReadLease databaseLease,
            CoreProtectRuntime.OperationClaim operationClaim,
            CommandThrottle.Claim lookupClaim) {
        operation.whenComplete((ignored, error) -> {
            try {
                databaseLease.close();
                operationClaim.close();
            } finally {
                lookupClaim.close();
            }
        });
    }

    /**
     * A null or blank identity leaves no undo record, so undo for such a sender always reports
     * that there is nothing to undo.
     */
    private void storeLastRollback(PlatformSender sender, RollbackMode mode, Parsed parsed, TimeWindow window) {
        String identity = sender.identity();
        if (identity == null || identity.isBlank()) {
            return;
        }
        lastRollbacks.put(identity, new LastRollback(mode, parsed, window));
    }

    /**
     * Turns the relative older/newer seconds into inclusive epoch bounds. With older = 3600, newer
     * = 600 and now = N, the window is from N − 3,600,000 to N − 600,000. With newer = 0 the upper
     * bound is now. The swap keeps from ≤ to if the inputs arrive reversed.
     */
    private static TimeWindow resolveTimeWindow(Parsed parsed) {
        long nowMillis = System.currentTimeMillis();
        long fromMillis = nowMillis - (parsed.olderSeconds * 1000L);
        long toMillis = nowMillis - (parsed.newerSeconds * 1000L);
        if (parsed.newerSeconds <= 0) {
            toMillis = nowMillis;
        }
        if (toMillis < fromMillis) {
            long tmp = fromMillis;
            fromMillis = toMillis;
            toMillis = tmp;
        }
        return new TimeWindow(fromMillis, toMillis);
    }

    /**
     * Builds the block-log query from the filters and reads up to 50,000 rows. It reduces them to
     * one BlockPlacement per world and position, and also returns the ids of the rows used and the
     * number of distinct chunks touched.
     */
    private static BlockRollbackData loadNetChanges(CoreProtectDatabase database,
            CoreProtectConfig config,
            Parsed parsed,
            RollbackMode mode,
            TimeWindow window) {
        // A null configured prefix becomes no prefix, so the table name is just the family name.
        String prefix = Objects.requireNonNullElse(config.tablePrefixEffective(), "");
        // With DuckDB and a radius within a named world, the query runs against a table chosen by
        // DuckDBSpatialIndex instead of the plain prefixed table.
        String logTableName = spatialTable(database, prefix, "log", parsed);

        long fromMillis = window.fromMillis;
        long toMillis = window.toMillis;

        StringBuilder sql = new StringBuilder(
                "SELECT id, world, action, data, x, y, z FROM ")
                .append(logTableName)
                .append(" WHERE logged_at_utc >= :fromMillis AND logged_at_utc <= :toMillis AND rolled_back = :rolledBack");

        Map<String, Object> binds = new HashMap<>();
        binds.put("fromMillis", fromMillis);
        binds.put("toMillis", toMillis);
        // As in the container query, a rollback reads only rows not yet rolled back and a restore
        // only rows that were.
        binds.put("rolledBack", mode == RollbackMode.ROLLBACK ? 0 : 1);

        if (parsed.worldName != null) {
            sql.append(" AND world = :world");
            binds.put("world", parsed.worldName);
        }
        if (!parsed.usersLower.isEmpty()) {
            // <users> is a Jdbi template list that bindList fills in below. DuckDB tests
            // membership with list_contains over a list literal; other databases use IN. Actor
            // names are lower-cased on both sides of the comparison.
            sql.append(database.isDuckDB() ? " AND list_contains([<users>], LOWER(actor))"
                    : " AND LOWER(actor) IN (<users>)");
        }
        if (!parsed.excludeUsersLower.isEmpty()) {
            // In the DuckDB form, rows with a null actor are dropped explicitly whenever an
            // exclude list is present.
            sql.append(database.isDuckDB()
                    ? " AND (actor IS NOT NULL AND NOT list_contains([<excludeUsers>], LOWER(actor)))"
                    : " AND LOWER(actor) NOT IN (<excludeUsers>)");
        }
        if (parsed.actionFilterLower != null && !parsed.actionFilterLower.isEmpty()) {
            sql.append(database.isDuckDB() ? " AND list_contains([<actions>], LOWER(action))"
                    : " AND LOWER(action) IN (<actions>)");
        }
        // The radius filter is an x/z box. Height bounds are added only when both yMin and yMax
        // are set, so a radius without height bounds covers the full column.
        if (parsed.radius != null) {
            sql.append(" AND x >= :xMin AND x <= :xMax AND z >= :zMin AND z <= :zMax");
            binds.put("xMin", parsed.radius.xMin);
            binds.put("xMax", parsed.radius.xMax);
            binds.put("zMin", parsed.radius.zMin);
            binds.put("zMax", parsed.radius.zMax);
            if (parsed.radius.yMin != null && parsed.radius.yMax != null) {
                sql.append(" AND y >= :yMin AND y <= :yMax");
                binds.put("yMin", parsed.radius.yMin);
                binds.put("yMax", parsed.radius.yMax);
            }
        }

        // A rollback reads newest-first and a restore reads oldest-first, with id breaking ties
        // inside the same millisecond. The merge loop depends on this order: the last row seen for
        // a position wins. That is the oldest event in the window for a rollback and the newest
        // for a restore.
        String direction = mode == RollbackMode.ROLLBACK ? "DESC" : "ASC";
        // The 50,000-row cap applies to the ordered rows, so a rollback over a larger span keeps
        // the newest 50,000 events.
        sql.append(" ORDER BY logged_at_utc ").append(direction).append(",id ").append(direction)
                .append(" LIMIT 50000");

        Map<String, Map<BlockPosKey, BlockPlacement>> byWorld = new HashMap<>();
        List<Long> rowIds = new ArrayList<>();

        try {
            database.jdbi().useHandle(handle -> {
                Query query = handle.createQuery(sql.toString());
                for (Map.Entry<String, Object> entry : binds.entrySet()) {
                    query.bind(entry.getKey(), entry.getValue());
                }
                if (!parsed.usersLower.isEmpty()) {
                    query.bindList("users", parsed.usersLower);
                }
                if (!parsed.excludeUsersLower.isEmpty()) {
                    query.bindList("excludeUsers", parsed.excludeUsersLower);
                }
                if (parsed.actionFilterLower != null && !parsed.actionFilterLower.isEmpty()) {
                    query.bindList("actions", parsed.actionFilterLower);
                }

                // Columns are read as objects so SQL NULL stays null. The id goes through Number
                // so it works whether the driver returns an Integer or a Long.
                List<Row> rows = query.map((rs, ctx) -> {
                    Number idValue = (Number) rs.getObject("id");
                    return new Row(
                            idValue == null ? null : idValue.longValue(),
                            rs.getString("world"),
                            rs.getString("action"),
                            rs.getString("data"),
                            (Integer) rs.getObject("x"),
                            (Integer) rs.getObject("y"),
                            (Integer) rs.getObject("z"));
                }).list();

                for (Row row : rows) {
                    Long id = row.id;
                    String world = row.world;
                    String action = row.action;
                    String data = row.data;
                    Integer x = row.x;
                    Integer y = row.y;
                    Integer z = row.z;
                    // A row missing any key column is skipped, and its id is not collected, so it
                    // is never marked as rolled back.
                    if (id == null
                            || world == null
                            || action == null
                            || x == null
                            || y == null
                            || z == null) {
                        continue;
                    }

                    // Include and exclude block lists are checked against the type parsed from the
                    // row's data field, not against the action.
                    DataFields fields = DataFields.parse(data);
                    if (!matchesBlockFilters(fields, parsed)) {
                        continue;
                    }

                    // A row is tried as a fluid first. Only when no known fluid type resolves is
                    // it treated as a block, and rows with actions other than block_place and
                    // block_break are dropped.
                    FluidChange fluidChange = resolveTargetFluidChange(action, fields, mode);
                    String toBlockKey = null;
                    Integer rotationIndex = null;
                    if (fluidChange == null) {
                        toBlockKey = resolveTargetBlockKey(action, fields, mode);
                        if (toBlockKey == null) {
                            continue;
                        }
                        rotationIndex = parseRotationIndex(fields.rotation);
                    }

                    // Ids are collected only for rows that reached the merge, so the rolled-back
                    // update covers exactly the events that were applied.
                    rowIds.add(id);
                    Map<BlockPosKey, BlockPlacement> changes = byWorld.computeIfAbsent(world,
                            ignored -> new HashMap<>());
                    BlockPosKey key = new BlockPosKey(x, y, z);
                    // A position can hold a block change and a fluid change at once. A fluid row
                    // keeps the block part already merged, and a block row keeps the fluid part,
                    // so each kind follows its own latest-in-order row.
                    BlockPlacement existing = changes.get(key);
                    if (fluidChange != null) {
                        if (mode == RollbackMode.ROLLBACK) {
                            if (existing == null) {
                                changes.put(key, new BlockPlacement(null, null, fluidChange));
                            } else {
                                changes.put(key, new BlockPlacement(existing.blockKey(), existing.rotationIndex(),
                                        fluidChange));
                            }
                        } else {
                            if (existing == null) {
                                changes.put(key, new BlockPlacement(null, null, fluidChange));
                            } else {
                                changes.put(key, new BlockPlacement(existing.blockKey(), existing.rotationIndex(),
                                        fluidChange));
                            }
                        }
                    } else if (mode == RollbackMode.ROLLBACK) {
                        if (existing == null) {
                            changes.put(key, new BlockPlacement(toBlockKey, rotationIndex, null));
                        } else {
                            changes.put(key, new BlockPlacement(toBlockKey, rotationIndex, existing.fluidChange()));
                        }
                    } else {
                        if (existing == null) {
                            changes.put(key, new BlockPlacement(toBlockKey, rotationIndex, null));
                        } else {
                            changes.put(key, new BlockPlacement(toBlockKey, rotationIndex, existing.fluidChange()));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Query and mapping errors are wrapped so that the message reaches the sender through
            // the pipeline's exceptionally handler.
            throw new IllegalStateException("Rollback query failed: " + e.getMessage(), e);
        }

        // The raw cast lets the nested placement map be passed to countChunkKeys, whose inner map
        // value type is a wildcard.
        int chunkCount = countChunkKeys((Map) byWorld);
        return new BlockRollbackData(byWorld, rowIds, chunkCount);
    }

    /**
     * Builds the container-table query and sums signed item amounts for each world, position and
     * item key. Only entries still nonzero after summing are applied.
     */
    private static ContainerRollbackData loadNetContainerChanges(CoreProtectDatabase database,
            CoreProtectConfig config,
            Parsed parsed,
            RollbackMode mode,
            TimeWindow window) {
        String prefix = Objects.requireNonNullElse(config.tablePrefixEffective(), "");
        String containerTableName = spatialTable(database, prefix, "container", parsed);

        long fromMillis = window.fromMillis;
        long toMillis = window.toMillis;

        StringBuilder sql = new StringBuilder(
                "SELECT id, world, action, item_type, item_data, amount, x, y, z FROM ")
                .append(containerTableName)
                .append(" WHERE logged_at_utc >= :fromMillis AND logged_at_utc <= :toMillis AND rolled_back = :rolledBack");

        Map<String, Object> binds = new HashMap<>();
        binds.put("fromMillis", fromMillis);
        binds.put("toMillis", toMillis);
        binds.put("rolledBack", mode == RollbackMode.ROLLBACK ? 0 : 1);

        if (parsed.worldName != null) {
            sql.append(" AND world = :world");
            binds.put("world", parsed.worldName);
        }
        if (!parsed.usersLower.isEmpty()) {
            sql.append(database.isDuckDB() ? " AND list_contains([<users>], LOWER(actor))"
                    : " AND LOWER(actor) IN (<users>)");
        }
        if (!parsed.excludeUsersLower.isEmpty()) {
            sql.append(database.isDuckDB()
                    ? " AND (actor IS NOT NULL AND NOT list_contains([<excludeUsers>], LOWER(actor)))"
                    : " AND LOWER(actor) NOT IN (<excludeUsers>)");
        }
        if (parsed.containerActionFilterLower != null && !parsed.containerActionFilterLower.isEmpty()) {
            sql.append(database.isDuckDB() ? " AND list_contains([<actions>], LOWER(action))"
                    : " AND LOWER(action) IN (<actions>)");
        }
        if (parsed.radius != null) {
            sql.append(" AND x >= :xMin AND x <= :xMax AND z >= :zMin AND z <= :zMax");
            binds.put("xMin", parsed.radius.xMin);
            binds.put("xMax", parsed.radius.xMax);
            binds.put("zMin", parsed.radius.zMin);
            binds.put("zMax", parsed.radius.zMax);
            if (parsed.radius.yMin != null && parsed.radius.yMax != null) {
                sql.append(" AND y >= :yMin AND y <= :yMax");
                binds.put("yMin", parsed.radius.yMin);
                binds.put("yMax", parsed.radius.yMax);
            }
        }

        String direction = mode == RollbackMode.ROLLBACK ? "DESC" : "ASC";
        sql.append(" ORDER BY logged_at_utc ").append(direction).append(",id ").append(direction)
                .append(" LIMIT 50000");

        // Nested maps: world → position → item key → signed net amount. A positive amount means
        // items must be added to the container; a negative one means items must be taken out.
        Map<String, Map<BlockPosKey, Map<ContainerItemKey, Integer>>> byWorld = new HashMap<>();
        List<Long> rowIds = new ArrayList<>();

        try {
            database.jdbi().useHandle(handle -> {
                Query query = handle.createQuery(sql.toString());
                for (Map.Entry<String, Object> entry : binds.entrySet()) {
                    query.bind(entry.getKey(), entry.getValue());
                }
                if (!parsed.usersLower.isEmpty()) {
                    query.bindList("users", parsed.usersLower);
                }
                if (!parsed.excludeUsersLower.isEmpty()) {
                    query.bindList("excludeUsers", parsed.excludeUsersLower);
                }
                if (parsed.containerActionFilterLower != null && !parsed.containerActionFilterLower.isEmpty()) {
                    query.bindList("actions", parsed.containerActionFilterLower);
                }

                List<ContainerRow> rows = query.map((rs, ctx) -> {
                    Number id = (Number) rs.getObject("id");
                    return new ContainerRow(
                            id == null ? null : id.longValue(),
                            rs.getString("world"),
                            rs.getString("action"),
                            rs.getString("item_type"),
                            rs.getString("item_data"),
                            (Integer) rs.getObject("amount"),
                            (Integer) rs.getObject("x"),
                            (Integer) rs.getObject("y"),
                            (Integer) rs.getObject("z"));
                }).list();

                for (ContainerRow row : rows) {
                    if (row.id == null
                            || row.world == null
                            || row.action == null
                            || row.x == null
                            || row.y == null
                            || row.z == null) {
                        continue;
                    }

                    // Rows whose item type is blank, "unknown" or "null" carry no usable item and
                    // are skipped without being marked.
                    String itemType = normalizeItemType(row.itemType);
                    if (itemType == null) {
                        continue;
                    }

                    String itemData = normalizeItemData(row.itemData);
                    String typeLower = itemType.toLowerCase(Locale.ROOT);
                    // For container rows, the include and exclude block lists are matched against
                    // the lower-cased item type.
                    if ((!parsed.includeBlocksLower.isEmpty() && !parsed.includeBlocksLower.contains(typeLower))
                            || (!parsed.excludeBlocksLower.isEmpty()
                                    && parsed.excludeBlocksLower.contains(typeLower))) {
                        continue;
                    }

                    // A missing amount becomes 0 and is skipped together with negative amounts.
                    int amount = row.amount == null ? 0 : row.amount;
                    if (amount <= 0) {
                        continue;
                    }

                    // Only "add" and "remove" actions give a nonzero delta. Any other action is
                    // skipped, and its id is not recorded.
                    int actionDelta = parseContainerActionDelta(row.action, amount, mode);
                    if (actionDelta == 0) {
                        continue;
                    }

                    rowIds.add(row.id);
                    Map<BlockPosKey, Map<ContainerItemKey, Integer>> worldChanges = byWorld
                            .computeIfAbsent(row.world, ignored -> new HashMap<>());
                    BlockPosKey key = new BlockPosKey(row.x, row.y, row.z);
                    Map<ContainerItemKey, Integer> itemDeltas = worldChanges.computeIfAbsent(key,
                            ignored -> new HashMap<>());
                    // Item data is part of the key, so stacks of the same type with different data
                    // are summed separately.
                    ContainerItemKey itemKey = new ContainerItemKey(itemType, itemData);
                    // Deltas cancel as they accumulate. For example, in a rollback, adding 5 and
                    // removing 3 give −5 then +3, a net −2, so 2 items are taken out. A net of 0
                    // removes the key so nothing is applied for that item.
                    int next = itemDeltas.getOrDefault(itemKey, 0) + actionDelta;
                    if (next == 0) {
                        itemDeltas.remove(itemKey);
                    } else {
                        itemDeltas.put(itemKey, next);
                    }
                    if (itemDeltas.isEmpty()) {
                        continue;
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("Container rollback query failed: " + e.getMessage(), e);
        }

        return new ContainerRollbackData(byWorld, rowIds);
    }

    /**
     * Applies block changes, then queues the rolled-back flag update for the rows used. The update
     * runs only if the whole apply succeeded, so a failed batch leaves the database flags
     * untouched.
     */
    private static CompletableFuture<ApplyResult> applyBlocksThenUpdate(PlatformSender sender,
            CoreProtectRuntime runtime,
            CoreProtectRuntime.OperationClaim operationClaim,
            RollbackMode mode,
            BlockRollbackData data,
            boolean verbose) {
        // Null data yields an empty result with no skipped worlds, which lets the combined path
        // continue.
        if (data == null) {
            return CompletableFuture.completedFuture(new ApplyResult(0, Set.of()));
        }
        return applyChangesBatched(sender, data.changes(), verbose,
                new RollbackDiagnostics(CoreProtectHytale.getInstance().getCoreProtectLogger(), sender.name(), mode))
                .thenCompose(result -> enqueueRolledBack(runtime, operationClaim, "log", data.rowIds(), mode)
                        .thenApply(ignored -> result));
    }

    /**
     * Container counterpart of applyBlocksThenUpdate. It marks rows in the container table only
     * after every world's containers finished without error.
     */
    private static CompletableFuture<ContainerApplyResult> applyContainersThenUpdate(PlatformSender sender,
            CoreProtectRuntime runtime,
            CoreProtectRuntime.OperationClaim operationClaim,
            RollbackMode mode,
            ContainerRollbackData data,
            boolean verbose) {
        if (data == null) {
            return CompletableFuture.completedFuture(new ContainerApplyResult(0, Set.of()));
        }
        return applyContainerChangesBatched(sender, data.changes(), verbose,
                new RollbackDiagnostics(CoreProtectHytale.getInstance().getCoreProtectLogger(), sender.name(), mode))
                        .thenCompose(result -> enqueueRolledBack(runtime, operationClaim, "container", data.rowIds(),
                                mode).thenApply(ignored -> result));
    }

    /**
     * Asks the runtime to move the rows from their expected flag to the next one: 0 → 1 for a
     * rollback, 1 → 0 for a restore. Nothing is queued when there are no ids.
     */
    private static CompletableFuture<Void> enqueueRolledBack(CoreProtectRuntime runtime,
            CoreProtectRuntime.OperationClaim operationClaim,
            String tableSuffix,
            List<Long> rowIds,
            RollbackMode mode) {
        if (runtime == null || tableSuffix == null || rowIds == null || rowIds.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        int expected = mode == RollbackMode.ROLLBACK ? 0 : 1;
        int next = mode == RollbackMode.ROLLBACK ? 1 : 0;
        return runtime.queueRollbackUpdates(operationClaim, tableSuffix, rowIds, expected, next);
    }

    /**
     * A row with no type is compared as the empty string, so an include list always rejects it
     * while an exclude list never matches it.
     */
    private static boolean matchesBlockFilters(DataFields fields, Parsed parsed) {
        String typeLower = fields.type == null ? "" : fields.type.toLowerCase(Locale.ROOT);
        if (!parsed.includeBlocksLower.isEmpty() && !parsed.includeBlocksLower.contains(typeLower)) {
            return false;
        }
        if (!parsed.excludeBlocksLower.isEmpty() && parsed.excludeBlocksLower.contains(typeLower)) {
            return false;
        }
        return true;
    }

    /**
     * Gives the signed delta to apply to a container. "add" counts as +amount and "remove" as
     * −amount, and a rollback negates the sign. For example, a rollback of "add" with amount 4
     * gives −4, which means take 4 out; a restore of the same row gives +4.
     */
    private static int parseContainerActionDelta(String action, int amount, RollbackMode mode) {
        if (amount <= 0 || action == null) {
            return 0;
        }
        String normalized = action.toLowerCase(Locale.ROOT);
        int delta;
        if ("add".equals(normalized)) {
            delta = amount;
        } else if ("remove".equals(normalized)) {
            delta = -amount;
        } else {
            return 0;
        }
        return mode == RollbackMode.ROLLBACK ? -delta : delta;
    }

    /**
     * Without DuckDB, a radius or a world name, this returns the plain prefixed table. Otherwise
     * it opens a handle and lets DuckDBSpatialIndex pick the table for the world and the x/z box.
     */
    private static String spatialTable(CoreProtectDatabase database, String prefix, String family, Parsed parsed) {
        if (!database.isDuckDB() || parsed.radius == null || parsed.worldName == null) {
            return prefix + family;
        }
        return database.jdbi().withHandle(handle -> DuckDBSpatialIndex.spatialTable(
                handle.getConnection(),
                prefix,
                family,
                "rollback_" + family,
                parsed.worldName,
                parsed.radius.xMin,
                parsed.radius.xMax,
                parsed.radius.zMin,
                parsed.radius.zMax));
    }

    /**
     * Returns the trimmed type in its original case. Null, blank, "unknown" and "null" (checked
     * case-insensitively) return null.
     */
    private static String normalizeItemType(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.equals("unknown") || lower.equals("null")) {
            return null;
        }
        return trimmed;
    }

    /**
     * Trims the item data; a blank value becomes null.
     */
    private static String normalizeItemData(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed;
    }

    private static String formatRadius(Radius radius) {
        if (radius == null) {
            return "null";
        }
        return "x=" + radius.xMin + ".." + radius.xMax + " y=" + radius.yMin + ".." + radius.yMax + " z="
                + radius.zMin + ".." + radius.zMax + " max=" + radius.maxRadius;
    }

    /**
     * Picks the placeholder token passed to the start and completion phrases according to the
     * mode.
     */
    private static String modeSelector(RollbackMode mode) {
        return mode == RollbackMode.ROLLBACK ? "{2}" : "{3}";
    }

    /**
     * Sent before any database work, so the sender sees the start message even if the query later
     * fails.
     */
    private static void sendStartMessage(PlatformSender sender, RollbackMode mode, Parsed parsed) {
        String target = buildTargetLabel(parsed);
        sender.sendMessage(Messages.prefixed(Phrase.ROLLBACK_STARTED, target, modeSelector(mode)));
    }

    /**
     * Reports the number of chunks found, only in verbose mode and only when at least one chunk
     * was found. The count is grouped with commas, for example 12,345.
     */
    private static void sendChunkFound(PlatformSender sender, Parsed parsed, BlockRollbackData data) {
        if (sender == null || parsed == null || !parsed.verbose || data == null) {
            return;
        }
        int chunks = data.chunkCount();
        if (chunks <= 0) {
            return;
        }
        sender.sendMessage(Messages.prefixed(
                Phrase.ROLLBACK_CHUNKS_FOUND,
                String.format("%,d", chunks),
                chunks == 1 ? "{1}" : "{2}"));
    }

    /**
     * Sends the framed summary in a fixed order: target, time, then radius or world, actions,
     * include/exclude lists, excluded users, modified counts, elapsed time and skipped worlds.
     * Lines with nothing to report are left out.
     */
    private static void sendRollbackSummary(PlatformSender sender,
            RollbackMode mode,
            Parsed parsed,
            int modifiedBlocks,
            int modifiedItems,
            int chunkCount,
            Set<String> skippedWorlds,
            long startedAtMillis) {
        sender.sendMessage(Messages.separator());

        String target = buildTargetLabel(parsed);
        sender.sendMessage(Messages.prefixed(Phrase.ROLLBACK_COMPLETED, target, modeSelector(mode)));

        String timeLabel = formatTimeRange(parsed);
        if (!timeLabel.isBlank()) {
            sender.sendMessage(Messages.prefixed(Phrase.ROLLBACK_TIME, timeLabel));
        }

        if (parsed != null && parsed.radius != null) {
            sender.sendMessage(Messages.prefixed(Phrase.ROLLBACK_RADIUS, formatRadiusLabel(parsed.radius), "{2}"));
        }
        // The world line appears only when there is no radius. When there is a radius, the radius
        // line stands in its place.
        if (parsed != null && parsed.radius == null) {
            if (parsed.worldName != null && !parsed.worldName.isBlank()) {
                sender.sendMessage(Messages.prefixed(Phrase.ROLLBACK_WORLD_ACTION, parsed.worldName, "{1}"));
            }
        }

        String actions = formatActionLabel(parsed);
        if (actions != null && !actions.isBlank()) {
            sender.sendMessage(Messages.prefixed(Phrase.ROLLBACK_WORLD_ACTION, actions, "{2}"));
        }

        if (parsed != null && !parsed.includeBlocksLower.isEmpty()) {
            sender.sendMessage(Messages.prefixed(
                    Phrase.ROLLBACK_INCLUDE,
                    joinSorted(parsed.includeBlocksLower),
                    "{1}",
                    "{1}",
                    parsed.includeBlocksLower.size() == 1 ? "{1}" : "{2}"));
        }
        if (parsed != null && !parsed.excludeBlocksLower.isEmpty()) {
            sender.sendMessage(Messages.prefixed(
                    Phrase.ROLLBACK_INCLUDE,
                    joinSorted(parsed.excludeBlocksLower),
                    "{2}",
                    "{1}",
                    parsed.excludeBlocksLower.size() == 1 ? "{1}" : "{2}"));
        }
        if (parsed != null && !parsed.excludeUsersLower.isEmpty()) {
            sender.sendMessage(Messages.prefixed(
                    Phrase.ROLLBACK_EXCLUDED_USERS,
                    joinSorted(parsed.excludeUsersLower),
                    parsed.excludeUsersLower.size() == 1 ? "{1}" : "{2}"));
        }

        // The chunk count is shown only in verbose mode. Callers pass −1 in container-only mode,
        // and that value is replaced by 0 whenever verbose is off.
        String modified = Messages.rollbackModifiedSummary(
                modifiedBlocks,
                modifiedItems,
                parsed != null && parsed.verbose ? chunkCount : 0);
        if (!modified.isBlank()) {
            sender.sendMessage(Messages.prefixed(modified));
        }

        // Elapsed time is measured from just before the start message, so it covers the query,
        // every batch and the rolled-back update.
        long elapsedMillis = startedAtMillis > 0L ? System.currentTimeMillis() - startedAtMillis : -1L;
        if (elapsedMillis >= 0L) {
            sender.sendMessage(Messages.prefixed(Phrase.ROLLBACK_LENGTH, formatElapsedSeconds(elapsedMillis), "{2}"));
        }

        // Worlds that held changes but were not loaded when the operation ran are listed here.
        // Their changes were not applied.
        if (skippedWorlds != null && !skippedWorlds.isEmpty()) {
            sender.sendMessage(Messages.prefixed(Phrase.ROLLBACK_SKIPPED_WORLDS, String.join(", ", skippedWorlds)));
        }

        sender.sendMessage(Messages.separator());
    }

    /**
     * The label is the sorted user list when users were given, otherwise "#" followed by the world
     * name, otherwise "#global". The radius branch produces the same label as the world-only
     * branch.
     */
    private static String buildTargetLabel(Parsed parsed) {
        if (parsed == null) {
            return "unknown";
        }
        if (parsed.usersLower != null && !parsed.usersLower.isEmpty()) {
            return joinSorted(parsed.usersLower);
        }
        if (parsed.radius != null && parsed.worldName != null && !parsed.worldName.isBlank()) {
            return "#" + parsed.worldName;
        }
        if (parsed.worldName != null && !parsed.worldName.isBlank()) {
            return "#" + parsed.worldName;
        }
        return "#global";
    }

    /**
     * With older = 5400 and newer = 0 the label is "1 hour 30 minutes". With older = 86400 and
     * newer = 3600 it is "1 day - 1 hour". Equal older and newer values show a single duration.
     */
    private static String formatTimeRange(Parsed parsed) {
        if (parsed == null) {
            return "";
        }
        long older = parsed.olderSeconds;
        long newer = parsed.newerSeconds;
        if (older <= 0L && newer <= 0L) {
            return "all time";
        }
        if (newer > 0L && newer != older) {
            return formatDurationWords(older) + " - " + formatDurationWords(newer);
        }
        return formatDurationWords(older);
    }

    /**
     * Writes seconds as at most two nonzero units, with months as 30 days and years as 365 days.
     * For example, 90061 s is 1 day, 1 hour, 1 minute and 1 second, but only "1 day 1 hour" is
     * written. 86700 s gives "1 day 5 minutes", because units that don't fit are skipped rather
     * than counted toward the limit of two.
     */
    private static String formatDurationWords(long seconds) {
        if (seconds <= 0L) {
            return "0 seconds";
        }
        long remaining = seconds;
        StringBuilder out = new StringBuilder();
        int unitsAdded = 0;
        long[] unitValues = { 31_536_000L, 2_592_000L, 604_800L, 86_400L, 3_600L, 60L, 1L };
        String[] unitLabels = { "year", "month", "week", "day", "hour", "minute", "second" };
        for (int i = 0; i < unitValues.length; i++) {
            long value = unitValues[i];
            if (remaining < value) {
                continue;
            }
            long count = remaining / value;
            remaining %= value;
            if (count > 0L) {
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(count).append(' ').append(count == 1L ? unitLabels[i] : unitLabels[i] + "s");
                unitsAdded++;
            }
            if (unitsAdded >= 2) {
                break;
            }
        }
        return out.toString();
    }

    /**
     * Writes one decimal place with a dot, whatever the locale, and drops a trailing ".0": 1500 ms
     * gives "1.5 seconds", 1000 ms gives "1 second" and 2000 ms gives "2 seconds".
     */
    private static String formatElapsedSeconds(long millis) {
        if (millis <= 0L) {
            return "0 seconds";
        }
        double seconds = millis / 1000.0;
        String formatted = String.format(Locale.ROOT, "%.1f", seconds);
        if (formatted.endsWith(".0")) {
            formatted = formatted.substring(0, formatted.length() - 2);
        }
        return formatted + " " + (formatted.equals("1") ? "second" : "seconds");
    }

    /**
     * Reports only the largest radius value, with comma grouping and a singular form for 1. A
     * negative value becomes "0 blocks".
     */
    private static String formatRadiusLabel(Radius radius) {
        if (radius == null) {
            return "global";
        }
        int max = Math.max(0, radius.maxRadius);
        if (max > 0) {
            return String.format("%,d", max) + " " + (max == 1 ? "block" : "blocks");
        }
        return "0 blocks";
    }

    /**
     * Rebuilds a short action description from the filters, only when an action token was present.
     * Block break and place together give "block", break alone "-block" and place alone "+block".
     * The container actions give "container", "+container" or "-container" in the same way.
     */
    private static String formatActionLabel(Parsed parsed) {
        if (parsed == null) {
            return null;
        }
        if (!parsed.actionTokenPresent) {
            return null;
        }
        List<String> labels = new ArrayList<>();
        boolean hasBlockFilter = parsed.actionFilterLower != null;
        if (hasBlockFilter) {
            boolean hasBreak = parsed.actionFilterLower.contains("block_break");
            boolean hasPlace = parsed.actionFilterLower.contains("block_place");
            boolean hasInteract = parsed.actionFilterLower.contains("block_interaction");
            if (hasBreak && hasPlace) {
                labels.add("block");
            } else if (hasBreak) {
                labels.add("-block");
            } else if (hasPlace) {
                labels.add("+block");
            }
            if (hasInteract) {
                labels.add("interaction");
            }
        } else if (parsed.containerActionFilterLower == null) {
            labels.add("block");
        }
        if (parsed.containerActionFilterLower != null) {
            boolean add = parsed.containerActionFilterLower.contains("add");
            boolean remove = parsed.containerActionFilterLower.contains("remove");
            if (add && remove) {
                labels.add("container");
            } else if (add) {
                labels.add("+container");
            } else if (remove) {
                labels.add("-container");
            }
        }
        if (labels.isEmpty()) {
            return null;
        }
        return String.join(", ", labels);
    }

    /**
     * Sorts case-insensitively so summary lists come out in a stable order whatever the set's
     * iteration order.
     */
    private static String joinSorted(Set<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        List<String> sorted = new ArrayList<>(values);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return String.join(", ", sorted);
    }

    /**
     * Counts distinct chunk keys across all positions. All worlds go into one set, and empty or
     * null world maps are skipped.
     */
    private static int countChunkKeys(Map<String, Map<BlockPosKey, ?>> byWorld) {
        if (byWorld == null || byWorld.isEmpty()) {
            return 0;
        }
        Set<Long> chunks = new HashSet<>();
        for (Map<BlockPosKey, ?> worldChanges : byWorld.values()) {
            if (worldChanges == null || worldChanges.isEmpty()) {
                continue;
            }
            for (BlockPosKey pos : worldChanges.keySet()) {
                chunks.add(chunkKeyFromPos(pos));
            }
        }
        return chunks.size();
    }

    /**
     * The arithmetic shift floors toward negative infinity, so each chunk column is 32 blocks wide
     * even for negative coordinates: x = 31 gives 0, x = 32 gives 1, and x = −1 gives −1.
     */
    private static long chunkKeyFromPos(BlockPosKey pos) {
        if (pos == null) {
            return 0L;
        }
        int chunkX = pos.x() >> 5;
        int chunkZ = pos.z() >> 5;
        return ChunkCoordinates.chunkKey(chunkZ, chunkX);
    }

    /**
     * Picks what a position should hold. For a place row, a rollback clears it and a restore puts
     * the logged block back. For a break row it is the reverse. Clearing is signalled by an empty
     * key, which applyWorldBatched treats as a break. Other actions return null.
     */
    private static String resolveTargetBlockKey(String action, DataFields fields, RollbackMode mode) {
        String normalized = action.toLowerCase(Locale.ROOT);

        if ("block_place".equals(normalized)) {
            return mode == RollbackMode.ROLLBACK ? "" : buildBlockKeyWithTier(fields);
        }

        if ("block_break".equals(normalized)) {
            return mode == RollbackMode.ROLLBACK ? buildBlockKeyWithTier(fields) : "";
        }

        return null;
    }

    /**
     * Turns a place or break row whose type names a known fluid into a FluidChange. When the fluid
     * must be removed, this is fluid id 0 at level 0. When it must be placed, the logged level and
     * a resolved id are used, and a non-positive id returns null, which lets the caller fall back
     * to treating the row as a block.
     */
    private static FluidChange resolveTargetFluidChange(String action, DataFields fields, RollbackMode mode) {
        if (action == null || fields == null) {
            return null;
        }
        String type = normalizeFluidType(fields.type);
        if (type == null) {
            return null;
        }
        String normalized = action.toLowerCase(Locale.ROOT);
        boolean isPlace = "block_place".equals(normalized);
        boolean isBreak = "block_break".equals(normalized);
        if (!isPlace && !isBreak) {
            return null;
        }
        // Fluid is placed when a rollback undoes a break or a restore replays a place. Every other
        // combination removes fluid.
        boolean placeFluid = (isBreak && mode == RollbackMode.ROLLBACK)
                || (isPlace && mode == RollbackMode.RESTORE);
        if (!placeFluid) {
            return new FluidChange(type, 0, (byte) 0);
        }
        int level = parseFluidLevel(fields.fluidLevel);
        int fluidId = resolveFluidId(type, level);
        if (fluidId <= 0) {
            return null;
        }
        return new FluidChange(type, fluidId, (byte) level);
    }

    /**
     * Maps a logged fluid type to a key in the fluid asset map. A leading "*" and a
     * case-insensitive "fluid_" prefix are stripped, water and lava get their capitalised names,
     * and the bare key is tried before the "_Source" form. For example, "fluid_water" becomes
     * "Water", or "Water_Source" if only that key exists. Null means no matching asset.
     */
    private static String normalizeFluidType(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.startsWith("*")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.regionMatches(true, 0, "fluid_", 0, 6)) {
            trimmed = trimmed.substring(6);
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.equals("water")) {
            trimmed = "Water";
        }
        if (lower.equals("lava")) {
            trimmed = "Lava";
        }
        if (fluidKeyExists(trimmed)) {
            return trimmed;
        }
        String sourceKey = trimmed.endsWith("_Source") ? trimmed : trimmed + "_Source";
        if (fluidKeyExists(sourceKey)) {
            return sourceKey;
        }
        return null;
    }

    /**
     * Looks up the numeric asset id, preferring the form that matches the key: the source asset
     * for a "_Source" key, the flowing one otherwise. If that lookup gives no positive index, the
     * other form is tried.
     */
    private static int resolveFluidId(String type, int level) {
        if (type == null) {
            return 0;
        }
        String key = normalizeFluidType(type);
        if (key == null || key.isBlank()) {
            return 0;
        }
        boolean isSource = key.endsWith("_Source");
        String preferredKey = isSource ? resolveSourceKey(key) : resolveFlowKey(key);
        int resolved = resolveFluidIdByKey(preferredKey);
        if (resolved > 0) {
            return resolved;
        }
        String fallbackKey = isSource ? resolveFlowKey(key) : resolveSourceKey(key);
        return resolveFluidIdByKey(fallbackKey);
    }

    /**
     * Source fluids are recognised only by the "_Source" suffix on their type name.
     */
    private static boolean isFluidSourceType(String type) {
        return type != null && type.endsWith("_Source");
    }

    /**
     * Treats any index that is not positive as "not found" and returns 0, so callers can test with
     * > 0.
     */
    private static int resolveFluidIdByKey(String key) {
        if (key == null || key.isBlank()) {
            return 0;
        }
        int resolved = Fluid.getAssetMap().getIndex(key);
        return resolved > 0 ? resolved : 0;
    }

    /**
     * Adds the "_Source" suffix only when that key exists; otherwise the key is returned
     * unchanged.
     */
    private static String resolveSourceKey(String key) {
        if (key == null || key.isBlank()) {
            return key;
        }
        if (key.endsWith("_Source")) {
            return key;
        }
        String candidate = key + "_Source";
        return fluidKeyExists(candidate) ? candidate : key;
    }

    /**
     * Strips the "_Source" suffix without checking that the shorter key exists.
     * resolveFluidIdByKey reports 0 if it does not.
     */
    private static String resolveFlowKey(String key) {
        if (key == null || key.isBlank()) {
            return key;
        }
        if (key.endsWith("_Source")) {
            return key.substring(0, key.length() - "_Source".length());
        }
        return key;
    }

    private static boolean fluidKeyExists(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        return Fluid.getAssetMap().getIndex(key) > 0;
    }

    /**
     * Reads only the leading digits of the logged level. A blank value, no digits or zero gives 1,
     * and values are capped at 15 so they fit the 4-bit mask applied later. For example, "7abc"
     * gives 7, "20" gives 15 and "x" gives 1.
     */
    private static int parseFluidLevel(String raw) {
        if (raw == null || raw.isBlank()) {
            return 1;
        }
        String trimmed = raw.trim();
        int value = 0;
        int digits = 0;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (!Character.isDigit(c)) {
                break;
            }
            value = value * 10 + (c - '0');
            digits++;
        }
        if (digits == 0 || value <= 0) {
            return 1;
        }
        return Math.min(15, value);
    }

    /**
     * Raises non-positive levels to 1 and caps them at the maximum, using the default when the
     * maximum is not positive. For example, level 12 with maximum 8 gives 8.
     */
    private static int clampFluidLevel(int level, int maxLevel) {
        int clamped = level <= 0 ? 1 : level;
        int max = maxLevel <= 0 ? DEFAULT_MAX_FLUID_LEVEL : maxLevel;
        return Math.min(clamped, max);
    }

    private static Fluid resolveFluidAsset(int fluidId) {
        if (fluidId <= 0) {
            return null;
        }
        return Fluid.getAssetMap().getAsset(fluidId);
    }

    /**
     * Uses the given asset when one is passed, so the caller's lookup is not repeated.
     */
    private static int resolveFluidMaxLevel(int fluidId, Fluid fluid) {
        if (fluidId <= 0) {
            return DEFAULT_MAX_FLUID_LEVEL;
        }
        Fluid asset = fluid != null ? fluid : resolveFluidAsset(fluidId);
        if (asset == null || asset.isUnknown()) {
            return DEFAULT_MAX_FLUID_LEVEL;
        }
        int max = asset.getMaxFluidLevel();
        return max > 1 ? max : DEFAULT_MAX_FLUID_LEVEL;
    }

    private static int resolveFluidMaxLevel(int fluidId) {
        return resolveFluidMaxLevel(fluidId, null);
    }

    /**
     * Fits a logged level into the real range of the target fluid, so a level recorded higher than
     * the asset allows is clamped down.
     */
    private static int mapLoggedFluidLevel(int requestedLevel, int fluidId, Fluid fluid) {
        int maxLevel = resolveFluidMaxLevel(fluidId, fluid);
        return clampFluidLevel(requestedLevel, maxLevel);
    }

    /**
     * Accepts either a plain number or a longer text containing "index=N". For example, "index=3"
     * gives 3: the first parse fails because the text starts with a letter. Zero and negative
     * results become null, which means no rotation is passed on.
     */
    private static Integer parseRotationIndex(String rotationValue) {
        if (rotationValue == null || rotationValue.isBlank()) {
            return null;
        }
        String trimmed = rotationValue.trim();
        Integer parsed = tryParseRotationIndex(trimmed);
        if (parsed == null) {
            int indexPos = trimmed.indexOf("index=");
            if (indexPos >= 0) {
                parsed = tryParseRotationIndex(trimmed.substring(indexPos + 6));
            }
        }
        if (parsed == null || parsed == 0 || parsed < 0) {
            return null;
        }
        return parsed;
    }

    /**
     * Skips leading whitespace, allows one minus sign and reads digits up to the first non-digit.
     * "-2x" gives −2, and a string with no digits gives null.
     */
    private static Integer tryParseRotationIndex(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        int start = 0;
        int end = value.length();
        while (start < end && Character.isWhitespace(value.charAt(start))) {
            start++;
        }
        if (start >= end) {
            return null;
        }
        int sign = 1;
        if (value.charAt(start) == '-') {
            sign = -1;
            start++;
        }
        int index = 0;
        int digits = 0;
        for (int i = start; i < end; i++) {
            char c = value.charAt(i);
            if (!Character.isDigit(c)) {
                break;
            }
            index = index * 10 + (c - '0');
            digits++;
        }
        if (digits == 0) {
            return null;
        }
        return index * sign;
    }

    /**
     * Builds the key placed by the apply step. With no usable tier it is just the resolved base
     * type. Otherwise it is written as "*" + base + "_State_Definitions_" + tier; for example,
     * base "Base" with tier "T2" gives "*Base_State_Definitions_T2". An unresolvable type gives an
     * empty key.
     */
    private static String buildBlockKeyWithTier(DataFields fields) {
        String baseType = Objects.requireNonNullElse(BlockTypeKeyResolver.fromRawType(fields.type), "");
        if (baseType.isEmpty()) {
            return "";
        }
        String tier = fields.tier;
        if (tier == null || tier.isBlank() || tier.equalsIgnoreCase("default") || tier.equalsIgnoreCase("null")) {
            return baseType;
        }
        String tierNormalized = tier.trim();
        if (tierNormalized.isEmpty()) {
            return baseType;
        }
        return "*" + baseType + "_State_Definitions_" + tierNormalized;
    }

    /**
     * Recovers the tier from a block key. It first looks for the state-definitions marker, matched
     * case-insensitively, and returns everything after it. Otherwise it takes the text after
     * "_tier" up to the next underscore, space or NUL. For example, "Crop_Tier2_Grown" gives "2",
     * and a key with neither marker gives null.
     */
    private static String extractTierFromBlockKey(String blockKey) {
        if (blockKey == null || blockKey.isBlank()) {
            return null;
        }
        String lower = blockKey.toLowerCase(Locale.ROOT);
        int stateIndex = lower.indexOf("_state_definitions_");
        if (stateIndex >= 0) {
            int stateStart = stateIndex + "_state_definitions_".length();
            return stateStart < blockKey.length() ? blockKey.substring(stateStart) : null;
        }
        int tierIndex = lower.indexOf("_tier");
        if (tierIndex < 0) {
            return null;
        }
        // The tier runs from after "_tier" up to the next separator.
        int start = tierIndex + 5;
        int end = blockKey.length();
        for (int i = start; i < blockKey.length(); i++) {
            char c = blockKey.charAt(i);
            if (c == '_' || c == ' ' || c == '\0') {
                end = i;
                break;
            }
        }
        if (start < end) {
            String tier = blockKey.substring(start, end);
            return tier.isEmpty() ? null : tier;
        }
        return null;
    }

    private static int parseTierLevel(String tierStateName) {
        if (tierStateName == null || tierStateName.isBlank()) {
            return 0;
        }
        String lower = tierStateName.toLowerCase(Locale.ROOT);
        if (lower.startsWith("tier")) {
            try {
                return Integer.parseInt(lower.substring(4));
            } catch (NumberFormatException ignored) {
            }
        }
        try {
            return Integer.parseInt(tierStateName);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Starts one batched apply per world with changes, all running in parallel, and waits for
     * every one. It then sums the modified counts and collects the names of worlds that were not
     * loaded. If any world fails, allOf fails and so does the whole result.
     */
    private static CompletableFuture<ApplyResult> applyChangesBatched(PlatformSender sender,
            Map<String, Map<BlockPosKey, BlockPlacement>> byWorld,
            boolean verbose,
            RollbackDiagnostics diagnostics) {
        Universe universe = Universe.get();
        if (universe == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Universe is not available."));
        }

        List<CompletableFuture<WorldResult>> futures = new ArrayList<>();

        for (Map.Entry<String, Map<BlockPosKey, BlockPlacement>> entry : byWorld.entrySet()) {
            String worldName = entry.getKey();
            Map<BlockPosKey, BlockPlacement> changes = entry.getValue();
            if (changes.isEmpty()) {
                continue;
            }

            World world = universe.getWorld(worldName);
            // A world that is not loaded is recorded as skipped and its changes are dropped. It
            // does not fail the operation.
            if (world == null) {
                WorldResult missing = WorldResult.missingWorld(worldName);
                futures.add(CompletableFuture.completedFuture(missing));
                continue;
            }

            CompletableFuture<WorldResult> worldFuture = applyWorldBatched(
                    sender,
                    worldName,
                    world,
                    changes,
                    verbose,
                    diagnostics);
            futures.add(worldFuture);
        }

        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> {
                    int modified = 0;
                    Set<String> missingWorlds = new HashSet<>();
                    for (CompletableFuture<WorldResult> f : futures) {
                        WorldResult r = f.join();
                        if (r.missingWorld) {
                            missingWorlds.add(r.worldName);
                        }
                        modified += r.modified;
                    }
                    return new ApplyResult(modified, missingWorlds);
                });
    }

    /**
     * Container counterpart of applyChangesBatched. It adds up item quantities rather than block
     * counts.
     */
    private static CompletableFuture<ContainerApplyResult> applyContainerChangesBatched(PlatformSender sender,
            Map<String, Map<BlockPosKey, Map<ContainerItemKey, Integer>>> byWorld,
            boolean verbose,
            RollbackDiagnostics diagnostics) {
        Universe universe = Universe.get();
        if (universe == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Universe is not available."));
        }

        List<CompletableFuture<ContainerWorldResult>> futures = new ArrayList<>();

        for (Map.Entry<String, Map<BlockPosKey, Map<ContainerItemKey, Integer>>> entry : byWorld.entrySet()) {
            String worldName = entry.getKey();
            Map<BlockPosKey, Map<ContainerItemKey, Integer>> changes = entry.getValue();
            if (changes.isEmpty()) {
                continue;
            }

            World world = universe.getWorld(worldName);
            if (world == null) {
                ContainerWorldResult missing = ContainerWorldResult.missingWorld(worldName);
                futures.add(CompletableFuture.completedFuture(missing));
                continue;
            }

            CompletableFuture<ContainerWorldResult> worldFuture = applyWorldContainersBatched(
                    sender,
                    worldName,
                    world,
                    changes,
                    verbose,
                    diagnostics);
            futures.add(worldFuture);
        }

        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> {
                    int modified = 0;
                    Set<String> missingWorlds = new HashSet<>();
                    for (CompletableFuture<ContainerWorldResult> f : futures) {
                        ContainerWorldResult r = f.join();
                        if (r.missingWorld) {
                            missingWorlds.add(r.worldName);
                        }
                        modified += r.modifiedItems;
                    }
                    return new ContainerApplyResult(modified, missingWorlds);
                });
    }

    /**
     * Applies one world's container deltas in batches of up to 200 positions. The scheduler thread
     * waits out the delay, then passes work to the world's thread through world.execute. There
     * RollbackSectionLoader loads the sections for the batch's positions and runs the batch. The
     * shared index moves forward only after a batch finishes, so the next batch starts where the
     * last one ended.
     */
    private static CompletableFuture<ContainerWorldResult> applyWorldContainersBatched(PlatformSender sender,
            String worldName,
            World world,
            Map<BlockPosKey, Map<ContainerItemKey, Integer>> changes,
            boolean verbose,
            RollbackDiagnostics diagnostics) {
        List<Map.Entry<BlockPosKey, Map<ContainerItemKey, Integer>>> entries = new ArrayList<>(changes.entrySet());
        CompletableFuture<ContainerWorldResult> result = new CompletableFuture<>();
        long startedAt = System.currentTimeMillis();
        AtomicLong lastProgressAt = new AtomicLong(startedAt);
        AtomicInteger index = new AtomicInteger(0);
        AtomicInteger modifiedItems = new AtomicInteger(0);

        // Local class so that the rescheduling step can refer back to itself. All of its state
        // lives in the effectively final locals captured above.
        class Step {
            void scheduleNext(long delayMillis) {
                // The scheduler thread only does the timing. The lambda just calls world.execute,
                // so container mutations never run on the scheduler thread.
                ScheduledFuture<Void> future = SCHEDULER.schedule(() -> {
                    try {
                        world.execute(() -> {
                            int start = index.get();
                            int end = Math.min(entries.size(), start + APPLY_CONTAINERS_PER_TICK);
                            // This batch range is computed before sections load, and computed
                            // again inside runBatchOnWorldThread. Both give the same range because
                            // only the finished batch moves the index forward.
                            List<BlockPosKey> positions = entries.subList(start, end).stream()
                                    .map(Map.Entry::getKey)
                                    .toList();
                            RollbackSectionLoader.run(world, positions, this::runBatchOnWorldThread)
                                    .whenComplete((ignored, error) -> {
                                        if (error != null) {
                                            diagnostics.report("Unable to load or apply rollback batch", worldName,
                                                    null, error);
                                            result.completeExceptionally(error);
                                        }
                                    });
                        });
                    } catch (Exception failure) {
                        diagnostics.report("Unable to schedule world task", worldName, null, failure);
                        result.completeExceptionally(failure);
                    }
                    return null;
                }, delayMillis, TimeUnit.MILLISECONDS);
                try {
                    // The scheduled future is registered with the plugin's task registry. A
                    // registration failure is ignored and does not cancel the scheduled batch.
                    CoreProtectHytale.getInstance().getTaskRegistry().registerTask(future);
                } catch (Exception ignored) {
                }
            }

            void runBatchOnWorldThread() {
                // Sets the sender's identity for this thread while the batch runs, so
                // suppressContainerLogging can read it. It is cleared in finally because world
                // threads are shared with other work.
                currentRollbackActorIdentity.set(sender.identity());
                int start = index.get();
                int endExclusive = Math.min(entries.size(), start + APPLY_CONTAINERS_PER_TICK);
                try {
                    for (int i = start; i < endExclusive; i++) {
                        Map.Entry<BlockPosKey, Map<ContainerItemKey, Integer>> e = entries.get(i);
                        BlockPosKey pos = e.getKey();
                        Map<ContainerItemKey, Integer> deltas = e.getValue();

                        try {
                            int applied = applyContainerDeltas(world, pos, deltas);
                            if (applied > 0) {
                                modifiedItems.addAndGet(applied);
                            }
                        } catch (Exception failure) {
                            // The first failing position fails the world's result. The return
                            // skips rescheduling, so later batches for this world never run.
                            diagnostics.report("Container mutation failed", worldName, pos, failure);
                            result.completeExceptionally(failure);
                            return;
                        }
                    }
                } finally {
                    currentRollbackActorIdentity.remove();
                }

                index.set(endExclusive);

                long now = System.currentTimeMillis();
                // Progress is time-based. A message is sent at most every two seconds, only in
                // verbose mode, and never after the last batch, where the summary takes over.
                if (now - lastProgressAt.get() >= PROGRESS_UPDATE_INTERVAL_MILLIS && endExclusive < entries.size()) {
                    lastProgressAt.set(now);
                    if (verbose) {
                        sender.sendMessage(Messages.rollbackContainersProgress(endExclusive, entries.size()));
                    }
                }

                if (endExclusive >= entries.size()) {
                    result.complete(ContainerWorldResult.applied(worldName, modifiedItems.get()));
                    return;
                }

                scheduleNext(APPLY_TICK_DELAY_MILLIS);
            }
        }

        new Step().scheduleNext(0L);
        return result;
    }

    /**
     * Applies one fluid change asynchronously after its section has loaded. pendingFluid is raised
     * before the work is queued and lowered once it completes, so the world's result cannot
     * complete while fluid work is still running.
     */
    private static void queueFluidChange(World world,
            String worldName,
            BlockPosKey pos,
            FluidChange change,
            String actor,
            AtomicInteger modified,
            AtomicInteger pendingFluid,
            AtomicBoolean blocksDone,
            CompletableFuture<WorldResult> result,
            RollbackDiagnostics diagnostics) {
        if (world == null || pos == null || change == null) {
            return;
        }
        pendingFluid.incrementAndGet();
        RollbackSectionLoader.run(world, List.of(pos), () -> {
            Ref<ChunkStore> sectionRef = world.getChunkStore()
                    .getChunkSectionReferenceAtBlock(pos.x(), pos.y(), pos.z());
            if (applyFluidChange(world, sectionRef, pos, change, actor)) {
                modified.incrementAndGet();
            }
        }).whenComplete((ignored, error) -> {
            // A fluid failure fails the result, but finishFluidChange still runs, so the pending
            // count stays accurate.
            if (error != null) {
                diagnostics.report("Fluid mutation failed", worldName, pos, error);
                result.completeExceptionally(error);
            }
            finishFluidChange(worldName, modified, pendingFluid, blocksDone, result);
        });
    }

    /**
     * Writes the fluid id and level into the section's fluid component and then updates the
     * surrounding state. The position is marked for saving, a placed source or a removal is set
     * ticking, the six neighbours of a removal are woken, and a changed source is reported to the
     * fluid listener. Returns whether setFluid changed the cell.
     */
    private static boolean applyFluidChange(World world,
            Ref<ChunkStore> sectionRef,
            BlockPosKey pos,
            FluidChange change,
            String actor) {
        Store<ChunkStore> store = sectionRef.getStore();
        if (store == null) {
            return false;
        }
        FluidSection fluidSection = store.getComponent(sectionRef, FluidSection.getComponentType());
        if (fluidSection == null) {
            return false;
        }
        // Masking with 31 gives the coordinate inside the 32-block section for negative
        // coordinates as well; for example, −1 & 31 = 31.
        int localX = pos.x() & 31;
        int localY = pos.y() & 31;
        int localZ = pos.z() & 31;
        // The logged level is limited to 4 bits before clamping, matching the 0–15 range produced
        // by parseFluidLevel.
        int requestedLevel = change.level() & 0xF;
        Fluid asset = resolveFluidAsset(change.fluidId());
        int appliedLevel = change.fluidId() == 0
                ? 0
                : mapLoggedFluidLevel(requestedLevel, change.fluidId(), asset);
        boolean changed = fluidSection.setFluid(localX, localY, localZ, change.fluidId(), (byte) appliedLevel);
        // A change counts as a removal when the id is 0 or the level comes out as 0.
        boolean isRemoval = change.fluidId() == 0 || appliedLevel == 0;
        boolean isSource = !isRemoval && isFluidSourceType(change.fluidType());
        BlockComponentAccess.markNeedsSaving(world, pos.x(), pos.y(), pos.z());
        if (isSource || isRemoval) {
            BlockComponentAccess.setTicking(world, pos.x(), pos.y(), pos.z());
        }
        if (isRemoval) {
            markFluidTickingAround(world, pos);
        }
        if (changed && isSource) {
            seedRollbackFluidSource(actor, pos, change);
        }
        return changed;
    }

    /**
     * Sets the six face neighbours ticking, so surrounding fluid can react to a cell that has just
     * been emptied.
     */
    private static void markFluidTickingAround(World world, BlockPosKey pos) {
        int[][] offsets = new int[][] {
                { 1, 0, 0 },
                { -1, 0, 0 },
                { 0, 1, 0 },
                { 0, -1, 0 },
                { 0, 0, 1 },
                { 0, 0, -1 }
        };
        for (int[] offset : offsets) {
            int x = pos.x() + offset[0];
            int y = pos.y() + offset[1];
            int z = pos.z() + offset[2];
            BlockComponentAccess.setTicking(world, x, y, z);
        }
    }

    /**
     * Reports a restored source fluid to the fluid packet listener under the actor's name. Only
     * "_Source" types are reported, and nothing happens if the plugin, its listener or the actor
     * is missing.
     */
    private static void seedRollbackFluidSource(String actor, BlockPosKey pos, FluidChange change) {
        if (actor == null || actor.isBlank() || pos == null || change == null) {
            return;
        }
        if (!isFluidSourceType(change.fluidType())) {
            return;
        }
        CoreProtectHytale plugin = CoreProtectHytale.getInstance();
        if (plugin == null) {
            return;
        }
        FluidPacketListener listener = plugin.runtime().fluidPacketListener();
        if (listener == null) {
            return;
        }
        listener.seedRollbackSource(actor, pos.x(), pos.y(), pos.z(), change.fluidType());
    }

    /**
     * The last pending fluid change to finish attempts to complete the world's result.
     */
    private static void finishFluidChange(String worldName,
            AtomicInteger modified,
            AtomicInteger pendingFluid,
            AtomicBoolean blocksDone,
            CompletableFuture<WorldResult> result) {
        if (pendingFluid.decrementAndGet() == 0) {
            tryCompleteWorldResult(worldName, modified, pendingFluid, blocksDone, result);
        }
    }

    /**
     * Completes the result only when every block batch has finished, no fluid work is pending and
     * the result has not already been completed, for example by a failure. Both the final block
     * batch and the last fluid change call this, so whichever finishes last completes the world.
     */
    private static void tryCompleteWorldResult(String worldName,
            AtomicInteger modified,
            AtomicInteger pendingFluid,
            AtomicBoolean blocksDone,
            CompletableFuture<WorldResult> result) {
        if (!blocksDone.get() || pendingFluid.get() != 0 || result.isDone()) {
            return;
        }
        result.complete(WorldResult.applied(worldName, modified.get()));
    }

    /**
     * Applies one container's net deltas and returns the number of items actually moved. All
     * removals are done before any additions, so slots freed by removals can take the added items.
     * If the block has no live container, 0 is returned without error.
     */
    private static int applyContainerDeltas(World world,
            BlockPosKey pos,
            Map<ContainerItemKey, Integer> deltas) {
        if (world == null || pos == null || deltas == null || deltas.isEmpty()) {
            return 0;
        }

        // Called before the container is changed, so the listener receives the actor, world and
        // position for these changes first.
        suppressContainerLogging(world, pos);

        ItemContainer container = BlockComponentAccess.getLiveItemContainer(
                world,
                pos.x(),
                pos.y(),
                pos.z());
        if (container == null) {
            return 0;
        }

        int modified = 0;
        for (Map.Entry<ContainerItemKey, Integer> entry : deltas.entrySet()) {
            int delta = entry.getValue();
            if (delta >= 0) {
                continue;
            }
            ContainerItemKey key = entry.getKey();
            modified += removeFromContainer(container, key.itemType(), key.itemData(), -delta);
        }
        for (Map.Entry<ContainerItemKey, Integer> entry : deltas.entrySet()) {
            int delta = entry.getValue();
            if (delta <= 0) {
                continue;
            }
            ContainerItemKey key = entry.getKey();
            modified += addToContainer(container, key.itemType(), key.itemData(), delta);
        }
        return modified;
    }

    private static void suppressContainerLogging(World world, BlockPosKey pos) {
        if (world == null || pos == null) {
            return;
        }
        CoreProtectHytale plugin = CoreProtectHytale.getInstance();
        if (plugin == null) {
            return;
        }
        ContainerWindowTransactionListener listener = plugin.runtime()
                .containerWindowTransactionListener();
        if (listener == null) {
            return;
        }
        // Reads the identity set by the container batch loop. Outside that loop the value is null,
        // and no suppression is requested.
        String actorIdentity = currentRollbackActorIdentity.get();
        if (actorIdentity == null || actorIdentity.isBlank()) {
            return;
        }
        listener.suppressLogging(actorIdentity, world.getName(), pos.x(), pos.y(), pos.z());
    }

    /**
     * Builds a stack of the requested type, amount and data, and adds it. An empty or invalid
     * stack adds nothing. The return value is the quantity actually added, which is less than
     * requested when the container fills up.
     */
    private static int addToContainer(ItemContainer container,
            String itemType,
            String itemData,
            int amount) {
        String type = normalizeItemType(itemType);
        if (container == null || type == null || amount <= 0) {
            return 0;
        }
        ItemStack stack = HytaleItemData.createItemStack(type, amount, itemData);
        if (ItemStack.isEmpty(stack) || !stack.isValid()) {
            return 0;
        }
        ItemStackTransaction transaction = container.addItemStack(stack);
        return appliedAmount(amount, transaction);
    }

    /**
     * Removes a matching stack and returns the quantity actually removed. This is less than
     * requested when the container holds fewer matching items.
     */
    private static int removeFromContainer(ItemContainer container,
            String itemType,
            String itemData,
            int amount) {
        String type = normalizeItemType(itemType);
        if (container == null || type == null || amount <= 0) {
            return 0;
        }
        ItemStack stack = HytaleItemData.createItemStack(type, amount, itemData);
        if (ItemStack.isEmpty(stack) || !stack.isValid()) {
            return 0;
        }
        ItemStackTransaction transaction = container.removeItemStack(stack);
        return appliedAmount(amount, transaction);
    }

    /**
     * Derives the moved quantity from the transaction's remainder. For example, 10 requested with
     * a remainder of 3 gives 7, and no remainder gives the full 10. The result is never negative.
     */
    private static int appliedAmount(int requested, ItemStackTransaction transaction) {
        if (transaction == null || requested <= 0) {
            return 0;
        }
        ItemStack remainder = transaction.getRemainder();
        int remaining = remainder == null ? 0 : Math.max(0, remainder.getQuantity());
        int applied = requested - remaining;
        return Math.max(0, applied);
    }

    /**
     * Applies one world's block and fluid placements in batches of up to 500 positions, paced by
     * the shared scheduler and run on the world thread after the sections load. Blocks are set in
     * the batch itself, while fluids are queued as separate async tasks. The result completes when
     * the last batch is done and no fluid tasks remain. In verbose mode, progress is counted in
     * distinct chunks.
     */
    private static CompletableFuture<WorldResult> applyWorldBatched(PlatformSender sender,
            String worldName,
            World world,
            Map<BlockPosKey, BlockPlacement> changes,
            boolean verbose,
            RollbackDiagnostics diagnostics) {
        List<Map.Entry<BlockPosKey, BlockPlacement>> entries = new ArrayList<>(changes.entrySet());
        CompletableFuture<WorldResult> result = new CompletableFuture<>();

        AtomicInteger index = new AtomicInteger(0);
        AtomicInteger modified = new AtomicInteger(0);
        AtomicInteger pendingFluid = new AtomicInteger(0);
        AtomicBoolean blocksDone = new AtomicBoolean(false);

        String actor = sender.name();
        Set<Long> processedChunks = verbose ? new HashSet<>() : null;
        // The total chunk count is computed once, up front, from this world's positions only.
        int totalChunks = verbose ? countChunkKeys(Map.of(worldName, changes)) : 0;
        AtomicInteger lastChunkProgress = verbose ? new AtomicInteger(0) : null;

        class Step {
            void scheduleNext(long delayMillis) {
                ScheduledFuture<Void> future = SCHEDULER.schedule(() -> {
                    try {
                        world.execute(() -> {
                            int start = index.get();
                            int end = Math.min(entries.size(), start + APPLY_BLOCKS_PER_TICK);
                            List<BlockPosKey> positions = entries.subList(start, end).stream()
                                    .map(Map.Entry::getKey)
                                    .toList();
                            RollbackSectionLoader.run(world, positions, this::runBatchOnWorldThread)
                                    .whenComplete((ignored, error) -> {
                                        if (error != null) {
                                            diagnostics.report("Unable to load or apply rollback batch", worldName,
                                                    null, error);
                                            result.completeExceptionally(error);
                                        }
                                    });
                        });
                    } catch (Exception failure) {
                        diagnostics.report("Unable to schedule world task", worldName, null, failure);
                        result.completeExceptionally(failure);
                    }
                    return null;
                }, delayMillis, TimeUnit.MILLISECONDS);
                try {
                    CoreProtectHytale.getInstance().getTaskRegistry().registerTask(future);
                } catch (Exception ignored) {
                }
            }

            void runBatchOnWorldThread() {
                int start = index.get();
                int endExclusive = Math.min(entries.size(), start + APPLY_BLOCKS_PER_TICK);
                for (int i = start; i < endExclusive; i++) {
                    Map.Entry<BlockPosKey, BlockPlacement> e = entries.get(i);
                    BlockPosKey pos = e.getKey();
                    BlockPlacement placement = e.getValue();
                    // A position counts as processed for progress before its placement is checked,
                    // so skipped or null entries still advance the chunk count.
                    if (verbose && totalChunks > 0 && processedChunks != null && pos != null) {
                        processedChunks.add(chunkKeyFromPos(pos));
                    }
                    if (placement == null) {
                        continue;
                    }
                    String blockKey = placement.blockKey();
                    Integer rotationIndex = placement.rotationIndex();
                    FluidChange fluidChange = placement.fluidChange();
                    // A null block key means this position holds only a fluid change.
                    if (blockKey != null) {
                        try {
                            // A blank key clears the block. It is skipped when the block there is
                            // already empty, so an unchanged position is not counted as modified.
                            if (blockKey.isBlank()) {
                                if (shouldBreakBlock(world, pos)) {
                                    boolean changed = BlockComponentAccess.setBlock(
                                            world,
                                            pos.x(),
                                            pos.y(),
                                            pos.z(),
                                            "",
                                            null,
                                            null);
                                    if (changed) {
                                        modified.incrementAndGet();
                                    }
                                }
                            } else {
                                // A state-definitions key is split back into its base key and
                                // tier. For example, "*Base_State_Definitions_T2" is set as block
                                // "Base" with tier "T2". Any other key is passed through
                                // unchanged.
                                String tierStateName = extractTierFromBlockKey(blockKey);
                                String baseBlockKey = blockKey;

                                // Strip the "*" prefix and the state-definitions suffix to get the base key.
                                if (tierStateName != null && !tierStateName.isBlank() && blockKey.startsWith("*")
                                        && blockKey.contains("_State_Definitions_")) {
                                    int stateDefIndex = blockKey.indexOf("_State_Definitions_");
                                    if (stateDefIndex > 0) {
                                        baseBlockKey = blockKey.substring(1, stateDefIndex);
                                    }
                                }

                                // The block is skipped when it already matches in base type,
                                // requested rotation and non-default tier, so identical blocks are
                                // neither rewritten nor counted.
                                if (shouldPlaceBlock(world, pos, baseBlockKey, tierStateName, rotationIndex)) {
                                    boolean changed = BlockComponentAccess.setBlock(
                                            world,
                                            pos.x(),
                                            pos.y(),
                                            pos.z(),
                                            baseBlockKey,
                                            rotationIndex,
                                            tierStateName);
                                    if (changed) {
                                        modified.incrementAndGet();
                                    }
                                }
                            }
                        } catch (Exception failure) {
                            diagnostics.report("Block mutation failed", worldName, pos, failure);
                            result.completeExceptionally(failure);
                            return;
                        }
                    }
                    // The fluid step comes after the block step at the same position, so the fluid
                    // is queued for the cell after it was cleared or set.
                    if (fluidChange != null) {
                        queueFluidChange(
                                world,
                                worldName,
                                pos,
                                fluidChange,
                                actor,
                                modified,
                                pendingFluid,
                                blocksDone,
                                result,
                                diagnostics);
                    }
                }

                // Advancing the index only here keeps a failed batch from being partly skipped by
                // a later one. No later batch runs after a failure.
                index.set(endExclusive);

                // A chunk progress message is sent only when the processed count has grown since
                // the last report.
                if (verbose && totalChunks > 0 && processedChunks != null && lastChunkProgress != null) {
                    int currentChunks = processedChunks.size();
                    int lastReported = lastChunkProgress.get();
                    if (currentChunks > lastReported) {
                        lastChunkProgress.set(currentChunks);
                        sender.sendMessage(Messages.rollbackChunksProgress(currentChunks, totalChunks));
                    }
                }

                // Marks block work as finished, then attempts completion. If fluid tasks are still
                // pending, the last one to finish completes the result instead.
                if (endExclusive >= entries.size()) {
                    blocksDone.set(true);
                    tryCompleteWorldResult(worldName, modified, pendingFluid, blocksDone, result);
                    return;
                }

                scheduleNext(APPLY_TICK_DELAY_MILLIS);
            }
        }

        new Step().scheduleNext(0L);
        return result;
    }

    /**
     * A break is needed only when the block currently there is not one of the types treated as
     * empty.
     */
    private static boolean shouldBreakBlock(World world, BlockPosKey pos) {
        if (world == null || pos == null) {
            return false;
        }
        String current = resolveCurrentBlockBaseKey(world, pos);
        return !isEmptyBlockType(current);
    }

    /**
     * Returns false only when the block already matches: same base type (ignoring case), the same
     * rotation if one was requested, and the same tier if a non-default tier was requested.
     * Missing inputs and an empty block both return true, and the decision is left to setBlock.
     */
    private static boolean shouldPlaceBlock(World world, BlockPosKey pos,
            String baseBlockKey, String tierStateName, Integer rotationIndex) {
        if (world == null || pos == null || baseBlockKey == null || baseBlockKey.isBlank()) {
            return true;
        }
        String current = resolveCurrentBlockBaseKey(world, pos);
        if (isEmptyBlockType(current)) {
            return true;
        }
        if (!baseBlockKey.equalsIgnoreCase(current)) {
            return true;
        }
        if (rotationIndex != null) {
            Integer currentRotation = resolveRotationIndex(world, pos);
            if (currentRotation == null || !rotationIndex.equals(currentRotation)) {
                return true;
            }
        }
        if (tierStateName != null && !tierStateName.isBlank() && !tierStateName.equalsIgnoreCase("default")) {
            String currentTier = resolveTierStateName(world, pos);
            if (currentTier == null || !tierStateName.equalsIgnoreCase(currentTier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A lookup that throws is reported as "unknown", which isEmptyBlockType counts as empty. As a
     * result, breaks are skipped and placements go ahead for that position.
     */
    private static String resolveCurrentBlockBaseKey(World world, BlockPosKey pos) {
        if (world == null || pos == null) {
            return "unknown";
        }
        try {
            Object blockType = BlockComponentAccess.getBlockType(world, pos.x(), pos.y(), pos.z());
            return BlockTypeKeyResolver.fromBlockTypeBase(blockType);
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Null, blank and the names air, cave_air, empty, unknown and null (case-insensitive, after
     * trimming) all count as an empty block.
     */
    private static boolean isEmptyBlockType(String type) {
        if (type == null) {
            return true;
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return true;
        }
        return normalized.equals("air")
                || normalized.equals("cave_air")
                || normalized.equals("empty")
                || normalized.equals("unknown")
                || normalized.equals("null");
    }

    private static Integer resolveRotationIndex(World world, BlockPosKey pos) {
        if (world == null || pos == null) {
            return null;
        }
        return BlockComponentAccess.getRotationIndex(world, pos.x(), pos.y(), pos.z());
    }

    private static String resolveTierStateName(World world, BlockPosKey pos) {
        if (world == null || pos == null) {
            return null;
        }
        return BlockComponentAccess.getInteractionState(world, pos.x(), pos.y(), pos.z());
    }

    /**
     * One daemon thread shared by every rollback, used only to wait out the batch delay and hand
     * work to world threads. The daemon flag keeps it from holding the JVM open.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "coreprotect-rollback");
        t.setDaemon(true);
        return t;
    });

    /**
     * The actor identity for the container batch running on the current thread. It is set and
     * cleared inside runBatchOnWorldThread.
     */
    private static final ThreadLocal<String> currentRollbackActorIdentity = new ThreadLocal<>();

    /**
     * Block change set: world → position → placement, plus the source row ids to mark and the
     * distinct chunk count.
     */
    private record BlockRollbackData(
            Map<String, Map<BlockPosKey, BlockPlacement>> changes,
            List<Long> rowIds,
            int chunkCount) {
    }

    /**
     * Container change set: world → position → item key → signed net amount, plus the source row
     * ids to mark.
     */
    private record ContainerRollbackData(
            Map<String, Map<BlockPosKey, Map<ContainerItemKey, Integer>>> changes,
            List<Long> rowIds) {
    }

    private record CombinedRollbackData(
            BlockRollbackData blocks,
            ContainerRollbackData containers) {
    }

    private record ApplyResult(int modified, Set<String> skippedByMissingWorld) {
    }

    private record ContainerApplyResult(int modifiedItems, Set<String> skippedByMissingWorld) {
    }

    /**
     * Merges block and container results. A null side counts as zero and the skipped world names
     * from both sides are united.
     */
    private record CombinedApplyResult(int modifiedBlocks, int modifiedItems, Set<String> skippedByMissingWorld) {
        static CombinedApplyResult of(ApplyResult blocks, ContainerApplyResult containers) {
            int blockCount = blocks == null ? 0 : blocks.modified;
            int itemCount = containers == null ? 0 : containers.modifiedItems;
            Set<String> missing = new HashSet<>();
            if (blocks != null) {
                missing.addAll(blocks.skippedByMissingWorld);
            }
            if (containers != null) {
                missing.addAll(containers.skippedByMissingWorld);
            }
            return new CombinedApplyResult(blockCount, itemCount, missing);
        }
    }

    private record CombinedApplyContext(int chunkCount, CombinedApplyResult result) {
    }

    private record BlockApplyContext(int chunkCount, ApplyResult result) {
    }

    /**
     * blockKey is null for a fluid-only change and empty for a clear. fluidChange is null when the
     * position has no fluid change.
     */
    private record BlockPlacement(String blockKey, Integer rotationIndex, FluidChange fluidChange) {
    }

    /**
     * fluidId 0 means the fluid is removed. level holds the logged level before it is clamped to
     * the asset's maximum.
     */
    private record FluidChange(String fluidType, int fluidId, byte level) {
    }

    /**
     * missingWorld marks a world that was not loaded, whose changes were skipped and contributed 0
     * to the count.
     */
    private record WorldResult(String worldName, int modified, boolean missingWorld) {
        static WorldResult missingWorld(String worldName) {
            return new WorldResult(worldName, 0, true);
        }

        static WorldResult applied(String worldName, int modified) {
            return new WorldResult(worldName, modified, false);
        }
    }

    private record ContainerWorldResult(String worldName, int modifiedItems, boolean missingWorld) {
        static ContainerWorldResult missingWorld(String worldName) {
            return new ContainerWorldResult(worldName, 0, true);
        }

        static ContainerWorldResult applied(String worldName, int modifiedItems) {
            return new ContainerWorldResult(worldName, modifiedItems, false);
        }
    }

    /**
     * Absolute epoch milliseconds, compared inclusively at both ends in the SQL.
     */
    private record TimeWindow(long fromMillis, long toMillis) {
    }

    /**
     * The last accepted operation for one sender, enough for undo to run it again in the opposite
     * mode.
     */
    private record LastRollback(RollbackMode mode, Parsed parsed, TimeWindow window) {
    }

    /**
     * Boxed fields keep SQL NULLs visible, so the merge loop can skip incomplete rows.
     */
    private static final class Row {
        private final Long id;
        private final String world;
        private final String action;
        private final String data;
        private final Integer x;
        private final Integer y;
        private final Integer z;

        private Row(Long id,
                String world,
                String action,
                String data,
                Integer x,
                Integer y,
                Integer z) {
            this.id = id;
            this.world = world;
            this.action = action;
            this.data = data;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Container row with boxed fields, so a NULL amount or coordinate can be detected and the row
     * skipped.
     */
    private static final class ContainerRow {
        private final Long id;
        private final String world;
        private final String action;
        private final String itemType;
        private final String itemData;
        private final Integer amount;
        private final Integer x;
        private final Integer y;
        private final Integer z;

        private ContainerRow(Long id,
                String world,
                String action,
                String itemType,
                String itemData,
                Integer amount,
                Integer x,
                Integer y,
                Integer z) {
            this.id = id;
            this.world = world;
            this.action = action;
            this.itemType = itemType;
            this.itemData = itemData;
            this.amount = amount;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Parsed command filters. When errorMessage is non-null every other field holds a default and
     * the command stops. Name sets hold lower-cased values, and a null action filter means no
     * filter of that kind was given.
     */
    private static final class Parsed {
        final String errorMessage;
        final String worldName;
        final Radius radius;
        final long olderSeconds;
        final long newerSeconds;
        final Set<String> usersLower;
        final Set<String> excludeUsersLower;
        final Set<String> includeBlocksLower;
        final Set<String> excludeBlocksLower;
        final Set<String> actionFilterLower;
        final Set<String> containerActionFilterLower;
        final boolean actionTokenPresent;
        final boolean verbose;

        private Parsed(String errorMessage,
                String worldName,
                Radius radius,
                long olderSeconds,
                long newerSeconds,
                Set<String> usersLower,
                Set<String> excludeUsersLower,
                Set<String> includeBlocksLower,
                Set<String> excludeBlocksLower,
                Set<String> actionFilterLower,
                Set<String> containerActionFilterLower,
                boolean actionTokenPresent,
                boolean verbose) {
            this.errorMessage = errorMessage;
            this.worldName = worldName;
            this.radius = radius;
            this.olderSeconds = olderSeconds;
            this.newerSeconds = newerSeconds;
            this.usersLower = usersLower;
            this.excludeUsersLower = excludeUsersLower;
            this.includeBlocksLower = includeBlocksLower;
            this.excludeBlocksLower = excludeBlocksLower;
            this.actionFilterLower = actionFilterLower;
            this.containerActionFilterLower = containerActionFilterLower;
            this.actionTokenPresent = actionTokenPresent;
            this.verbose = verbose;
        }

        /**
         * Checks run in a fixed order and the first failure returns an error-only Parsed: sign
         * actions, lookup-only flags, invalid actions, unsupported block actions, missing time,
         * bad world, bad or oversized radius, and finally no target at all.
         */
        static Parsed parse(List<String> args,
                String defaultWorldName,
                PlatformLocation location,
                CoreProtectConfig config) {
            if (CommandParsing.hasSignAction(args)) {
                return new Parsed(Phrase.build(Phrase.ACTION_NOT_SUPPORTED), null, null, 0L, 0L,
                        Set.of(), Set.of(), Set.of(), Set.of(), null, null, false, false);
            }
            String lookupOnlyFlag = findLookupOnlyFlag(args);
            if (lookupOnlyFlag != null) {
                return new Parsed(Phrase.build(Phrase.INVALID_PARAMETER, lookupOnlyFlag), null, null, 0L, 0L,
                        Set.of(), Set.of(), Set.of(), Set.of(), null, null, false, false);
            }
            if (CommandParsing.hasInvalidAction(args)) {
                return new Parsed(Phrase.build(Phrase.INVALID_ACTION), null, null, 0L, 0L,
                        Set.of(), Set.of(), Set.of(), Set.of(), null, null, false, false);
            }

            Set<String> actionFilterLower = CommandParsing.parseActionFilter(args);
            // Only block_break and block_place can be used as block action filters. Any other
            // block action is refused.
            if (actionFilterLower != null && !Set.of("block_break", "block_place").containsAll(actionFilterLower)) {
                return new Parsed(Phrase.build(Phrase.ACTION_NOT_SUPPORTED), null, null, 0L, 0L,
                        Set.of(), Set.of(), Set.of(), Set.of(), null, null, false, false);
            }

            CommandParsing.ContainerActionParse actionToken = CommandParsing.parseContainerActionFilter(args);
            Set<String> containerActionFilterLower = actionToken.containerActionFilterLower();
            boolean actionTokenPresent = actionToken.actionTokenPresent();

            long[] time = CommandParsing.parseTime(args);
            // The two parsed times are ordered, so it does not matter which one came first: the
            // larger becomes the far edge of the window and the smaller the near edge.
            long olderSeconds = Math.max(time[0], time[1]);
            long newerSeconds = Math.min(time[0], time[1]);

            // A rollback or restore needs an older bound above zero. There is no open-ended
            // window.
            if (olderSeconds <= 0L) {
                return new Parsed(ParseMessages.missingTimeRollback(), null, null, 0L, 0L,
                        Set.of(), Set.of(), Set.of(), Set.of(), null, null, false, false);
            }

            // When the sender has no world name, the selector falls back to "world".
            String fallbackWorld = (defaultWorldName != null && !defaultWorldName.isBlank()) ? defaultWorldName
                    : "world";
            CommandParsing.WorldParse worldParse = CommandParsing.parseWorld(args, fallbackWorld);
            if (worldParse.invalidToken()) {
                return new Parsed(ParseMessages.invalidWorldSelector(), null, null, 0L, 0L,
                        Set.of(), Set.of(), Set.of(), Set.of(), null, null, false, false);
            }

            List<String> users = CommandParsing.parseUsers(args);
            Set<String> usersLower = new HashSet<>();
            for (String u : users) {
                // "#global" in the user list is a scope marker, not an actor, and is left out of
                // the user filter.
                if (u.equalsIgnoreCase("#global")) {
                    continue;
                }
                usersLower.add(u.toLowerCase(Locale.ROOT));
            }

            CommandParsing.RadiusParse radiusParse = CommandParsing.parseRadius(args, location);
            if (radiusParse.invalidRadius()) {
                return new Parsed(ParseMessages.invalidRadius(), null, null, 0L, 0L,
                        Set.of(), Set.of(), Set.of(), Set.of(), null, null, false, false);
            }
            Radius radius = radiusParse.radius();

            // A configured maximum of zero or less disables the radius limit.
            if (radius != null && config != null) {
                int max = config.maxRadius();
                if (max > 0 && radius.maxRadius > max) {
                    return new Parsed(ParseMessages.maximumRadiusRollback(max), null, null, 0L, 0L,
                            Set.of(), Set.of(), Set.of(), Set.of(), null, null, false, false);
                }
            }

            Radius effectiveRadius = radius;
            // The configured default radius around the sender is used only when no radius was
            // given, the lookup is not global and a location is known.
            if (effectiveRadius == null
                    && config != null
                    && config.defaultRadius() > 0
                    && !worldParse.globalLookup()
                    && location != null) {
                effectiveRadius = CommandParsing.radiusFromValue(location, config.defaultRadius(), -1,
                        config.defaultRadius());
            }

            // Refuses a run with no users, no radius and no global scope, which would otherwise
            // cover the whole world.
            if (usersLower.isEmpty() && effectiveRadius == null && !worldParse.globalLookup()) {
                return new Parsed(ParseMessages.missingRollbackUser(), null, null, 0L, 0L,
                        Set.of(), Set.of(), Set.of(), Set.of(), null, null, false, false);
            }

            Set<String> includeBlocksLower = CommandParsing.parseBlockList(args,
                    token -> token.startsWith("i:") || token.startsWith("include:"),
                    CommandParsing::looksLikeBlockName);
            Set<String> excludeBlocksLower = CommandParsing.parseBlockList(args,
                    token -> token.startsWith("e:") || token.startsWith("exclude:"),
                    CommandParsing::looksLikeBlockName);
            Set<String> excludeUsersLower = CommandParsing.parseExcludeUsers(args,
                    CommandParsing::looksLikeBlockName);
            // Verbose output follows the config default, and defaults to on when there is no
            // config.
            boolean verbose = CommandParsing.parseVerbose(args, config == null || config.verbose());

            return new Parsed(null, worldParse.worldName(), effectiveRadius, olderSeconds, newerSeconds,
                    usersLower, excludeUsersLower,
                    includeBlocksLower, excludeBlocksLower, actionFilterLower, containerActionFilterLower,
                    actionTokenPresent, verbose);
        }

        /**
         * Returns the first argument that only makes sense for a lookup, trimmed but otherwise
         * unchanged, so the error message shows it as the sender typed it.
         */
        private static String findLookupOnlyFlag(List<String> args) {
            for (String raw : args == null ? List.<String>of() : args) {
                String argument = normalize(raw);
                if (argument.equals("#count") || argument.equals("#sum") || argument.equals("#summary")
                        || argument.equals("count") || argument.equals("sum")) {
                    return raw.trim();
                }
            }
            return null;
        }

        /**
         * Lower-cases and trims the argument and removes backslashes and single quotes, so quoted
         * or escaped forms of the flags still match.
         */
        private static String normalize(String raw) {
            if (raw == null) {
                return "";
            }
            return raw.trim().toLowerCase(Locale.ROOT).replace("\\", "").replace("'", "");
        }

    }

}
