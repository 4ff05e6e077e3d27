/*
 * Parses the purge command's arguments into a purge request and deletes matching rows from the
 * log, container, chat and command tables on a background task. execute checks readiness, claims
 * the static RUNNING flag and a maintenance-operation claim, then parseRequest and
 * validatedArguments turn the raw tokens into a PurgeRequest. The async task pauses the consumer
 * through a maintenance lease, takes a database read lease and calls purgeTables. For each
 * selected table family, buildPurge produces one parameterised WHERE predicate, which is used
 * either in a relational transaction or in the ClickHouse family purge. A DuckDB failure whose
 * rollback cannot be confirmed is detected by requiresDatabaseReopen and keeps the consumer paused
 * until the database is reopened.
 */
package net.coreprotect.command;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.command.parse.CommandParsing;
import net.coreprotect.command.parse.ParseMessages;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.Consumer;
import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.DuckDBRecovery;
import net.coreprotect.database.DuckDBSpatialIndex;
import net.coreprotect.language.Phrase;
import net.coreprotect.message.Messages;
import net.coreprotect.platform.PlatformLocation;
import net.coreprotect.platform.PlatformSender;
import net.coreprotect.rollback.model.Radius;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Update;

public final class PurgeSubcommand implements Subcommand {
    /**
     * 2,592,000 seconds is 30 days, matching the "30" shown in the minimum-time message a player
     * receives.
     */
    private static final long MIN_PLAYER_SECONDS = 2_592_000L;
    /**
     * 86,400 seconds is 24 hours, the lower limit for non-player senders, matching the "24" in
     * their message.
     */
    private static final long MIN_CONSOLE_SECONDS = 86_400L;
    /**
     * Set while one purge is parsing or running in this process, so a second request is refused.
     * Every path that sets it must clear it again, either on an early return or in the async
     * task's finally block.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    @Override
    public String name() {
        return "purge";
    }

    @Override
    public String permission() {
        return "coreprotect.purge";
    }

    /**
     * Runs the checks in a fixed order, parsing only after RUNNING is claimed. The command returns
     * as soon as the async task is submitted, and all later output reaches the sender from that
     * task.
     */
    @Override
    public void execute(PlatformSender sender, String label, List<String> args) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(args, "args");

        CoreProtectHytale plugin = CoreProtectHytale.getInstance();
        if (plugin == null) {
            sender.sendMessage(Messages.coreNotReady());
            return;
        }

        CoreProtectConfig config = plugin.config();
        if (config == null) {
            sender.sendMessage(Messages.coreNotReady());
            return;
        }

        // A ClickHouse purge needs the database lock setting; purgeTables repeats this check
        // against the config held by the lease.
        if (config.databaseType().isClickHouse() && !config.databaseLockEnabled()) {
            sender.sendMessage(Messages.prefixed(Phrase.PURGE_FAILED));
            return;
        }

        if (Consumer.isPaused()) {
            sender.sendMessage(Messages.prefixed(Phrase.PURGE_IN_PROGRESS));
            return;
        }

        // Claiming the flag atomically closes the gap between two senders passing the
        // paused-consumer check at the same moment.
        if (!RUNNING.compareAndSet(false, true)) {
            sender.sendMessage(Messages.prefixed(Phrase.PURGE_IN_PROGRESS));
            return;
        }

        PurgeRequest request = parseRequest(sender, args, config);
        // An error message in the request means parsing failed. All other fields then hold the
        // placeholders set by PurgeRequest.error.
        if (request.errorMessage != null) {
            RUNNING.set(false);
            sender.sendMessage(Messages.prefixed(request.errorMessage));
            return;
        }

        // A null claim means another maintenance operation already holds the runtime, so RUNNING
        // is released before reporting busy.
        var operationClaim = plugin.runtime().tryBeginMaintenanceOperation();
        if (operationClaim == null) {
            RUNNING.set(false);
            sender.sendMessage(Messages.prefixed(Phrase.DATABASE_BUSY));
            return;
        }

        // A null world name means every world is purged, which the start message reports as
        // "#global".
        String target = request.worldName == null ? "#global" : request.worldName;
        sender.sendMessage(Messages.prefixed(Phrase.PURGE_STARTED, target));
        sender.sendMessage(Messages.prefixed(Phrase.PURGE_NOTICE_1));
        sender.sendMessage(Messages.prefixed(Phrase.PURGE_NOTICE_2));

        try {
            // Everything below runs off the calling thread, and the finally block is the only
            // place that releases RUNNING on this path.
            CompletableFuture.runAsync(() -> {
                try {
                    operationClaim.execute(() -> {
                        long removed;
                        // The lease wraps the whole database section. Closing it at the end of the
                        // try-with-resources ends the consumer pause unless keepPaused was called
                        // first.
                        try (Consumer.MaintenanceLease maintenance = Consumer.acquireMaintenance(10_000L)) {
                            // The claim is checked for cancellation before any database work, and
                            // purgeTables checks it again between families through the method
                            // reference.
                            operationClaim.requireContinuing();
                            var databaseLease = operationClaim.tryAcquireDatabaseRead();
                            if (databaseLease == null) {
                                throw new IllegalStateException("CoreProtect database is not available");
                            }
                            try (databaseLease) {
                                var activeDatabase = databaseLease.database();
                                var activeConfig = databaseLease.config();
                                try {
                                    removed = purgeTables(
                                            activeDatabase, activeConfig, request, operationClaim::requireContinuing);
                                    operationClaim.requireContinuing();
                                    // DuckDB is skipped here because purgeTables already calls
                                    // optimize for it after its transaction.
                                    if (request.optimize && !activeDatabase.isDuckDB()) {
                                        sender.sendMessage(Messages.prefixed(Phrase.PURGE_OPTIMIZING));
                                        activeDatabase.optimize(List.of("log", "container", "chat", "command"));
                                    }
                                } catch (Exception databaseFailure) {
                                    // Three failure kinds keep the consumer paused: a DuckDB
                                    // recovery request, a DuckDB transaction whose rollback could
                                    // not be confirmed (which also flags the runtime for a
                                    // reopen), and a ClickHouse publication failure. The exception
                                    // is then rethrown so the outer handler reports failure.
                                    if (DuckDBRecovery.request(databaseFailure)) {
                                        maintenance.keepPaused();
                                    } else if (activeDatabase.isDuckDB() && requiresDatabaseReopen(databaseFailure)) {
                                        plugin.runtime().requireDatabaseReopen();
                                        maintenance.keepPaused();
                                        if (!operationClaim.isCancellationRequested()) {
                                            sender.sendMessage(Messages.prefixed(Phrase.PURGE_REOPEN_REQUIRED));
                                        }
                                    }
                                    if (Consumer.pauseForClickHousePublicationFailure(plugin.getCoreProtectLogger(),
                                            "purge", databaseFailure)) {
                                        maintenance.keepPaused();
                                    }
                                    throw databaseFailure;
                                }
                            }
                        }
                        // The claim is checked after the lease is released, so a cancellation that
                        // arrives late suppresses the success messages.
                        operationClaim.requireContinuing();
                        sender.sendMessage(Messages.prefixed(Phrase.PURGE_SUCCESS));
                        // The count is formatted with grouping separators, for example 1234567
                        // becomes "1,234,567". Exactly one row selects "{1}", and any other count,
                        // including zero, selects "{2}".
                        sender.sendMessage(Messages.prefixed(Phrase.PURGE_ROWS, String.format("%,d", removed),
                                removed == 1L ? "{1}" : "{2}"));
                        return null;
                    });
                } catch (Exception e) {
                    // A cancelled operation fails silently. Failures handed to DuckDB recovery are
                    // reported to the sender but their stack trace is not printed.
                    if (!operationClaim.isCancellationRequested()) {
                        sender.sendMessage(Messages.prefixed(Phrase.PURGE_FAILED));
                        if (!DuckDBRecovery.request(e)) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    RUNNING.set(false);
                }
            });
        } catch (RuntimeException exception) {
            operationClaim.close();
            RUNNING.set(false);
            sender.sendMessage(Messages.prefixed(Phrase.PURGE_FAILED));
        }
    }

    /**
     * True from the moment a request claims the flag until its task finishes, including the
     * parsing phase.
     */
    public static boolean isRunning() {
        return RUNNING.get();
    }

    /**
     * Completes only the first argument by case-insensitive prefix. For example "r" yields "r:"
     * and "r:#global".
     */
    @Override
    public List<String> tabComplete(PlatformSender sender, String label, List<String> args) {
        if (args.size() != 1) {
            return List.of();
        }
        String prefix = args.get(0).toLowerCase(Locale.ROOT);
        List<String> options =
                List.of("t:", "time:", "r:", "r:#global", "i:", "e:", "a:kill", "#optimize");
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.startsWith(prefix)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /**
     * Returns either an error-only request or a complete one. Time bounds are turned into epoch
     * millis here, so every table family later uses the same cut-off values.
     */
    private static PurgeRequest parseRequest(PlatformSender sender, List<String> args, CoreProtectConfig config) {
        try {
            args = validatedArguments(args);
        } catch (IllegalArgumentException exception) {
            return PurgeRequest.error(Phrase.build(Phrase.INVALID_PARAMETER, exception.getMessage()));
        }
        long[] time = CommandParsing.parseTime(args);
        // The two parsed time values may come in either order. With values 2,592,000 and
        // 5,184,000, older is 5,184,000 and newer is 2,592,000.
        long olderSeconds = Math.max(time[0], time[1]);
        long newerSeconds = Math.min(time[0], time[1]);
        if (olderSeconds <= 0L) {
            return PurgeRequest.error(ParseMessages.purgeMissingTime());
        }
        // Without a second value the purge removes everything older than the single value. With a
        // range it removes rows between start (the older value) and end (the newer value). The
        // minimum-age rule is checked on end, the newest edge of the purge.
        boolean hasRange = time[1] > 0L;
        long endSeconds = hasRange ? newerSeconds : olderSeconds;
        long startSeconds = hasRange ? olderSeconds : 0L;

        if (sender.isPlayer()) {
            if (endSeconds < MIN_PLAYER_SECONDS) {
                return PurgeRequest.error(Phrase.build(Phrase.PURGE_MINIMUM_TIME, "30", "{1}"));
            }
        } else {
            if (endSeconds < MIN_CONSOLE_SECONDS) {
                return PurgeRequest.error(Phrase.build(Phrase.PURGE_MINIMUM_TIME, "24", "{2}"));
            }
        }

        String worldName = null;
        Radius radius = null;
        // validatedArguments has already rewritten "radius:" to "r:", so the stream below always
        // finds the token that this check detected.
        if (hasRadiusToken(args)) {
            // The world the sender is in is the default for the world selector, with "world" used
            // when the sender has none.
            String fallbackWorld = sender.worldName();
            if (fallbackWorld == null || fallbackWorld.isBlank()) {
                fallbackWorld = "world";
            }
            CommandParsing.WorldParse worldParse = CommandParsing.parseWorld(args, fallbackWorld);
            if (worldParse.invalidToken()) {
                return PurgeRequest.error(ParseMessages.invalidWorldSelector());
            }
            String radiusValue = args.stream()
                    .filter(arg -> arg.startsWith("r:"))
                    .findFirst()
                    .orElseThrow()
                    .substring(2)
                    .toLowerCase(Locale.ROOT);
            // A "#" value or one of the listed words means no spatial limit. The world selector
            // then decides between a single world and a global purge.
            if (radiusValue.startsWith("#")
                    || Set.of("global", "off", "-1", "none", "false").contains(radiusValue)) {
                worldName = worldParse.globalLookup() ? null : worldParse.worldName();
            } else if (sender.isPlayer()
                    && sender.location() != null
                    && sender.location().worldName() != null
                    && !sender.location().worldName().isBlank()
                    && !config.databaseType().isClickHouse()) {
                // A numeric radius needs a player with a known world and a relational database.
                // Overflow or malformed input from parsePurgeRadius becomes the invalid-radius
                // message.
                try {
                    radius = parsePurgeRadius(radiusValue, sender.location());
                } catch (IllegalArgumentException | ArithmeticException exception) {
                    return PurgeRequest.error(ParseMessages.invalidRadius());
                }
                // A configured maximum of zero or less disables the limit. Otherwise the largest
                // of the three extents must not exceed it.
                if (config.maxRadius() > 0 && radius.maxRadius > config.maxRadius()) {
                    return PurgeRequest.error(
                            Phrase.build(Phrase.MAXIMUM_PURGE_RADIUS, Integer.toString(config.maxRadius())));
                }
                worldName = sender.location().worldName();
            } else {
                return PurgeRequest.error(ParseMessages.invalidRadius());
            }
        }

        // Include and exclude sets are shared by block names in the log table and item types in
        // the container table, as buildPurge applies them.
        Set<String> includeBlocksLower = CommandParsing.parseBlockList(
                args, token -> token.startsWith("i:") || token.startsWith("include:"),
                CommandParsing::looksLikeBlockName);
        Set<String> excludeBlocksLower = CommandParsing.parseBlockList(
                args, token -> token.startsWith("e:") || token.startsWith("exclude:"),
                CommandParsing::looksLikeBlockName);
        Set<String> excludeUsersLower = CommandParsing.parseExcludeUsers(args, CommandParsing::looksLikeBlockName);

        // "#global" in the user list means no user filter, so it is skipped rather than matched as
        // an actor name.
        List<String> users = CommandParsing.parseUsers(args);
        Set<String> usersLower = new HashSet<>();
        for (String user : users) {
            if (user.equalsIgnoreCase("#global")) {
                continue;
            }
            usersLower.add(user.toLowerCase(Locale.ROOT));
        }

        Set<String> actionFilterLower = CommandParsing.parseActionFilter(args);
        // A radius purge only touches the log table. It is accepted when include blocks are given
        // or the action filter is exactly entity_kill, and any explicit actions must lie within
        // the four radius actions. With no filter given, the four radius actions become the
        // filter.
        if (radius != null) {
            Set<String> radiusActions =
                    Set.of("block_break", "block_place", "block_interaction", "entity_kill");
            if ((includeBlocksLower.isEmpty() && !Set.of("entity_kill").equals(actionFilterLower))
                    || actionFilterLower != null && !radiusActions.containsAll(actionFilterLower)) {
                return PurgeRequest.error(Phrase.build(Phrase.ACTION_NOT_SUPPORTED));
            }
            if (actionFilterLower == null) {
                actionFilterLower = radiusActions;
            }
        }
        boolean optimize = hasFlag(args, "#optimize");

        long nowMillis = System.currentTimeMillis();
        // For example, with start 5,184,000 s and end 2,592,000 s, fromMillis is now minus
        // 5,184,000,000 and toMillis is now minus 2,592,000,000. A zero start leaves fromMillis at
        // 0, and buildPurge then adds no lower bound.
        long fromMillis = startSeconds > 0L ? (nowMillis - (startSeconds * 1000L)) : 0L;
        long toMillis = nowMillis - (endSeconds * 1000L);
        // Spans longer than the current epoch time are clamped to 0 instead of going negative.
        if (fromMillis < 0L) {
            fromMillis = 0L;
        }
        if (toMillis < 0L) {
            toMillis = 0L;
        }
        // The time description uses the user's own time token when one is found, and otherwise
        // falls back to formatDuration.
        String timeToken = extractTimeToken(args);
        String timeDescription;
        if (timeToken != null && !timeToken.isBlank()) {
            timeDescription = hasRange ? ("range " + timeToken) : ("older than " + timeToken);
        } else {
            timeDescription = hasRange
                    ? ("between " + formatDuration(startSeconds) + " and " + formatDuration(endSeconds) + " ago")
                    : ("older than " + formatDuration(endSeconds));
        }

        return new PurgeRequest(
                null,
                worldName,
                radius,
                fromMillis,
                toMillis,
                usersLower,
                excludeUsersLower,
                includeBlocksLower,
                excludeBlocksLower,
                actionFilterLower,
                optimize,
                timeDescription);
    }

    /**
     * Rebuilds the argument list into canonical "key:value" tokens and throws
     * IllegalArgumentException carrying the offending token. A bare word without a colon becomes a
     * user, "#optimize" passes through, and blank arguments are dropped. For example, ["i:stone,",
     * "dirt"] becomes ["i:stone,dirt"].
     */
    private static List<String> validatedArguments(List<String> args) {
        List<String> result = new ArrayList<>();
        Set<String> singleArguments = new HashSet<>();
        for (int index = 0; index < args.size(); index++) {
            String token = normalizeArgument(args.get(index));
            if (token.isEmpty()) {
                continue;
            }
            if (token.equalsIgnoreCase("#optimize")) {
                result.add(token);
                continue;
            }
            // An unknown key is treated like a bare word. It is rejected because it contains a
            // colon, so a mistyped key fails instead of becoming a user name.
            String key = argumentKey(token);
            if (key == null) {
                if (token.contains(":") || !validListValue(token, "u")) {
                    throw new IllegalArgumentException(token);
                }
                result.add("u:" + token);
                continue;
            }
            // Only the radius may appear once. Other keys may repeat, and each occurrence is
            // appended as its own token.
            if (key.equals("r") && !singleArguments.add(key)) {
                throw new IllegalArgumentException(token);
            }
            String value = token.substring(token.indexOf(':') + 1).trim();
            // List keys accept comma-separated values. The joining loop below consumes following
            // arguments until the value is non-empty and, for lists, no longer ends in a comma,
            // and a key token or "#optimize" cannot be consumed that way.
            boolean list = Set.of("i", "e", "a", "u").contains(key);
            // A missing value or a trailing comma continues into the following argument
            while (value.isEmpty() || (list && value.endsWith(","))) {
                index++;
                if (index >= args.size()) {
                    throw new IllegalArgumentException(token);
                }
                String next = normalizeArgument(args.get(index));
                if (next.isEmpty() || argumentKey(next) != null || next.equalsIgnoreCase("#optimize")) {
                    throw new IllegalArgumentException(token);
                }
                value += next;
            }
            if (list) {
                // The limit of -1 keeps empty trailing parts, so "i:stone," at the end of the
                // arguments, or "a:,x", is rejected instead of silently dropped.
                for (String part : value.split(",", -1)) {
                    if (!validListValue(part, key)) {
                        throw new IllegalArgumentException(token);
                    }
                    // Each action is checked on its own through the shared action parser, and a
                    // null result rejects the whole token.
                    if (key.equals("a") && CommandParsing.parseActionFilter(List.of("a:" + part)) == null) {
                        throw new IllegalArgumentException(token);
                    }
                }
            } else if (key.equals("r")
                    && (value.equals("#")
                            || Set.of("#we", "#worldedit", "#selection").contains(value.toLowerCase(Locale.ROOT)))) {
                throw new IllegalArgumentException(token);
            }
            // The key is written in its short form, so later code only has to look for "r:", "t:",
            // "i:", "e:", "a:" and "u:".
            result.add(key + ":" + value);
        }
        return result;
    }

    /**
     * Maps long and short key spellings to one letter, case-insensitively. It returns null when
     * there is no colon or the prefix is not a known key.
     */
    private static String argumentKey(String token) {
        int separator = token.indexOf(':');
        if (separator < 0) {
            return null;
        }
        return switch (token.substring(0, separator).toLowerCase(Locale.ROOT)) {
            case "r", "radius" -> "r";
            case "t", "time" -> "t";
            case "i", "include" -> "i";
            case "e", "exclude" -> "e";
            case "a", "action" -> "a";
            case "u", "user", "users", "p" -> "u";
            default -> null;
        };
    }

    /**
     * Null becomes empty, and backslashes and single quotes are removed anywhere in the token, not
     * only at its ends.
     */
    private static String normalizeArgument(String value) {
        return value == null ? "" : value.trim().replace("\\", "").replace("'", "");
    }

    /**
     * Checks one list entry against the permitted character set.
     */
    private static boolean validListValue(String value, String key) {
        if (value.isEmpty()) {
            return false;
        }
        value = value.trim();
        String lower = value.toLowerCase(Locale.ROOT);
        // For exclude and user entries, a nested user prefix such as "u:" is stripped before
        // checking, so "e:u:name" style values pass.
        if ((key.equals("e") || key.equals("u"))
                && List.of("users:", "user:", "u:", "p:").stream().anyMatch(lower::startsWith)) {
            String prefix = List.of("users:", "user:", "u:", "p:").stream()
                    .filter(lower::startsWith)
                    .findFirst()
                    .orElse("");
            value = value.substring(prefix.length()).trim();
        }
        // A leading "#" is allowed except in include lists. The rest must still be non-empty, so
        // "#" alone fails.
        String name = value.startsWith("#") && !key.equals("i") ? value.substring(1) : value;
        return !name.isEmpty() && name.matches("[a-zA-Z0-9_:+-]+");
    }

    /**
     * Accepts one to three numbers joined by "x", with decimals truncated toward zero. One value
     * gives x and z extents and no y limit. Two values give x and y, with z copying x. For
     * example, "10x5" at (100, 64, -20) yields x 90..110, y 59..69, z -30..-10 and a maximum
     * radius of 10.
     */
    private static Radius parsePurgeRadius(String value, PlatformLocation location) {
        // Signs and exponents are not matched, so extents are never negative and the finite check
        // below only has to bound the upper end.
        if (!value.matches("(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:x(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)){0,2}")) {
            throw new IllegalArgumentException(value);
        }
        String[] dimensions = value.split("x");
        int[] values = new int[dimensions.length];
        for (int index = 0; index < dimensions.length; index++) {
            double dimension = Double.parseDouble(dimensions[index]);
            if (!Double.isFinite(dimension) || dimension > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(value);
            }
            // The cast truncates, so "2.9" becomes an extent of 2.
            values[index] = (int) dimension;
        }
        int rx = values[0];
        // -1 marks a missing y extent, which gives null y bounds below so buildPurge leaves out
        // the y condition. The -1 never wins the maximum because rx is at least 0.
        int ry = values.length > 1 ? values[1] : -1;
        int rz = values.length > 2 ? values[2] : rx;
        // The exact arithmetic throws ArithmeticException on int overflow, which parseRequest
        // reports as an invalid radius.
        return new Radius(
                Math.subtractExact(location.x(), rx),
                Math.addExact(location.x(), rx),
                ry < 0 ? null : Math.subtractExact(location.y(), ry),
                ry < 0 ? null : Math.addExact(location.y(), ry),
                Math.subtractExact(location.z(), rz),
                Math.addExact(location.z(), rz),
                Math.max(rx, Math.max(ry, rz)));
    }

    /**
     * Returns the total rows removed across all selected families. ClickHouse goes through the
     * per-family purge call; other databases delete inside one transaction, so every family is
     * removed together or not at all.
     */
    private static long purgeTables(
            CoreProtectDatabase database,
            CoreProtectConfig config,
            PurgeRequest request,
            Runnable requireContinuing) {
        if (database.isClickHouse() && !config.databaseLockEnabled()) {
            throw new IllegalStateException("ClickHouse purge requires database-lock to remain enabled");
        }
        if (request.radius != null && database.isClickHouse()) {
            throw new IllegalArgumentException("ClickHouse radius purge is not supported");
        }
        String prefix = Objects.requireNonNullElse(config.tablePrefixEffective(), "");
        List<String> families = purgeFamilies(request);
        // All high-water marks are captured before any family is purged, and each family's purge
        // receives the mark captured for it.
        if (database.isClickHouse()) {
            Map<String, Long> snapshots = new HashMap<>();
            for (String family : families) {
                requireContinuing.run();
                snapshots.put(family, database.highWaterMark(family));
            }
            long removed = 0L;
            for (String family : families) {
                requireContinuing.run();
                PreparedPurge purge = buildPurge(database.type(), family, request);
                removed += database.purgeClickHouseFamily(
                        family,
                        snapshots.get(family),
                        request.fromMillis,
                        request.toMillis,
                        purge.predicate,
                        purge.binds,
                        purge.bindLists,
                        isWholeFamilyPurge(family, request));
            }
            return removed;
        }
        // DuckDB runs on a plain handle with the transaction managed by
        // executeDuckDBPurgeTransaction so a rollback can be confirmed. Other relational databases
        // use Jdbi's inTransaction, which rolls back when the callback throws.
        long removed = database.isDuckDB()
                ? database.jdbi().withHandle(handle -> executeDuckDBPurgeTransaction(
                        handle,
                        () -> purgeRelationalFamilies(
                                handle, database.type(), prefix, families, request, requireContinuing)))
                : database.jdbi().inTransaction(handle -> purgeRelationalFamilies(
                        handle, database.type(), prefix, families, request, requireContinuing));
        // optimize runs after the DuckDB transaction has finished. It is passed an empty table
        // list, unlike the named tables used in execute for other databases.
        if (database.isDuckDB()) {
            requireContinuing.run();
            database.optimize(List.of());
        }
        return removed;
    }

    /**
     * Deletes each family in turn on the shared handle, so it must run inside the caller's
     * transaction. Cancellation is checked between families and throws, which aborts the
     * transaction.
     */
    private static long purgeRelationalFamilies(
            Handle handle,
            DatabaseType databaseType,
            String prefix,
            List<String> families,
            PurgeRequest request,
            Runnable requireContinuing) {
        long count = 0;
        for (String family : families) {
            // The table name is the prefix followed by the family name. buildPurge runs separately
            // for each family because its filters differ by table.
            requireContinuing.run();
            count += purgeRelationalFamily(handle, prefix + family, buildPurge(databaseType, family, request));
        }
        // Spatial metadata is invalidated on the same handle and inside the same transaction. A
        // SQLException is wrapped in an unchecked exception so it still causes a rollback.
        if (databaseType.isDuckDB() && !families.isEmpty()) {
            try {
                DuckDBSpatialIndex.invalidate(handle.getConnection(), prefix);
            } catch (SQLException exception) {
                throw new IllegalStateException(
                        "Unable to invalidate DuckDB spatial metadata after purge", exception);
            }
        }
        return count;
    }

    /**
     * Runs the operation in an explicit transaction and wraps any RuntimeException in a
     * PurgeTransactionException that records whether the rollback could be confirmed. Checked
     * exceptions are not caught here.
     */
    static long executeDuckDBPurgeTransaction(Handle handle, LongSupplier operation) {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(operation, "operation");
        handle.begin();
        boolean commitAttempted = false;
        try {
            long result = operation.getAsLong();
            // The flag is set just before commit. A failure raised by commit itself therefore
            // never counts as a confirmed rollback, because part of the commit may already have
            // taken effect.
            commitAttempted = true;
            handle.commit();
            return result;
        } catch (RuntimeException failure) {
            // The rollback only counts as confirmed if the failure came before commit and the handle left the transaction
            boolean rollbackConfirmed = false;
            try {
                handle.rollback();
                rollbackConfirmed = !commitAttempted && !handle.isInTransaction();
            } catch (RuntimeException rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
            // The original failure is always the cause, with any rollback failure attached as
            // suppressed.
            throw new PurgeTransactionException(rollbackConfirmed, failure);
        }
    }

    /**
     * Searches breadth-first through causes and suppressed exceptions for a
     * PurgeTransactionException whose rollback was not confirmed. A null failure, or a chain
     * without one, returns false.
     */
    static boolean requiresDatabaseReopen(Throwable failure) {
        if (failure == null) {
            return false;
        }
        Deque<Throwable> pending = new ArrayDeque<>();
        // Visited throwables are compared by identity, so cyclic cause or suppressed chains end
        // the search instead of looping.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        pending.add(failure);
        while (!pending.isEmpty()) {
            Throwable current = pending.removeFirst();
            if (!visited.add(current)) {
                continue;
            }
            if (current instanceof PurgeTransactionException transactionFailure
                    && !transactionFailure.rollbackConfirmed) {
                return true;
            }
            if (current.getCause() != null) {
                pending.addLast(current.getCause());
            }
            Collections.addAll(pending, current.getSuppressed());
        }
        return false;
    }

    /**
     * Carries the rollback outcome through wrapping layers so requiresDatabaseReopen can find it
     * anywhere in the chain.
     */
    static final class PurgeTransactionException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final boolean rollbackConfirmed;

        PurgeTransactionException(boolean rollbackConfirmed, Throwable cause) {
            super(
                    rollbackConfirmed
                            ? "DuckDB purge failed and was rolled back"
                            : "DuckDB purge transaction state could not be confirmed",
                    cause);
            this.rollbackConfirmed = rollbackConfirmed;
        }
    }

    /**
     * Builds the WHERE body with named scalar binds plus list binds for Jdbi's <name> expansion.
     * For a world purge of the log table with a single cut-off, the predicate is "logged_at_utc <
     * :toMillis AND world = :world".
     */
    private static PreparedPurge buildPurge(DatabaseType databaseType, String family, PurgeRequest request) {
        StringBuilder sql = new StringBuilder();
        Map<String, Object> binds = new HashMap<>();
        Map<String, List<String>> bindLists = new HashMap<>();
        // The upper bound is exclusive and always present, while the lower bound is inclusive and
        // only added for a range.
        sql.append("logged_at_utc < :toMillis");
        binds.put("toMillis", request.toMillis);
        if (request.fromMillis > 0L) {
            sql.append(" AND logged_at_utc >= :fromMillis");
            binds.put("fromMillis", request.fromMillis);
        }
        if (request.worldName != null) {
            sql.append(" AND world = :world");
            binds.put("world", request.worldName);
        }
        if (request.radius != null) {
            sql.append(" AND x >= :xMin AND x <= :xMax AND z >= :zMin AND z <= :zMax");
            binds.put("xMin", request.radius.xMin);
            binds.put("xMax", request.radius.xMax);
            binds.put("zMin", request.radius.zMin);
            binds.put("zMax", request.radius.zMax);
            if (request.radius.yMin != null) {
                sql.append(" AND y >= :yMin AND y <= :yMax");
                binds.put("yMin", request.radius.yMin);
                binds.put("yMax", request.radius.yMax);
            }
        }
        if (!request.usersLower.isEmpty()) {
            // The user conditions compare lowercased actors against lists that parseRequest has
            // already lowercased. The list values themselves are attached further down.
            sql.append(" AND LOWER(actor) IN (<users>)");
        }
        if (!request.excludeUsersLower.isEmpty()) {
            sql.append(" AND LOWER(actor) NOT IN (<excludeUsers>)");
        }
        // Action filtering applies only to the log and container tables, and chat or command are
        // removed from the list first.
        Set<String> tableActions = tableActions(family, request.actionFilterLower);
        if (!tableActions.isEmpty() && (family.equals("log") || family.equals("container"))) {
            sql.append(" AND LOWER(action) IN (<actions>)");
            bindLists.put("actions", List.copyOf(tableActions));
        }
        if (!request.usersLower.isEmpty()) {
            bindLists.put("users", List.copyOf(request.usersLower));
        }
        if (!request.excludeUsersLower.isEmpty()) {
            bindLists.put("excludeUsers", List.copyOf(request.excludeUsersLower));
        }
        // Include and exclude names match the data column in the log table and item_type in the
        // container table. Chat and command get no block or item filter.
        if (family.equals("log")) {
            appendBlockFilters(sql, binds, request.includeBlocksLower, request.excludeBlocksLower, databaseType);
        } else if (family.equals("container")) {
            appendContainerItemFilters(sql, request.includeBlocksLower, request.excludeBlocksLower);
            if (!request.includeBlocksLower.isEmpty()) {
                bindLists.put("includeItems", List.copyOf(request.includeBlocksLower));
            }
            if (!request.excludeBlocksLower.isEmpty()) {
                bindLists.put("excludeItems", List.copyOf(request.excludeBlocksLower));
            }
        }
        return new PreparedPurge(sql.toString(), binds, bindLists);
    }

    /**
     * Returns the number of deleted rows. Only the table name and the fixed predicate fragments
     * are concatenated, and all values go through binds.
     */
    private static int purgeRelationalFamily(Handle handle, String tableName, PreparedPurge purge) {
        Update update = handle.createUpdate("DELETE FROM " + tableName + " WHERE " + purge.predicate);
        bind(update, purge);
        return update.execute();
    }

    /**
     * Included types are joined with OR inside one parenthesised group, and each excluded type
     * adds its own AND NOT condition. Bind names are numbered per list, for example include0,
     * include1 and exclude0.
     */
    static void appendBlockFilters(
            StringBuilder sql,
            Map<String, Object> binds,
            Set<String> includeBlocksLower,
            Set<String> excludeBlocksLower,
            DatabaseType databaseType) {
        int index = 0;
        if (!includeBlocksLower.isEmpty()) {
            sql.append(" AND (");
            for (String type : includeBlocksLower) {
                if (index > 0) {
                    sql.append(" OR ");
                }
                appendTypeMatch(sql, binds, "include" + index++, type, databaseType);
            }
            sql.append(")");
        }
        index = 0;
        for (String type : excludeBlocksLower) {
            sql.append(" AND NOT ");
            appendTypeMatch(sql, binds, "exclude" + index++, type, databaseType);
        }
    }

    /**
     * A type matches when data equals "type=<type>" exactly or begins with "type=<type>" followed
     * by a space. For "oak_log" on a non-ClickHouse database this binds "type=oak_log" and
     * "type=oak~_log %", and the ESCAPE clause makes the underscore literal.
     */
    private static void appendTypeMatch(
            StringBuilder sql, Map<String, Object> binds, String key, String type, DatabaseType databaseType) {
        sql.append("(LOWER(COALESCE(data, '')) = :")
                .append(key)
                .append(" OR LOWER(COALESCE(data, '')) LIKE :")
                .append(key)
                .append("Tokens");
        if (!databaseType.isClickHouse()) {
            sql.append(" ESCAPE '~'");
        }
        sql.append(")");
        binds.put(key, "type=" + type);
        binds.put(key + "Tokens", likePattern(type, databaseType));
    }

    /**
     * Unlike log blocks, item types are compared exactly against lowercased item_type, with null
     * treated as the empty string.
     */
    private static void appendContainerItemFilters(
            StringBuilder sql, Set<String> includeItemsLower, Set<String> excludeItemsLower) {
        if (!includeItemsLower.isEmpty()) {
            sql.append(" AND LOWER(COALESCE(item_type, '')) IN (<includeItems>)");
        }
        if (!excludeItemsLower.isEmpty()) {
            sql.append(" AND LOWER(COALESCE(item_type, '')) NOT IN (<excludeItems>)");
        }
    }

    /**
     * Escapes the LIKE wildcard characters and the escape character itself, using a backslash for
     * ClickHouse and a tilde elsewhere, then appends a space and "%".
     */
    private static String likePattern(String blockLower, DatabaseType databaseType) {
        String escaped = databaseType.isClickHouse()
                ? blockLower.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                : blockLower.replace("~", "~~").replace("%", "~%").replace("_", "~_");
        return "type=" + escaped + " %";
    }

    /**
     * Families are always listed in the order log, container, chat, command, so the deletes and
     * the ClickHouse snapshots follow that order.
     */
    private static List<String> purgeFamilies(PurgeRequest request) {
        List<String> families = new ArrayList<>();
        for (String family : List.of("log", "container", "chat", "command")) {
            if (shouldPurgeFamily(family, request)) {
                families.add(family);
            }
        }
        return families;
    }

    private static boolean shouldPurgeFamily(String family, PurgeRequest request) {
        // A radius limits the purge to the log table.
        if (request.radius != null && !family.equals("log")) {
            return false;
        }
        // Include lists name blocks or items, which chat and command rows do not have.
        if (!request.includeBlocksLower.isEmpty() && (family.equals("chat") || family.equals("command"))) {
            return false;
        }
        if (request.actionFilterLower == null || request.actionFilterLower.isEmpty()) {
            return true;
        }
        // With an action filter, chat and command are purged only when named in it. Log and
        // container are purged when any other action is named. For example, {chat, block_break}
        // selects log, container and chat but not command.
        if (family.equals("chat") || family.equals("command")) {
            return request.actionFilterLower.contains(family);
        }
        return request.actionFilterLower.stream()
                .anyMatch(action -> !action.equals("chat") && !action.equals("command"));
    }

    /**
     * Returns the filter without chat and command for log and container, and an empty set for chat
     * and command or when there is no filter.
     */
    private static Set<String> tableActions(String family, Set<String> actions) {
        if (actions == null || actions.isEmpty() || family.equals("chat") || family.equals("command")) {
            return Set.of();
        }
        Set<String> filtered = new HashSet<>(actions);
        filtered.remove("chat");
        filtered.remove("command");
        return filtered;
    }

    /**
     * True when only time limits the purge: no world, radius, user or block filter, and either no
     * action filter or a chat or command family whose filter names exactly that family.
     */
    private static boolean isWholeFamilyPurge(String family, PurgeRequest request) {
        return request.radius == null
                && request.worldName == null
                && request.usersLower.isEmpty()
                && request.excludeUsersLower.isEmpty()
                && request.includeBlocksLower.isEmpty()
                && request.excludeBlocksLower.isEmpty()
                && (request.actionFilterLower == null
                        || request.actionFilterLower.isEmpty()
                        || (family.equals("chat") || family.equals("command"))
                                && request.actionFilterLower.equals(Set.of(family)));
    }

    /**
     * Scalars are bound by name and lists through bindList, which fills the matching <name>
     * placeholders.
     */
    private static void bind(Update update, PreparedPurge purge) {
        purge.binds.forEach(update::bind);
        purge.bindLists.forEach(update::bindList);
    }

    /**
     * Matches the whole token case-insensitively, so "#Optimize" counts but a token that only
     * contains the flag does not.
     */
    private static boolean hasFlag(List<String> args, String flag) {
        for (String arg : args) {
            if (flag.equalsIgnoreCase(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same normalisation as normalizeArgument before checking for the "r:" or
     * "radius:" prefixes.
     */
    private static boolean hasRadiusToken(List<String> args) {
        for (String raw : args) {
            String key = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace("\\", "").replace("'", "");
            if (key.equals("r:") || key.startsWith("r:") || key.equals("radius:") || key.startsWith("radius:")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the time value without its key, keeping the user's own case. A bare "t:" or "time:"
     * takes the next non-blank argument as the value, and null is returned when there is no time
     * token.
     */
    private static String extractTimeToken(List<String> args) {
        boolean next = false;
        for (String raw : args) {
            String trimmed = raw == null ? "" : raw.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String normalized = trimmed.toLowerCase(Locale.ROOT).replace("\\", "").replace("'", "");
            if (normalized.equals("t:") || normalized.equals("time:")) {
                next = true;
                continue;
            }
            if (next) {
                return stripTimePrefix(trimmed);
            }
            if (normalized.startsWith("t:") || normalized.startsWith("time:")) {
                return stripTimePrefix(trimmed);
            }
        }
        return null;
    }

    /**
     * Removes a "t:" or "time:" prefix case-insensitively. A value without either prefix is
     * returned trimmed.
     */
    private static String stripTimePrefix(String value) {
        String trimmed = value == null ? "" : value.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("t:")) {
            return trimmed.substring("t:".length()).trim();
        }
        if (lower.startsWith("time:")) {
            return trimmed.substring("time:".length()).trim();
        }
        return trimmed;
    }

    /**
     * Shows at most the two largest non-zero units, with a month counted as 30 days and a year as
     * 365 days. For example, 90,061 seconds is 1d plus 3,661 left, giving "1d1h", and the
     * remaining minute and second are dropped.
     */
    private static String formatDuration(long seconds) {
        if (seconds <= 0L) {
            return "0s";
        }
        long remaining = seconds;
        StringBuilder out = new StringBuilder();
        int units = 0;
        long[] unitSeconds = {31_536_000L, 2_592_000L, 604_800L, 86_400L, 3_600L, 60L, 1L};
        String[] suffixes = {"y", "mo", "w", "d", "h", "m", "s"};
        for (int i = 0; i < unitSeconds.length; i++) {
            long unit = unitSeconds[i];
            long value = remaining / unit;
            if (value <= 0L) {
                continue;
            }
            out.append(value).append(suffixes[i]);
            units++;
            remaining -= value * unit;
            // Smaller units are dropped once two have been written.
            if (units >= 2) {
                break;
            }
        }
        return out.toString();
    }

    /**
     * Holds the parsed purge. Time bounds are epoch millis, where a fromMillis of 0 means no lower
     * bound. Name sets are lowercased, and a null action filter means no action filtering.
     */
    private record PurgeRequest(
            String errorMessage,
            String worldName,
            Radius radius,
            long fromMillis,
            long toMillis,
            Set<String> usersLower,
            Set<String> excludeUsersLower,
            Set<String> includeBlocksLower,
            Set<String> excludeBlocksLower,
            Set<String> actionFilterLower,
            boolean optimize,
            String timeDescription) {
        /**
         * Only the message matters in an error request. The other fields are neutral placeholders,
         * and execute returns before reading them.
         */
        static PurgeRequest error(String message) {
            return new PurgeRequest(
                    message,
                    null,
                    null,
                    0L,
                    0L,
                    Set.of(),
                    Set.of(),
                    Set.of(),
                    Set.of(),
                    null,
                    false,
                    "unknown");
        }
    }

    /**
     * The predicate is the body of the WHERE clause. The two maps hold its scalar binds and its
     * list binds.
     */
    private record PreparedPurge(
            String predicate, Map<String, Object> binds, Map<String, List<String>> bindLists) {}
}
