/*
 * Runs the lookup command (and its near variant, page-only follow-ups and tab completion) against
 * whichever database backend is active, printing matching block, item, container, chat and command
 * records or a per-actor, per-material summary. A request is parsed, stored in the per-sender
 * session and narrowed by permissions. It then either runs on the calling thread or, for
 * summaries, on one shared background thread. Row stores (SQLite, MySQL-style) are scanned with
 * capped queries and paged in memory. Columnar stores page in SQL, and a later page can resume
 * from the cursor saved for the page before it. All SQL is built as text with named binds, so each
 * append step must be matched by the bind step that uses the same names.
 */
package net.coreprotect.hytale.lookup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.command.CommandThrottle;
import net.coreprotect.command.parse.CommandParsing;
import net.coreprotect.command.parse.ParseMessages;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.Consumer;
import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DatabaseType;
import net.coreprotect.database.DuckDBRecovery;
import net.coreprotect.database.DuckDBSpatialIndex;
import net.coreprotect.database.LogDataSql;
import net.coreprotect.database.MessageFilterSql;
import net.coreprotect.history.HistoryActions;
import net.coreprotect.history.HistoryData;
import net.coreprotect.hytale.BlockTypeKeyResolver;
import net.coreprotect.inspect.InspectLookup;
import net.coreprotect.inspect.InspectMode;
import net.coreprotect.inspect.InspectSessionStore;
import net.coreprotect.language.Phrase;
import net.coreprotect.lookup.GivableItems;
import net.coreprotect.lookup.LookupExecutor;
import net.coreprotect.message.Messages;
import net.coreprotect.permission.LookupPermissions;
import net.coreprotect.permission.Permissions;
import net.coreprotect.platform.PlatformSender;
import net.coreprotect.rollback.model.DataFields;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;

/**
 * Bound to one plugin instance; all sessions it keeps are per instance, while the summary gate and
 * summary thread below are shared by every instance.
 */
public final class HytaleLookupExecutor implements LookupExecutor {
    /**
     * Upper bound on rows fetched from each table by the row-store scans; paging and match counts
     * on those stores only see rows inside this cap.
     */
    private static final int MAX_SCAN_ROWS = 25000;
    /**
     * Query timeout, in seconds, applied to the count queries and the summary queries, which can
     * touch every matching row.
     */
    private static final int SUMMARY_QUERY_TIMEOUT_SECONDS = 30;
    /**
     * Marker text put in summary SQL where the DuckDB log source belongs;
     * materializeDuckDbSummarySources replaces it with a spatially filtered table name before
     * execution.
     */
    private static final String DUCKDB_LOG_SUMMARY_SOURCE = "__COREPROTECT_DUCKDB_LOG_SUMMARY_SOURCE__";
    private static final String DUCKDB_CONTAINER_SUMMARY_SOURCE =
            "__COREPROTECT_DUCKDB_CONTAINER_SUMMARY_SOURCE__";
    /**
     * True while a summary lookup is queued or running, so at most one summary runs at a time
     * across all senders.
     */
    private static final AtomicBoolean SUMMARY_LOOKUP_ACTIVE = new AtomicBoolean();
    /**
     * Single daemon thread for summary lookups, so queued work never keeps the JVM alive and
     * summaries run one after another.
     */
    private static final ExecutorService SUMMARY_EXECUTOR =
            Executors.newSingleThreadExecutor(task -> {
                var thread = new Thread(task, "CoreProtect-Summary-Lookup");
                thread.setDaemon(true);
                return thread;
            });

    private final CoreProtectHytale plugin;
    /**
     * Holds each sender's last parsed lookup and, for columnar stores, the cursor of the last page
     * shown.
     */
    private final LookupSessionStore sessions = new LookupSessionStore();
    private final InspectSessionStore inspectSessions;

    public HytaleLookupExecutor(CoreProtectHytale plugin,
                                InspectSessionStore inspectSessions) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.inspectSessions =
                Objects.requireNonNull(inspectSessions, "inspectSessions");
    }

    /**
     * Plain lookup entry point; permissions come from the sender rather than being granted in
     * full.
     */
    @Override
    public void execute(PlatformSender sender, String label, List<String> args) {
        execute(sender, label, args, false);
    }

    /**
     * Near lookups are limited to players with the near permission; once admitted they run with
     * all lookup permissions, since the caller's permissions are not consulted.
     */
    @Override
    public void executeNear(PlatformSender sender, String label,
                            List<String> args) {
        if (!sender.isPlayer() || !Permissions.canUseNear(sender)) {
            sender.sendMessage(Messages.noPermission());
            return;
        }
        execute(sender, label, args, true);
    }

    /**
     * Shared path for both entry points. It validates and parses the arguments, serves page-only
     * requests from the stored session, and hands the narrowed request to dispatchLookup while
     * making sure the throttle claim is always released once.
     */
    private void execute(PlatformSender sender, String label,
                         List<String> args, boolean near) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(args, "args");
        // Requests carrying a sign action are refused before any throttle claim is taken.
        if (CommandParsing.hasSignAction(args)) {
            sender.sendMessage(Messages.prefixed(Phrase.ACTION_NOT_SUPPORTED));
            return;
        }
        // A null claim means the sender already holds one or the throttle refused, so the user
        // sees the busy message and nothing runs.
        var lookupClaim = CommandThrottle.tryAcquire(sender.identity(), CommandThrottle.LOOKUP_COMMAND_MILLIS);
        if (lookupClaim == null) {
            sender.sendMessage(Messages.prefixed(Phrase.DATABASE_BUSY));
            return;
        }
        // Becomes true only when dispatchLookup has handed the claim to the background summary
        // task, which then closes it; otherwise the finally block below closes it.
        boolean deferred = false;
        try {
            var config = plugin.runtime().config();
            if (config == null) {
                sender.sendMessage(Messages.coreNotReady());
                return;
            }
            LookupPermissions permissions = near
                    ? LookupPermissions.allowAll()
                    : Permissions.lookupPermissions(sender);
            // A request made only of page and row tokens reuses the previous lookup instead of
            // parsing a new one.
            var pageRequest = PageRequest.fromArgs(args);
            if (pageRequest.pageOnly) {
                var lookupSession = sessions.get(sender.identity());
                var inspectSession = inspectSessions.get(sender.identity());
                if (lookupSession == null && inspectSession == null) {
                    sender.sendMessage(Messages.prefixed(Phrase.LOOKUP_PREVIOUS_MISSING));
                    return;
                }
                // When both a lookup and an inspect session exist, the more recently updated one
                // decides which history is paged.
                if (shouldUseInspect(lookupSession, inspectSession)) {
                    executeInspectPage(sender, inspectSession, pageRequest, permissions);
                    return;
                }
                // The stored parse is the one saved before permission narrowing, so permissions
                // are applied again here for each page and follow any change since the first
                // request.
                var cached = lookupSession == null ? null
                        : lookupSession.parsed();
                if (cached == null) {
                    sender.sendMessage(Messages.prefixed(Phrase.LOOKUP_PREVIOUS_MISSING));
                    return;
                }
                // Only page and rows change; every other filter comes from the stored lookup.
                var parsed = cached.withPaging(pageRequest.page, pageRequest.rows);
                var limited = applyLookupPermissions(parsed, permissions);
                if (limited == null) {
                    sender.sendMessage(Messages.noPermission());
                    return;
                }
                deferred = dispatchLookup(sender, limited, permissions,
                        lookupClaim);
                return;
            }
            // Parsing uses the sender's world and location so that radius and world filters can be
            // resolved against where the sender stands.
            var parsed = Parsed.parse(args, sender.worldName(), sender.location(), config);
            if (parsed.errorMessage != null) {
                sender.sendMessage(Messages.prefixed(parsed.errorMessage));
                return;
            }
            // Message text filters are only allowed when the action filter names nothing but chat
            // and/or command.
            if (hasMessageFilter(parsed) && !allowsMessageFilter(parsed)) {
                sender.sendMessage(Messages.prefixed(ParseMessages.messageFilterIncompatible()));
                return;
            }
            // The session keeps the unrestricted parse; the narrowed copy below is used only for
            // this run.
            var sessionParsed = parsed.forSession();
            sessions.put(sender.identity(), sessionParsed);
            // A null result means the permissions leave nothing the sender may see.
            var limited = applyLookupPermissions(parsed, permissions);
            if (limited == null) {
                sender.sendMessage(Messages.noPermission());
                return;
            }
            deferred = dispatchLookup(sender, limited, permissions, lookupClaim);
        } finally {
            // Closing here in every case except a handed-off summary keeps the claim from leaking
            // on early returns and exceptions.
            if (!deferred) {
                lookupClaim.close();
            }
        }
    }

    /**
     * Returns true only when a summary task was queued and now owns the claim. Normal lookups run
     * on the calling thread, and a refused summary returns false so the caller closes the claim.
     */
    private boolean dispatchLookup(PlatformSender sender, Parsed parsed,
                                   LookupPermissions permissions,
                                   CommandThrottle.Claim lookupClaim) {
        if (!parsed.summary()) {
            executeLookupWithActiveDatabase(sender, parsed, permissions);
            return false;
        }
        // The compare-and-set lets one summary in at a time; a second sender, or the same one,
        // gets the busy message instead of queueing.
        if (!SUMMARY_LOOKUP_ACTIVE.compareAndSet(false, true)) {
            sender.sendMessage(Messages.prefixed(Phrase.DATABASE_BUSY));
            return false;
        }
        try {
            SUMMARY_EXECUTOR.execute(() -> {
                try {
                    // The summary runs while holding the lease from Consumer.acquireMaintenance,
                    // which try-with-resources releases before the gate is reopened.
                    try (var ignored = Consumer.acquireMaintenance(30000L)) {
                        executeLookupWithActiveDatabase(sender, parsed, permissions);
                    }
                } catch (Exception e) {
                    // The failure is passed to DuckDBRecovery first; the stack trace is printed
                    // only when no recovery was requested.
                    boolean recoveryRequested = DuckDBRecovery.request(e);
                    sender.sendMessage(Messages.prefixed(
                            Phrase.LOOKUP_FAILED,
                            e.getMessage()));
                    if (!recoveryRequested) e.printStackTrace();
                } finally {
                    // Clearing the gate and closing the claim here covers success, failure and the
                    // busy path inside the task alike.
                    SUMMARY_LOOKUP_ACTIVE.set(false);
                    lookupClaim.close();
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            SUMMARY_LOOKUP_ACTIVE.set(false);
            sender.sendMessage(Messages.prefixed(Phrase.DATABASE_BUSY));
            return false;
        } catch (RuntimeException | Error e) {
            SUMMARY_LOOKUP_ACTIVE.set(false);
            throw e;
        }
    }

    /**
     * Takes a read lease on the current database so that config and database stay consistent for
     * the whole lookup; a null lease means the core is not ready.
     */
    private void executeLookupWithActiveDatabase(PlatformSender sender,
                                                 Parsed parsed,
                                                 LookupPermissions permissions) {
        var databaseLease = plugin.runtime().tryAcquireDatabaseRead();
        if (databaseLease == null) {
            sender.sendMessage(Messages.coreNotReady());
            return;
        }
        try (databaseLease) {
            executeLookup(sender, databaseLease.config(),
                    databaseLease.database(), parsed, permissions);
        }
    }

    /**
     * Paged lookup over the log, container, chat, and command tables. Columnar databases resume
     * from the cursor stored for the previous page.
     */
    private void executeLookup(PlatformSender sender,
                               CoreProtectConfig config,
                               CoreProtectDatabase database,
                               Parsed parsed,
                               LookupPermissions permissions) {
        // A null table prefix becomes empty, giving bare names such as log and container.
        String prefix = Objects.requireNonNullElse(config.tablePrefixEffective(), "");
        String logTableName = prefix + "log";
        String containerTableName = prefix + "container";
        String chatTableName = prefix + "chat";
        String commandTableName = prefix + "command";
        // A null permissions argument is treated as full access, both here and in
        // applyLookupPermissions.
        LookupPermissions effectivePermissions = permissions == null
                ? LookupPermissions.allowAll()
                : permissions;

        long nowMillis = System.currentTimeMillis();
        // Example: with olderSeconds 7200 and no newer bound, the window is now minus 7,200,000 ms
        // up to now. With older 3600 and newer 7200 the two ends come out reversed and are swapped
        // below, so the window is always from the earlier instant to the later one.
        boolean hasTime = parsed.olderSeconds > 0L || parsed.newerSeconds > 0L;
        long fromMillis = 0L;
        long toMillis = 0L;
        if (hasTime) {
            fromMillis = nowMillis - (parsed.olderSeconds * 1000L);
            toMillis = nowMillis - (parsed.newerSeconds * 1000L);
            if (parsed.newerSeconds <= 0L) {
                toMillis = nowMillis;
            }
            if (toMillis < fromMillis) {
                long tmp = fromMillis;
                fromMillis = toMillis;
                toMillis = tmp;
            }
        }

        // The searching notice goes out before any query, so it appears even when the lookup later
        // fails.
        sender.sendMessage(Messages.prefixed(Phrase.LOOKUP_SEARCHING));

        // Summaries report their own results and never reach the paging logic below.
        if (parsed.summary()) {
            executeSummaryLookup(sender, database, prefix, parsed,
                    effectivePermissions, hasTime, fromMillis, toMillis);
            return;
        }

        // Count-only lookups print one total and skip fetching rows, headers and footers.
        if (parsed.countOnly) {
            try {
                long totalRows = queryLookupRecordCount(database, prefix, parsed, effectivePermissions,
                        hasTime, fromMillis, toMillis);
                sender.sendMessage(Messages.prefixed(Messages.rowsFound(totalRows)));
            } catch (Exception e) {
                boolean recoveryRequested = DuckDBRecovery.request(e);
                sender.sendMessage(Messages.prefixed(
                        Phrase.LOOKUP_FAILED,
                        e.getMessage()));
                if (!recoveryRequested) e.printStackTrace();
            }
            return;
        }

        // Zero-based row range for the page; for example page 3 with 10 rows gives rows 20 up to
        // but not including 30. The long cast keeps large page numbers from overflowing int.
        long pageStart = (long) (parsed.page - 1) * parsed.rowsPerPage;
        long pageEndExclusive = pageStart + parsed.rowsPerPage;

        // Reuse the previous page's cursor only when it directly precedes this page with the same size.
        LookupCursor cursor = null;
        // When no matching cursor exists, the columnar queries fall back to offset paging and
        // count the total again.
        if (database.isColumnar() && parsed.page > 1) {
            var session = sessions.get(sender.identity());
            if (session != null && session.cursor() != null
                    && session.cursor().page() == parsed.page - 1
                    && session.cursor().rowsPerPage() == parsed.rowsPerPage) {
                cursor = session.cursor();
            }
        }

        long nowSeconds = nowMillis / 1000L;
        var lookupResult = new LookupResult();
        lookupResult.sender = sender;
        // The source flags decide which tables are queried; a container filter sends the lookup
        // down the container branch only, even if log actions were also given.
        var sources = lookupSources(parsed);
        var logActionFilterLower = sources.logActionFilterLower();
        boolean includeChat = sources.includeChat();
        boolean includeCommand = sources.includeCommand();
        boolean containerFilterActive = sources.containerFilterActive();
        boolean includeChatCommand = sources.includeChatCommand();
        boolean includeContainer = sources.includeContainer();
        boolean includeLog = sources.includeLog();

        try {
            if (includeContainer) {
                // Columnar stores return only the requested page plus the total, so every returned
                // row is shown.
                if (database.isColumnar()) {
                    var page = queryColumnarContainerPage(database, prefix, parsed, hasTime,
                            fromMillis, toMillis, containerFilterActive, pageStart,
                            parsed.rowsPerPage, cursor);
                    // Set before the rows are read and replaced afterwards by the query's total,
                    // which is what drives the result and page checks at the end.
                    lookupResult.matched = 0L;
                    if (!page.rows().isEmpty()) {
                        lookupResult.lines.add(Messages.lookupResultsHeader());
                        lookupResult.any = true;
                        for (var row : page.rows()) {
                            int amount = row.amount == null ? 0 : row.amount;
                            boolean rolledBack = row.rolledBack != null && row.rolledBack != 0;
                            lookupResult.lines.add(formatContainerLine(
                                    row.loggedAtUtcMillis,
                                    nowSeconds,
                                    row.actor,
                                    row.action,
                                    row.itemType,
                                    amount,
                                    row.x,
                                    row.y,
                                    row.z,
                                    rolledBack,
                                    parsed.inventoryTokenPresent) + giveHint(sender,
                                            row.itemType, row.itemData, amount));
                        }
                    }
                    // On a resumed page the total comes from the cursor, because the resumed query
                    // only counts rows after the cursor. The value is clamped to int range before
                    // being stored.
                    lookupResult.matched = Math.toIntExact(Math.min(Integer.MAX_VALUE, cursor == null
                            ? page.totalRows() : cursor.totalRows()));
                    if (!page.rows().isEmpty()) {
                        var last = page.rows().get(page.rows().size() - 1);
                        // Source order 4 matches the constant that the ClickHouse container query
                        // gives every row, so the saved key lines up with that query's keyset
                        // ordering.
                        sessions.updateCursor(sender.identity(), new LookupCursor(
                                last.loggedAtUtcMillis, 4, last.rowId, parsed.page,
                                parsed.rowsPerPage, lookupResult.matched));
                    }
                } else {
                    // Row stores return up to MAX_SCAN_ROWS newest rows; type filters and paging
                    // are then applied here in memory.
                    var rows = queryContainerRows(database, containerTableName, parsed, hasTime,
                            fromMillis, toMillis, containerFilterActive);
                    for (var row : rows) {
                        // Rows lacking an actor, action or coordinate are skipped and do not count
                        // toward matches or page positions.
                        if (row.actor == null || row.action == null
                                || row.x == null || row.y == null || row.z == null) {
                            continue;
                        }
                        if (!matchesContainerFilters(row.itemType, parsed)) {
                            continue;
                        }
                        if (!lookupResult.any) {
                            lookupResult.lines.add(Messages.lookupResultsHeader());
                            lookupResult.any = true;
                        }
                        // Every match advances the counter, but only matches inside the page range
                        // produce a line, so matched ends as the total within the scanned rows.
                        if (lookupResult.matched >= pageStart && lookupResult.matched < pageEndExclusive) {
                            int amount = row.amount == null ? 0 : row.amount;
                            boolean rolledBack = row.rolledBack != null && row.rolledBack != 0;
                            lookupResult.lines.add(formatContainerLine(
                                    row.loggedAtUtcMillis,
                                    nowSeconds,
                                    row.actor,
                                    row.action,
                                    row.itemType,
                                    amount,
                                    row.x,
                                    row.y,
                                    row.z,
                                    rolledBack,
                                    parsed.inventoryTokenPresent) + giveHint(sender,
                                            row.itemType, row.itemData, amount));
                        }
                        lookupResult.matched++;
                    }
                }
            } else if (database.isColumnar()) {
                // The log, chat and command sources are paged together in one ordered result.
                var page = queryColumnarLogPage(database, prefix, parsed, sources,
                        hasTime, fromMillis, toMillis, pageStart, parsed.rowsPerPage, cursor);
                lookupResult.matched = 0L;
                if (!page.rows().isEmpty()) {
                    lookupResult.lines.add(Messages.lookupResultsHeader());
                    lookupResult.any = true;
                    // The range 0 to the page size makes processLogRows print every fetched row;
                    // its counter is then overwritten with the query total.
                    processLogRows(page.rows(), lookupResult, parsed, effectivePermissions, false,
                            0L, page.rows().size(), nowSeconds);
                }
                lookupResult.matched = Math.toIntExact(Math.min(Integer.MAX_VALUE, cursor == null
                        ? page.totalRows() : cursor.totalRows()));
                if (!page.rows().isEmpty()) {
                    var last = page.rows().get(page.rows().size() - 1);
                    // The cursor keeps the last row's timestamp, source order and id, because ties
                    // on time are broken by source order and then id.
                    sessions.updateCursor(sender.identity(), new LookupCursor(last.loggedAtUtcMillis,
                            last.sourceOrder, last.rowId, parsed.page,
                            parsed.rowsPerPage, lookupResult.matched));
                }
            } else {
                // Each row-store table is read separately with its own cap, then the rows are
                // merged into one list.
                var rows = new ArrayList<Row>();
                if (includeLog) {
                    rows.addAll(queryLogRows(database, logTableName, parsed, hasTime, fromMillis,
                            toMillis, logActionFilterLower));
                }
                if (includeChatCommand) {
                    if (includeChat) {
                        rows.addAll(queryMessageRows(database, chatTableName, "chat",
                                parsed, hasTime, fromMillis, toMillis));
                    }
                    if (includeCommand) {
                        rows.addAll(queryMessageRows(database, commandTableName, "command",
                                parsed, hasTime, fromMillis, toMillis));
                    }
                }
                if (!rows.isEmpty()) {
                    // Row-store rows have no ids here, so the merge orders only by newest
                    // timestamp; the order among rows with equal time is whatever the stable sort
                    // leaves after the reverse.
                    rows.sort(Comparator.comparingLong((Row row) -> row.loggedAtUtcMillis).reversed());
                    processLogRows(rows, lookupResult, parsed, effectivePermissions, false, pageStart,
                            pageEndExclusive, nowSeconds);
                }
            }
        } catch (Exception e) {
            boolean recoveryRequested = DuckDBRecovery.request(e);
            sender.sendMessage(Messages.prefixed(
                    Phrase.LOOKUP_FAILED,
                    e.getMessage()));
            if (!recoveryRequested) e.printStackTrace();
            return;
        }

        // A page past the last match gets a different message from an empty lookup. It is
        // checked first because columnar pages past the end return no rows, only the total.
        if (lookupResult.matched > 0 && pageStart >= lookupResult.matched) {
            sender.sendMessage(Messages.prefixed(Phrase.NO_RESULTS_PAGE));
            return;
        }
        // Both flags are checked so that a page where every row was skipped still reports no
        // results.
        if (!lookupResult.any || lookupResult.matched == 0) {
            sender.sendMessage(Messages.prefixed(Phrase.NO_RESULTS));
            return;
        }

        // Example: 45 matches at 10 rows per page gives ceil(4.5), which is 5 pages; the footer
        // appears only with more than one page.
        int totalPages = (int) Math.ceil(lookupResult.matched / (parsed.rowsPerPage + 0.0));
        if (totalPages > 1) {
            lookupResult.lines.add(Messages.lookupPageFooter(parsed.page, totalPages));
        }
        for (var line : lookupResult.lines) {
            sender.sendMessage(line);
        }
    }

    /**
     * Splits the parsed action filter into per-table decisions. For example a:chat,block_break
     * includes chat and the log with only block_break, while a:chat alone includes chat and leaves
     * out the log entirely.
     */
    private static LookupSources lookupSources(Parsed parsed) {
        var logActionFilterLower = parsed.actionFilterLower;
        // Chat and command live in their own tables, so they are taken out of the log action set,
        // which becomes null when nothing else remains.
        boolean includeChat = logActionFilterLower != null && logActionFilterLower.contains("chat");
        boolean includeCommand = logActionFilterLower != null && logActionFilterLower.contains("command");
        if (logActionFilterLower != null && (includeChat || includeCommand)) {
            var filtered = new LinkedHashSet<>(logActionFilterLower);
            filtered.remove("chat");
            filtered.remove("command");
            logActionFilterLower = filtered.isEmpty() ? null : filtered;
        }
        boolean logFilterActive = logActionFilterLower != null && !logActionFilterLower.isEmpty();
        boolean containerFilterActive = parsed.containerActionFilterLower != null
                && !parsed.containerActionFilterLower.isEmpty();
        boolean includeChatCommand = includeChat || includeCommand;
        // Containers are searched only when an action token was given and it produced container
        // actions.
        boolean includeContainer = parsed.actionTokenPresent && containerFilterActive;
        // The log is searched when no action token was given, when log actions remain, or when the
        // token left neither container, log nor message actions.
        boolean includeLog = !parsed.actionTokenPresent
                || logFilterActive
                || (!containerFilterActive && !logFilterActive && !includeChatCommand);
        return new LookupSources(logActionFilterLower, includeChat, includeCommand,
                containerFilterActive, includeChatCommand, includeContainer, includeLog);
    }

    /**
     * Counts matching records for count-only lookups and for the summary header, following the
     * same source choice as the row lookup.
     */
    private static long queryLookupRecordCount(CoreProtectDatabase database,
                                               String tablePrefix,
                                               Parsed parsed,
                                               LookupPermissions permissions,
                                               boolean hasTime,
                                               long fromMillis,
                                               long toMillis) {
        var sources = lookupSources(parsed);
        // Columnar stores reuse the page queries with offset 0 and limit 0, which only run their
        // count.
        if (database.isColumnar()) {
            return sources.includeContainer()
                    ? queryColumnarContainerPage(database, tablePrefix, parsed, hasTime, fromMillis,
                            toMillis, sources.containerFilterActive(), 0L, 0, null).totalRows()
                    : queryColumnarLogPage(database, tablePrefix, parsed, sources, hasTime, fromMillis,
                            toMillis, 0L, 0, null).totalRows();
        }
        // As in executeLookup, a container filter counts only the container table.
        if (sources.includeContainer()) {
            return querySourceRecordCount(database, tablePrefix, "container", parsed, permissions,
                    hasTime, fromMillis, toMillis, parsed.containerActionFilterLower);
        }
        long matched = 0L;
        if (sources.includeLog()) {
            matched += querySourceRecordCount(database, tablePrefix, "log", parsed, permissions,
                    hasTime, fromMillis, toMillis, sources.logActionFilterLower());
        }
        if (sources.includeChat()) {
            matched += querySourceRecordCount(database, tablePrefix, "chat", parsed, permissions,
                    hasTime, fromMillis, toMillis, null);
        }
        if (sources.includeCommand()) {
            matched += querySourceRecordCount(database, tablePrefix, "command", parsed, permissions,
                    hasTime, fromMillis, toMillis, null);
        }
        return matched;
    }

    /**
     * Counts one table family in SQL where possible. Message families return 0 without querying
     * when type filters rule out rows without a type, or when the family's action is not
     * permitted.
     */
    private static long querySourceRecordCount(CoreProtectDatabase database,
                                               String prefix,
                                               String family,
                                               Parsed parsed,
                                               LookupPermissions permissions,
                                               boolean hasTime,
                                               long fromMillis,
                                               long toMillis,
                                               Set<String> actions) {
        boolean log = family.equals("log");
        boolean container = family.equals("container");
        boolean materialFilter = !parsed.includeBlocksLower.isEmpty()
                || !parsed.excludeBlocksLower.isEmpty();
        // Chat and command rows have no type, so they are matched as the empty type; an include
        // filter therefore excludes them.
        if (!log && !container && (!matchesBlockFilters((String) null, parsed)
                || permissions != null && !permissions.allowsLogAction(family))) {
            return 0L;
        }
        // Log counts are grouped by action so per-action permissions can be applied to each group.
        // With a type filter, every row's data is fetched instead, because the type is parsed from
        // it in Java.
        String columns = log ? materialFilter ? "action,data" : "action,COUNT(*) AS record_count" : "COUNT(*)";
        var sql = new StringBuilder("SELECT ").append(columns)
                .append(" FROM ").append(prefix).append(family)
                .append(" WHERE actor IS NOT NULL AND x IS NOT NULL AND y IS NOT NULL AND z IS NOT NULL");
        var binds = new HashMap<String, Object>();
        appendCommonLookupFilters(sql, binds, parsed, hasTime, fromMillis, toMillis, database.type());
        if (!log && !container) {
            // For message tables, the text filter is applied through an id subquery on the same
            // table.
            appendMessageFilterSubquery(sql, binds, prefix + family, parsed.messagePrefixes, database.type());
        } else {
            sql.append(" AND action IS NOT NULL");
            appendRollbackFilter(sql, parsed);
            if (actions != null && !actions.isEmpty()) {
                sql.append(" AND LOWER(action) IN (<actions>)");
            }
        }
        // Container types use COALESCE so a null item type is compared as the empty string.
        if (container) {
            appendSummaryTypeFilters(sql, "COALESCE(item_type,'')", parsed);
        }
        if (log && !materialFilter) {
            sql.append(" GROUP BY action");
        }
        return database.jdbi().withHandle(handle -> {
            var query = handle.createQuery(sql.toString()).setQueryTimeout(SUMMARY_QUERY_TIMEOUT_SECONDS);
            bindCommonLookupFilters(query, binds, parsed);
            if ((log || container) && actions != null && !actions.isEmpty()) {
                query.bindList("actions", actions);
            }
            if (container) {
                if (!parsed.includeBlocksLower.isEmpty()) {
                    query.bindList("summaryIncludeTypes", parsed.includeBlocksLower);
                }
                if (!parsed.excludeBlocksLower.isEmpty()) {
                    query.bindList("summaryExcludeTypes", parsed.excludeBlocksLower);
                }
            }
            // Container and message counts come back as one scalar from COUNT(*).
            if (!log) return query.mapTo(Long.class).one();
            // The MySQL driver treats Integer.MIN_VALUE as a request to stream rows one at a time,
            // which matters when every log row is read for type filtering.
            query.setFetchSize(database.isMysql() ? Integer.MIN_VALUE : 1000);
            // Each mapped value is either a permitted group's count or, on the row-by-row path, 1
            // for a row whose type passes the filters and 0 otherwise; the stream sum gives the
            // total.
            try (var counts = query.map((rs, ctx) -> {
                String action = rs.getString("action");
                if (permissions != null && !permissions.allowsLogAction(action)) return 0L;
                if (!materialFilter) return rs.getLong("record_count");
                boolean message = "chat".equalsIgnoreCase(action)
                        || "command".equalsIgnoreCase(action);
                return (message ? matchesBlockFilters((String) null, parsed)
                        : matchesBlockFilters(DataFields.parse(rs.getString("data")), parsed))
                        ? 1L : 0L;
            }).stream()) {
                return counts.mapToLong(Long::longValue).sum();
            }
        });
    }

    /**
     * Counts the raw records first, then builds and pages the grouped summary, printing a header
     * with the record count followed by one line per actor and material.
     */
    private static void executeSummaryLookup(PlatformSender sender,
                                              CoreProtectDatabase database,
                                              String tablePrefix,
                                              Parsed parsed,
                                              LookupPermissions permissions,
                                              boolean hasTime,
                                              long fromMillis,
                                              long toMillis) {
        long totalRows = 0L;
        long pageStart = (long) (parsed.page - 1) * parsed.rowsPerPage;
        long recordRows;
        List<SummaryRow> rows = List.of();
        try {
            recordRows = queryLookupRecordCount(database, tablePrefix, parsed, permissions,
                    hasTime, fromMillis, toMillis);
            // No matching records means the grouped query is not built at all.
            if (recordRows == 0L) { sender.sendMessage(Messages.prefixed(Phrase.NO_RESULTS)); return; }
            var summary = buildSummaryQuery(database, tablePrefix, parsed, hasTime, fromMillis, toMillis);
            // A null summary means no block or container actions were selected; the total stays 0
            // and only the record count is printed.
            if (summary != null) {
                // Where window functions exist, one query returns both the page and the group
                // total.
                if (supportsSummaryWindowFunctions(database)) {
                    var page = querySummaryPage(database, summary, parsed, pageStart,
                            parsed.rowsPerPage);
                    totalRows = page.totalRows;
                    rows = page.rows;
                    // A page past the end returns no rows and so no total; the separate count then
                    // tells an empty summary apart from a page beyond the last.
                    if (rows.isEmpty() && pageStart > 0 && totalRows == 0) {
                        totalRows = querySummaryRowCount(database, summary, parsed);
                    }
                } else {
                    // Without window functions the groups are counted first, and rows are fetched
                    // only when the page starts inside that count.
                    totalRows = querySummaryRowCount(database, summary, parsed);
                    rows = pageStart < totalRows
                            ? querySummaryRows(database, summary, parsed, pageStart, parsed.rowsPerPage)
                            : List.of();
                }
            }
        } catch (Exception e) {
            boolean recoveryRequested = DuckDBRecovery.request(e);
            sender.sendMessage(Messages.prefixed(Phrase.LOOKUP_FAILED, e.getMessage()));
            if (!recoveryRequested) e.printStackTrace();
            return;
        }

        // A page past the end is reported only after page 1; on page 1 an empty grouping falls
        // through to the plain record count.
        if (pageStart >= totalRows && parsed.page > 1) {
            sender.sendMessage(Messages.prefixed(Phrase.NO_RESULTS_PAGE));
            return;
        }
        if (totalRows == 0L) {
            sender.sendMessage(Messages.prefixed(Messages.rowsFound(recordRows)));
            return;
        }

        sender.sendMessage(Messages.lookupSummaryHeader(recordRows));
        for (var row : rows) sender.sendMessage(formatSummaryLine(row));
        int totalPages = (int) Math.ceil(totalRows / (parsed.rowsPerPage + 0.0));
        if (totalPages > 1) sender.sendMessage(Messages.lookupPageFooter(parsed.page, totalPages));
    }

    /**
     * Counts grouped rows. On DuckDB it counts over the two materialized stages, with the spatial
     * tables put in first; elsewhere it wraps the grouped SQL.
     */
    private static long querySummaryRowCount(CoreProtectDatabase database, SummaryQuery summary,
                                             Parsed parsed) {
        return database.jdbi().withHandle(handle -> {
            String sql;
            if (summary.duckDbContributionsSql != null) {
                String contributions = materializeDuckDbSummarySources(
                        summary.duckDbContributionsSql, database, handle, parsed);
                String groups = materializeDuckDbSummarySources(
                        summary.duckDbGroupsSql, database, handle, parsed);
                sql = "WITH summary_contributions AS MATERIALIZED (" + contributions
                        + "),summary_groups AS MATERIALIZED (" + groups
                        + ") SELECT COUNT(*) FROM summary_groups";
            } else {
                sql = "SELECT COUNT(*) FROM (" + summary.groupedSql + ") summary_groups";
            }
            var query = handle.createQuery(sql)
                    .setQueryTimeout(SUMMARY_QUERY_TIMEOUT_SECONDS);
            bindSummaryQuery(query, summary, parsed);
            return query.mapTo(long.class).one();
        });
    }

    /**
     * Fetches one page of groups with the group total carried on each row; rows whose material is
     * null are dropped, since on DuckDB an empty page still yields one such row holding the total.
     */
    private static SummaryPage querySummaryPage(CoreProtectDatabase database,
                                                SummaryQuery summary,
                                                Parsed parsed,
                                                long offset,
                                                int limit) {
        return database.jdbi().withHandle(handle -> {
            String sql = materializeDuckDbSummarySources(
                    summaryRowsSql(summary, true), database, handle, parsed);
            var query = handle.createQuery(sql)
                    .setQueryTimeout(SUMMARY_QUERY_TIMEOUT_SECONDS);
            bindSummaryQuery(query, summary, parsed);
            query.bind("limit", limit);
            query.bind("offset", Math.max(0L, offset));
            var mapped = query.map((rs, ctx) -> summaryRow(rs)).list();
            // Every row carries the same total, so the first row's value is used; no rows means 0.
            long totalRows = mapped.isEmpty() ? 0L : mapped.get(0).totalRows;
            var rows = mapped.stream()
                    .filter(row -> row.materialType != null)
                    .toList();
            return new SummaryPage(totalRows, rows);
        });
    }

    /**
     * Page fetch for databases without window functions; every row reports a total of 0, which the
     * caller does not use.
     */
    private static List<SummaryRow> querySummaryRows(CoreProtectDatabase database,
                                                     SummaryQuery summary,
                                                     Parsed parsed,
                                                     long offset,
                                                     int limit) {
        return database.jdbi().withHandle(handle -> {
            String sql = materializeDuckDbSummarySources(
                    summaryRowsSql(summary, false), database, handle, parsed);
            var query = handle.createQuery(sql)
                    .setQueryTimeout(SUMMARY_QUERY_TIMEOUT_SECONDS);
            bindSummaryQuery(query, summary, parsed);
            query.bind("limit", limit);
            query.bind("offset", Math.max(0L, offset));
            return query.map((rs, ctx) -> summaryRow(rs)).list();
        });
    }

    /**
     * Groups are ordered by the size of the net change, then by actor and material ignoring case.
     * The DuckDB variant joins a one-row count to the page so the total survives when the page is
     * empty.
     */
    private static String summaryRowsSql(SummaryQuery summary, boolean includeTotalRows) {
        if (includeTotalRows && summary.duckDbContributionsSql != null) {
            return "WITH summary_contributions AS MATERIALIZED ("
                    + summary.duckDbContributionsSql
                    + "),summary_groups AS MATERIALIZED ("
                    + summary.duckDbGroupsSql
                    + "),summary_stats AS (SELECT COUNT(*) AS total_rows FROM summary_groups)"
                    + ",page_rows AS (SELECT * FROM summary_groups"
                    + " ORDER BY ABS(net_amount) DESC,LOWER(actor) ASC,LOWER(material_type) ASC"
                    + " LIMIT :limit OFFSET :offset)"
                    + " SELECT page_rows.actor,page_rows.material_type,page_rows.removed_amount,"
                    + "page_rows.placed_amount,page_rows.net_amount,summary_stats.total_rows"
                    + " FROM summary_stats LEFT JOIN page_rows ON TRUE"
                    + " ORDER BY ABS(page_rows.net_amount) DESC,"
                    + "LOWER(page_rows.actor) ASC,LOWER(page_rows.material_type) ASC";
        }
        // COUNT(*) OVER() is computed before LIMIT and OFFSET, so each returned row holds the
        // number of all groups.
        String totalRows = includeTotalRows ? ",COUNT(*) OVER() AS total_rows" : ",0 AS total_rows";
        return "SELECT actor,material_type,removed_amount,placed_amount,net_amount"
                + totalRows
                + " FROM (" + summary.groupedSql + ") summary_groups"
                + " ORDER BY ABS(net_amount) DESC,LOWER(actor) ASC,LOWER(material_type) ASC"
                + " LIMIT :limit OFFSET :offset";
    }

    /**
     * Swaps the source markers for spatially filtered table names, using the same connection the
     * query will run on; the markers are only written under the same DuckDB, radius and world
     * conditions checked here.
     */
    private static String materializeDuckDbSummarySources(String sql,
                                                          CoreProtectDatabase database,
                                                          Handle handle,
                                                          Parsed parsed) {
        // Without a radius or world, buildSummaryQuery never wrote the markers, so the SQL is
        // returned unchanged.
        if (sql == null || !database.isDuckDB() || parsed.radius == null
                || parsed.worldName == null) {
            return sql;
        }
        String prefix = database.tablePrefix();
        String materialized = sql;
        if (materialized.contains(DUCKDB_LOG_SUMMARY_SOURCE)) {
            String logSource = DuckDBSpatialIndex.spatialTable(handle.getConnection(), prefix,
                    "log", "summary_log", parsed.worldName, parsed.radius.xMin,
                    parsed.radius.xMax, parsed.radius.zMin, parsed.radius.zMax);
            materialized = materialized.replace(DUCKDB_LOG_SUMMARY_SOURCE, logSource);
        }
        if (materialized.contains(DUCKDB_CONTAINER_SUMMARY_SOURCE)) {
            String containerSource = DuckDBSpatialIndex.spatialTable(handle.getConnection(), prefix,
                    "container", "summary_container", parsed.worldName, parsed.radius.xMin,
                    parsed.radius.xMax, parsed.radius.zMin, parsed.radius.zMax);
            materialized = materialized.replace(DUCKDB_CONTAINER_SUMMARY_SOURCE, containerSource);
        }
        return materialized;
    }

    /**
     * Reads one summary row; total_rows is present in both SQL shapes from summaryRowsSql.
     */
    private static SummaryRow summaryRow(ResultSet resultSet) throws SQLException {
        return new SummaryRow(
                resultSet.getString("actor"),
                resultSet.getString("material_type"),
                resultSet.getLong("removed_amount"),
                resultSet.getLong("placed_amount"),
                resultSet.getLong("net_amount"),
                resultSet.getLong("total_rows"));
    }

    /**
     * Columnar stores always take the window path. SQLite from 3.25, MariaDB from 10.2 and MySQL
     * from 8 are accepted; any other product, or an error while reading metadata, uses the
     * two-query path.
     */
    private static boolean supportsSummaryWindowFunctions(CoreProtectDatabase database) {
        if (database.isColumnar()) return true;
        try {
            return database.jdbi().withHandle(handle -> {
                var meta = handle.getConnection().getMetaData();
                String product = meta.getDatabaseProductName().toLowerCase(Locale.ROOT);
                int major = meta.getDatabaseMajorVersion();
                int minor = meta.getDatabaseMinorVersion();
                if (product.contains("sqlite")) {
                    return major > 3 || (major == 3 && minor >= 25);
                }
                if (product.contains("mariadb")) {
                    return major > 10 || (major == 10 && minor >= 2);
                }
                return product.contains("mysql") && major >= 8;
            });
        } catch (Exception e) {
            DuckDBRecovery.request(e);
            return false;
        }
    }

    /** Builds the per-actor, per-material summary from block and container contributions. */
    private static SummaryQuery buildSummaryQuery(CoreProtectDatabase database,
                                                   String tablePrefix,
                                                   Parsed parsed,
                                                   boolean hasTime,
                                                   long fromMillis,
                                                   long toMillis) {
        var blockActions = new LinkedHashSet<String>();
        boolean includeContainerLog = lookupSources(parsed).includeContainer();
        // Block contributions come only from actions named in the already narrowed action filter,
        // and only when the lookup is not a container lookup. Without an action token,
        // applyLookupPermissions has already filled in the default actions.
        if (parsed.actionFilterLower != null && !includeContainerLog) {
            if (parsed.actionFilterLower.contains("block_place")) blockActions.add("block_place");
            if (parsed.actionFilterLower.contains("block_break")) blockActions.add("block_break");
            for (var action : HistoryActions.SUMMARY) {
                if (parsed.actionFilterLower.contains(action)) blockActions.add(action);
            }
        }
        // Container contributions require an explicit action token that produced container
        // actions.
        var containerActions = parsed.actionTokenPresent && parsed.containerActionFilterLower != null
                ? parsed.containerActionFilterLower : Set.<String>of();
        var selects = new ArrayList<String>();
        var binds = new HashMap<String, Object>();
        if (!blockActions.isEmpty()) {
            // The material is taken from the log data column by the database-specific type
            // expression.
            String type = summaryLogTypeExpression(database.type());
            String logSource = database.isDuckDB() && parsed.radius != null
                    && parsed.worldName != null
                    ? DUCKDB_LOG_SUMMARY_SOURCE : tablePrefix + "log";
            String amount = LogDataSql.amountExpression(database.type());
            // Item and entity-container actions count their stored amount; every other action
            // counts as one.
            String quantity = "CASE WHEN LOWER(action) IN ('item_drop','item_pickup','item_destroy','entity_container_add','entity_container_remove') THEN "
                    + amount + " ELSE 1 END";
            // Example: an actor who placed 3 and broke 5 of one block gives three +1 and five -1
            // contributions, which group into removed 5, placed 3, net -2.
            var sql = new StringBuilder("SELECT actor,").append(type).append(" AS material_type,")
                    .append("(CASE WHEN LOWER(action) IN ('block_place','entity_spawn','item_pickup','entity_container_add') THEN 1 ELSE -1 END)*(")
                    .append(quantity).append(") AS delta FROM ").append(logSource)
                    .append(" WHERE actor IS NOT NULL AND action IS NOT NULL AND x IS NOT NULL AND y IS NOT NULL AND z IS NOT NULL");
            appendCommonLookupFilters(sql, binds, parsed, hasTime, fromMillis, toMillis,
                    database.type());
            appendRollbackFilter(sql, parsed);
            sql.append(database.isDuckDB()
                    ? " AND list_contains([<summaryBlockActions>], LOWER(action))"
                    : " AND LOWER(action) IN (<summaryBlockActions>)");
            appendSummaryTypeFilters(sql, type, parsed, database.isDuckDB());
            selects.add(sql.toString());
        }
        if (!containerActions.isEmpty()) {
            // From the inventory side, a container remove counts as positive and add as negative;
            // otherwise add is positive.
            String positive = parsed.inventoryTokenPresent ? "remove" : "add";
            String containerSource = database.isDuckDB() && parsed.radius != null
                    && parsed.worldName != null
                    ? DUCKDB_CONTAINER_SUMMARY_SOURCE : tablePrefix + "container";
            var sql = new StringBuilder("SELECT actor,item_type AS material_type,")
                    .append("CASE WHEN LOWER(action)='").append(positive).append("' THEN amount ELSE -amount END AS delta")
                    .append(" FROM ").append(containerSource)
                    .append(" WHERE actor IS NOT NULL AND action IS NOT NULL AND x IS NOT NULL AND y IS NOT NULL AND z IS NOT NULL");
            appendCommonLookupFilters(sql, binds, parsed, hasTime, fromMillis, toMillis,
                    database.type());
            appendRollbackFilter(sql, parsed);
            sql.append(database.isDuckDB()
                    ? " AND list_contains([<summaryContainerActions>], LOWER(action))"
                    : " AND LOWER(action) IN (<summaryContainerActions>)");
            appendSummaryTypeFilters(sql, "item_type", parsed, database.isDuckDB());
            selects.add(sql.toString());
        }
        // Null tells the caller that nothing is to be summarized.
        if (selects.isEmpty()) return null;
        String contributions = String.join(" UNION ALL ", selects);
        // Groups by lowercased actor and material so that case variants merge; MIN picks one
        // spelling of each to display.
        String groupedSelect =
                "SELECT MIN(actor) AS actor,MIN(material_type) AS material_type,SUM(CASE WHEN delta<0 THEN -delta ELSE 0 END) AS removed_amount,"
                        + "SUM(CASE WHEN delta>0 THEN delta ELSE 0 END) AS placed_amount,SUM(delta) AS net_amount FROM ";
        // Contributions with no material type are dropped before grouping.
        String groupedTail =
                " WHERE material_type IS NOT NULL AND material_type<>'' GROUP BY LOWER(actor),LOWER(material_type)";
        String grouped = groupedSelect + "(" + contributions + ") summary_contributions" + groupedTail;
        String duckDbGroups = groupedSelect + "summary_contributions" + groupedTail;
        // Only DuckDB gets the separate contribution and group SQL, which the callers wrap in
        // materialized CTEs.
        return new SummaryQuery(grouped, database.isDuckDB() ? contributions : null,
                database.isDuckDB() ? duckDbGroups : null, binds, blockActions, containerActions);
    }

    /** Pages log, chat, and command rows from a columnar database (ClickHouse, or DuckDB when selected). */
    private static LogPage queryColumnarLogPage(CoreProtectDatabase database,
                                               String prefix,
                                               Parsed parsed,
                                               LookupSources sources,
                                               boolean hasTime,
                                               long fromMillis,
                                               long toMillis,
                                               long offset,
                                               int limit,
                                               LookupCursor cursor) {
        // DuckDB has its own top-N plan; the rest of this method is the ClickHouse path.
        if (database.isDuckDB()) {
            return queryDuckDBLogPage(database, prefix, parsed, sources, hasTime, fromMillis,
                    toMillis, offset, limit, cursor);
        }
        // ClickHouse paging runs in two phases: key columns from every source are unioned and
        // paged, then full rows are read only for the chosen ids.
        return database.jdbi().withHandle(handle -> {
            var candidates = new ArrayList<String>();
            var filters = new HashMap<Integer, String>();
            var binds = new HashMap<String, Object>();
            // Sources 1, 2 and 3 are log, chat and command; this number is also the source_order
            // used for ordering and cursors. Message sources are skipped under an include type
            // filter, since they have no type.
            for (int source = 1; source <= 3; source++) {
                if ((source == 1 && !sources.includeLog())
                        || (source == 2 && !sources.includeChat())
                        || (source == 3 && !sources.includeCommand())
                        || (source != 1 && !parsed.includeBlocksLower.isEmpty())) continue;
                String family = source == 1 ? "log" : source == 2 ? "chat" : "command";
                // The time bounds are passed to lookupTable so it can choose the table to read for
                // that window.
                String table = database.lookupTable(family, hasTime ? fromMillis : null,
                        hasTime ? toMillis : null, null);
                var candidate = new StringBuilder("SELECT id,logged_at_utc,")
                        .append(source).append(" AS source_order FROM ").append(table);
                // Marks where the WHERE clause starts, so the same predicate text can be reused
                // for the detail query.
                int predicateStart = candidate.length();
                candidate.append(" WHERE 1=1");
                appendCommonLookupFilters(candidate, binds, parsed, hasTime,
                        fromMillis, toMillis, DatabaseType.CLICKHOUSE);
                candidate.append(" AND actor IS NOT NULL AND x IS NOT NULL AND y IS NOT NULL AND z IS NOT NULL");
                if (source == 1) {
                    candidate.append(" AND action IS NOT NULL");
                    appendRollbackFilter(candidate, parsed);
                    if (sources.logActionFilterLower() != null && !sources.logActionFilterLower().isEmpty()) {
                        candidate.append(" AND LOWER(action) IN (<actions>)");
                    }
                    // Takes the last space-separated token of data that starts with type= and has
                    // more than five characters, then drops those five; for data "a=1 type=stone"
                    // this gives stone. Chat and command actions give an empty type.
                    String type = "LOWER(if(LOWER(action) IN ('chat','command'),'',"
                            + "substring(arrayElement(arrayFilter(part -> startsWith(part,'type=') AND length(part)>5,"
                            + "splitByChar(' ',ifNull(data,''))),-1),6)))";
                    if (!parsed.includeBlocksLower.isEmpty()) {
                        candidate.append(" AND ").append(type).append(" IN (<includeTypes>)");
                    }
                    if (!parsed.excludeBlocksLower.isEmpty()) {
                        candidate.append(" AND ").append(type).append(" NOT IN (<excludeTypes>)");
                    }
                } else {
                    appendMessageFilterDirect(candidate, binds, parsed.messagePrefixes,
                            DatabaseType.CLICKHOUSE);
                }
                candidates.add(candidate.toString());
                // The saved predicate uses the same bind names as the candidate, so the detail
                // query can be bound the same way.
                filters.put(source, candidate.substring(predicateStart));
            }
            if (candidates.isEmpty()) return new LogPage(0L, List.of());
            // The action list is passed only when the log is included, since only the log
            // candidate refers to it.
            var page = queryClickHousePage(handle, String.join(" UNION ALL ", candidates),
                    binds, parsed, sources.includeLog() ? sources.logActionFilterLower() : null,
                    offset, limit, cursor);
            var rows = new ArrayList<Row>();
            for (int source = 1; source <= 3; source++) {
                int sourceOrder = source;
                var ids = page.keys.stream().filter(key -> key.sourceOrder == sourceOrder)
                        .map(PageKey::id).toList();
                if (ids.isEmpty()) continue;
                String family = source == 1 ? "log" : source == 2 ? "chat" : "command";
                // Message tables get the family name as their action and the message as data, so
                // they share the Row shape with log rows.
                String projection = source == 1
                        ? "action,data,rolled_back"
                        : "'" + family + "' AS action,message AS data,0 AS rolled_back";
                // The detail read is limited to the page's ids through lookupTable and filtered
                // again by the saved predicate.
                var detail = handle.createQuery("SELECT id,logged_at_utc,actor,x,y,z,"
                        + projection + " FROM " + database.lookupTable(family, null, null, ids)
                        + filters.get(source));
                bindClickHousePage(detail, binds, parsed, source == 1 ? sources.logActionFilterLower() : null);
                rows.addAll(detail.map((rs, ctx) -> new Row(rs.getLong("id"), sourceOrder,
                        rs.getLong("logged_at_utc"), rs.getString("actor"),
                        rs.getString("action"), readInteger(rs, "x"), readInteger(rs, "y"),
                        readInteger(rs, "z"), rs.getString("data"), readInteger(rs, "rolled_back"))).list());
            }
            // Rows from the separate detail queries are merged back into the newest-first order
            // used for paging: time, then source order, then id.
            rows.sort(Comparator.comparingLong((Row row) -> row.loggedAtUtcMillis)
                    .thenComparingInt(row -> row.sourceOrder)
                    .thenComparingLong(row -> row.rowId).reversed());
            return new LogPage(page.totalRows, rows);
        });
    }

    private static ContainerPage queryColumnarContainerPage(CoreProtectDatabase database,
                                                           String prefix,
                                                           Parsed parsed,
                                                           boolean hasTime,
                                                           long fromMillis,
                                                           long toMillis,
                                                           boolean actionFilterActive,
                                                           long offset,
                                                           int limit,
                                                           LookupCursor cursor) {
        if (database.isDuckDB()) {
            return queryDuckDBContainerPage(database, prefix, parsed, hasTime, fromMillis,
                    toMillis, actionFilterActive, offset, limit, cursor);
        }
        // ClickHouse container paging uses the same two-phase plan with a single source.
        return database.jdbi().withHandle(handle -> {
            String table = database.lookupTable("container", hasTime ? fromMillis : null,
                    hasTime ? toMillis : null, null);
            // The constant 4 keeps container keys apart from the log, chat and command source
            // numbers; executeLookup writes the same value into the saved cursor.
            var candidate = new StringBuilder("SELECT id,logged_at_utc,4 AS source_order FROM ")
                    .append(table);
            int predicateStart = candidate.length();
            candidate.append(" WHERE 1=1");
            var binds = new HashMap<String, Object>();
            appendCommonLookupFilters(candidate, binds, parsed, hasTime, fromMillis, toMillis,
                    DatabaseType.CLICKHOUSE);
            appendRollbackFilter(candidate, parsed);
            if (actionFilterActive) {
                candidate.append(" AND LOWER(action) IN (<actions>)");
            }
            if (!parsed.includeBlocksLower.isEmpty()) {
                candidate.append(" AND LOWER(COALESCE(item_type,'')) IN (<includeTypes>)");
            }
            if (!parsed.excludeBlocksLower.isEmpty()) {
                candidate.append(" AND LOWER(COALESCE(item_type,'')) NOT IN (<excludeTypes>)");
            }
            candidate.append(" AND actor IS NOT NULL AND action IS NOT NULL AND x IS NOT NULL AND y IS NOT NULL AND z IS NOT NULL");
            var page = queryClickHousePage(handle, candidate.toString(), binds, parsed,
                    actionFilterActive ? parsed.containerActionFilterLower : null,
                    offset, limit, cursor);
            if (page.keys.isEmpty()) return new ContainerPage(page.totalRows, List.of());
            var ids = page.keys.stream().map(PageKey::id).toList();
            // Full rows for the page's ids, ordered newest first with id as the tie-break.
            var detail = handle.createQuery("SELECT * FROM "
                    + database.lookupTable("container", null, null, ids)
                    + candidate.substring(predicateStart)
                    + " ORDER BY logged_at_utc DESC,id DESC");
            bindClickHousePage(detail, binds, parsed,
                    actionFilterActive ? parsed.containerActionFilterLower : null);
            var rows = detail.map((rs, ctx) -> new ContainerRow(rs.getLong("id"),
                    rs.getLong("logged_at_utc"), rs.getString("actor"),
                    rs.getString("action"), readInteger(rs, "x"), readInteger(rs, "y"),
                    readInteger(rs, "z"), rs.getString("item_type"),
                    rs.getString("item_data"), readInteger(rs, "amount"),
                    readInteger(rs, "rolled_back"))).list();
            return new ContainerPage(page.totalRows, rows);
        });
    }

    /**
     * Returns the total and the ids for one page. Without a cursor it counts all candidates and
     * uses LIMIT with OFFSET; with a cursor it reuses the stored total and seeks past the cursor
     * key instead.
     */
    private static ClickHousePage queryClickHousePage(Handle handle,
                                                      String candidates,
                                                      Map<String, Object> binds,
                                                      Parsed parsed,
                                                      Set<String> actions,
                                                      long offset,
                                                      int limit,
                                                      LookupCursor cursor) {
        // Negative bounds are rejected before any SQL is built.
        if (offset < 0 || limit < 0) {
            throw new IllegalArgumentException("Lookup page bounds must be non-negative");
        }
        long total;
        if (cursor == null) {
            var count = handle.createQuery("SELECT COUNT(*) FROM (" + candidates + ") lookup_records")
                    .setQueryTimeout(SUMMARY_QUERY_TIMEOUT_SECONDS);
            bindClickHousePage(count, binds, parsed, actions);
            total = count.mapTo(Long.class).one();
        } else {
            total = cursor.totalRows();
        }
        // Limit 0 is the count-only request; an offset at or past the total needs no page query.
        if (limit == 0 || offset >= total) return new ClickHousePage(total, List.of());
        var sql = new StringBuilder("SELECT id,source_order FROM (").append(candidates)
                .append(") lookup_records");
        if (cursor != null) {
            // The tuple comparison picks rows strictly after the cursor in the descending order,
            // so the last row of the previous page is not repeated.
            sql.append(" WHERE (logged_at_utc,source_order,id)<(:cursorTime,:cursorSource,:cursorId)");
        }
        sql.append(" ORDER BY logged_at_utc DESC,source_order DESC,id DESC LIMIT :limit");
        // The cursor already marks the page's start, so OFFSET is only used without one.
        if (cursor == null) sql.append(" OFFSET :offset");
        var query = handle.createQuery(sql.toString()).bind("limit", limit);
        if (cursor == null) query.bind("offset", offset);
        else query.bind("cursorTime", cursor.loggedAtUtc())
                .bind("cursorSource", cursor.sourceOrder())
                .bind("cursorId", cursor.rowId());
        bindClickHousePage(query, binds, parsed, actions);
        var keys = query.map((rs, ctx) -> new PageKey(rs.getLong("id"),
                rs.getInt("source_order"))).list();
        return new ClickHousePage(total, keys);
    }

    /**
     * Binds the shared filters, the optional action list and the include and exclude type lists
     * that the candidate SQL may refer to.
     */
    private static void bindClickHousePage(Query query,
                                           Map<String, Object> binds,
                                           Parsed parsed,
                                           Set<String> actions) {
        bindCommonLookupFilters(query, binds, parsed);
        if (actions != null && !actions.isEmpty()) query.bindList("actions", actions);
        bindMessageFilterLists(query, parsed);
    }

    /**
     * Key of one paged record: its id and its source number.
     */
    private record PageKey(long id, int sourceOrder) {}

    private record ClickHousePage(long totalRows, List<PageKey> keys) {}

    /**
     * Holds the grouped SQL and, on DuckDB, the two stage SQLs, with the binds and action lists
     * that bindSummaryQuery applies.
     */
    private record SummaryQuery(String groupedSql,
                                 String duckDbContributionsSql,
                                 String duckDbGroupsSql,
                                 Map<String, Object> binds,
                                 Set<String> blockActions,
                                 Set<String> containerActions) {}
    /**
     * Result of lookupSources: the log action set with chat and command removed, plus flags for
     * which tables are searched.
     */
    private record LookupSources(Set<String> logActionFilterLower,
                                 boolean includeChat,
                                 boolean includeCommand,
                                 boolean containerFilterActive,
                                 boolean includeChatCommand,
                                 boolean includeContainer,
                                 boolean includeLog) {}
    private record SummaryPage(long totalRows, List<SummaryRow> rows) {}
    private record SummaryRow(String actor, String materialType, long removedAmount,
                              long placedAmount, long netAmount, long totalRows) {}
    private record LogPage(long totalRows, List<Row> rows) {}
    private record ContainerPage(long totalRows, List<ContainerRow> rows) {}

    /** Pages log, chat, and command rows from DuckDB, keeping only the top candidates per page. */
    private static LogPage queryDuckDBLogPage(CoreProtectDatabase database,
                                              String prefix,
                                              Parsed parsed,
                                              LookupSources sources,
                                              boolean hasTime,
                                              long fromMillis,
                                              long toMillis,
                                              long offset,
                                              int limit,
                                              LookupCursor cursor) {
        return database.jdbi().withHandle(handle -> {
            var candidates = new ArrayList<String>();
            var queryBinds = new HashMap<String, Object>();
            if (sources.includeLog()) {
                // With a radius and world, the candidate reads from a spatially filtered table
                // instead of the full log table.
                String table = spatialTable(handle, prefix, "log", parsed);
                var sql = new StringBuilder("SELECT id,logged_at_utc,1 AS source_order FROM ")
                        .append(table)
                        .append(" WHERE 1=1");
                appendCommonLookupFilters(sql, queryBinds, parsed, hasTime, fromMillis, toMillis,
                        DatabaseType.DUCKDB);
                appendRollbackFilter(sql, parsed);
                if (sources.logActionFilterLower() != null && !sources.logActionFilterLower().isEmpty()) {
                    sql.append(" AND list_contains([<actions>], LOWER(action))");
                }
                sql.append(" AND actor IS NOT NULL AND action IS NOT NULL AND x IS NOT NULL AND y IS NOT NULL AND z IS NOT NULL");
                appendDuckDBTypeFilters(sql, parsed);
                candidates.add(sql.toString());
            }
            // Message sources are skipped under an include type filter, because they have no type
            // to match.
            if (sources.includeChat() && parsed.includeBlocksLower.isEmpty()) {
                candidates.add(duckMessageCandidate(handle, prefix, "chat", 2, parsed, hasTime,
                        fromMillis, toMillis, queryBinds));
            }
            if (sources.includeCommand() && parsed.includeBlocksLower.isEmpty()) {
                candidates.add(duckMessageCandidate(handle, prefix, "command", 3, parsed, hasTime,
                        fromMillis, toMillis, queryBinds));
            }
            if (candidates.isEmpty()) return new LogPage(0L, List.of());
            String candidateSql = String.join(" UNION ALL ", candidates);
            // Limit 0 only counts the matching candidates.
            if (limit == 0) {
                var count = handle.createQuery("SELECT COUNT(*) FROM (" + candidateSql + ") lookup_records")
                        .setQueryTimeout(SUMMARY_QUERY_TIMEOUT_SECONDS);
                bindCommonLookupFilters(count, queryBinds, parsed);
                if (sources.logActionFilterLower() != null && !sources.logActionFilterLower().isEmpty()
                        && sources.includeLog()) {
                    count.bindList("actions", sources.logActionFilterLower());
                }
                bindMessageFilterLists(count, parsed);
                return new LogPage(count.mapTo(Long.class).one(), List.of());
            }
            // With a cursor the offset is 0 because the cursor predicate already skips earlier
            // pages; addExact throws instead of wrapping on overflow.
            long safeOffset = cursor == null ? Math.max(0L, offset) : 0L;
            long pageStart = Math.addExact(safeOffset, 1L);
            long pageEnd = Math.addExact(safeOffset, limit);
            // Spelled-out keyset test equivalent to a descending tuple comparison on time, source
            // order and id.
            String cursorPredicate = cursor == null ? ""
                    : " WHERE logged_at_utc < :cursorTime OR (logged_at_utc = :cursorTime"
                    + " AND (source_order < :cursorSource OR (source_order = :cursorSource AND id < :cursorId)))";
            long candidateLimit = pageEnd;
            // After a cursor, the aggregate would count only the remaining rows, so the stored
            // total is used instead.
            String totalExpression = cursor == null ? "aggregate.total_rows" : ":cursorTotal";
            // The aggregate CTE counts all filtered candidates and collects the top rows; the
            // detail CTE joins each selected key back to its own table. LEFT JOIN ON TRUE from the
            // one-row aggregate keeps a row, with null details, when the page is empty, so the
            // total still comes back.
            String sql = "WITH candidates AS (" + candidateSql + ")"
                    + ", filtered_candidates AS (SELECT * FROM candidates" + cursorPredicate + ")"
                    + ", aggregate AS (SELECT COUNT(*) AS total_rows,"
                    + "max_by(struct_pack(source_order:=source_order,id:=id,logged_at_utc:=logged_at_utc),"
                    + "struct_pack(logged_at_utc:=logged_at_utc,source_order:=source_order,id:=id),:candidateLimit)"
                    + " AS top_rows FROM filtered_candidates)"
                    + ", selected AS (SELECT item.source_order,item.id,item.logged_at_utc"
                    + " FROM aggregate,UNNEST(aggregate.top_rows) AS u(item)"
                    + " ORDER BY item.logged_at_utc DESC,item.source_order DESC,item.id DESC"
                    + " LIMIT :limit OFFSET :offset)"
                    + ", detail_rows AS (SELECT selected.source_order,selected.id,selected.logged_at_utc,"
                    + "CASE WHEN selected.source_order=1 THEN log.actor WHEN selected.source_order=2 THEN chat.actor ELSE command.actor END AS actor,"
                    + "CASE WHEN selected.source_order=1 THEN log.action WHEN selected.source_order=2 THEN 'chat' ELSE 'command' END AS action,"
                    + "CASE WHEN selected.source_order=1 THEN log.x WHEN selected.source_order=2 THEN chat.x ELSE command.x END AS x,"
                    + "CASE WHEN selected.source_order=1 THEN log.y WHEN selected.source_order=2 THEN chat.y ELSE command.y END AS y,"
                    + "CASE WHEN selected.source_order=1 THEN log.z WHEN selected.source_order=2 THEN chat.z ELSE command.z END AS z,"
                    + "CASE WHEN selected.source_order=1 THEN log.data WHEN selected.source_order=2 THEN chat.message ELSE command.message END AS data,"
                    + "CASE WHEN selected.source_order=1 THEN log.rolled_back ELSE 0 END AS rolled_back"
                    + " FROM selected LEFT JOIN " + prefix + "log log ON selected.source_order=1 AND log.id=selected.id"
                    + " LEFT JOIN " + prefix + "chat chat ON selected.source_order=2 AND chat.id=selected.id"
                    + " LEFT JOIN " + prefix + "command command ON selected.source_order=3 AND command.id=selected.id)"
                    + " SELECT " + totalExpression + " AS total_rows,detail_rows.*"
                    + " FROM aggregate LEFT JOIN detail_rows ON TRUE"
                    + " ORDER BY detail_rows.logged_at_utc DESC,detail_rows.source_order DESC,detail_rows.id DESC";
            var query = handle.createQuery(sql).bind("candidateLimit", candidateLimit)
                    .bind("limit", limit)
                    .bind("offset", pageStart - 1L);
            if (cursor != null) {
                query.bind("cursorTime", cursor.loggedAtUtc())
                        .bind("cursorSource", cursor.sourceOrder())
                        .bind("cursorId", cursor.rowId())
                        .bind("cursorTotal", cursor.totalRows());
            }
            bindCommonLookupFilters(query, queryBinds, parsed);
            if (sources.logActionFilterLower() != null && !sources.logActionFilterLower().isEmpty()) {
                query.bindList("actions", sources.logActionFilterLower());
            }
            bindMessageFilterLists(query, parsed);
            // The total is carried on every row, including the placeholder row of an empty page.
            var totalHolder = new ArrayList<Long>(1);
            // The total is read from the first row; the row with null id, from an empty page,
            // gives no record.
            var rows = query.map((rs, ctx) -> {
                if (totalHolder.isEmpty()) {
                    totalHolder.add(rs.getLong("total_rows"));
                }
                if (rs.getObject("id") == null) {
                    return null;
                }
                return new Row(rs.getLong("id"), rs.getInt("source_order"), rs.getLong("logged_at_utc"),
                        rs.getString("actor"), rs.getString("action"), readInteger(rs, "x"),
                        readInteger(rs, "y"), readInteger(rs, "z"), rs.getString("data"),
                        readInteger(rs, "rolled_back"));
            }).list().stream().filter(Objects::nonNull).toList();
            // With no rows at all, the cursor's total, or 0, is used.
            long total = totalHolder.isEmpty()
                    ? (cursor == null ? 0L : cursor.totalRows())
                    : totalHolder.get(0);
            return new LogPage(total, rows);
        });
    }

    /**
     * Builds the key-only candidate for chat or command, applying the message text filter directly
     * on the message column instead of through a subquery.
     */
    private static String duckMessageCandidate(Handle handle, String prefix, String family, int sourceOrder,
            Parsed parsed, boolean hasTime, long fromMillis, long toMillis, Map<String, Object> binds) {
        var sql = new StringBuilder("SELECT id,logged_at_utc,").append(sourceOrder)
                .append(" AS source_order FROM ").append(spatialTable(handle, prefix, family, parsed))
                .append(" WHERE 1=1");
        appendCommonLookupFilters(sql, binds, parsed, hasTime, fromMillis, toMillis, DatabaseType.DUCKDB);
        appendMessageFilterDirect(sql, binds, parsed.messagePrefixes);
        sql.append(" AND actor IS NOT NULL AND x IS NOT NULL AND y IS NOT NULL AND z IS NOT NULL");
        return sql.toString();
    }

    /**
     * Same top-N plan as queryDuckDBLogPage for a single container source, keyed on time and id
     * only.
     */
    private static ContainerPage queryDuckDBContainerPage(CoreProtectDatabase database,
                                                         String prefix,
                                                         Parsed parsed,
                                                         boolean hasTime,
                                                         long fromMillis,
                                                         long toMillis,
                                                         boolean actionFilterActive,
                                                         long offset,
                                                         int limit,
                                                         LookupCursor cursor) {
        return database.jdbi().withHandle(handle -> {
            String table = spatialTable(handle, prefix, "container", parsed);
            var candidate = new StringBuilder("SELECT id,logged_at_utc FROM ").append(table)
                    .append(" WHERE 1=1");
            var binds = new HashMap<String, Object>();
            appendCommonLookupFilters(candidate, binds, parsed, hasTime, fromMillis, toMillis,
                    DatabaseType.DUCKDB);
            appendRollbackFilter(candidate, parsed);
            if (actionFilterActive) {
                candidate.append(" AND list_contains([<actions>], LOWER(action))");
            }
            appendDuckDBContainerTypeFilters(candidate, parsed);
            // Container candidates here also require a non-null item type.
            candidate.append(" AND actor IS NOT NULL AND action IS NOT NULL AND x IS NOT NULL AND y IS NOT NULL AND z IS NOT NULL AND item_type IS NOT NULL");
            if (limit == 0) {
                var count = handle.createQuery("SELECT COUNT(*) FROM (" + candidate + ") lookup_records")
                        .setQueryTimeout(SUMMARY_QUERY_TIMEOUT_SECONDS);
                bindCommonLookupFilters(count, binds, parsed);
                if (actionFilterActive) {
                    count.bindList("actions", parsed.containerActionFilterLower);
                }
                bindMessageFilterLists(count, parsed);
                return new ContainerPage(count.mapTo(Long.class).one(), List.of());
            }
            long safeOffset = cursor == null ? Math.max(0L, offset) : 0L;
            long pageStart = Math.addExact(safeOffset, 1L);
            long pageEnd = Math.addExact(safeOffset, limit);
            // Without source numbers, the keyset is time, then id.
            String cursorPredicate = cursor == null ? ""
                    : " WHERE logged_at_utc < :cursorTime OR (logged_at_utc = :cursorTime AND id < :cursorId)";
            String totalExpression = cursor == null ? "aggregate.total_rows" : ":cursorTotal";
            long candidateLimit = pageEnd;
            String sql = "WITH candidates AS (" + candidate + ")"
                    + ", filtered_candidates AS (SELECT * FROM candidates" + cursorPredicate + ")"
                    + ", aggregate AS (SELECT COUNT(*) AS total_rows,"
                    + "max_by(struct_pack(id:=id,logged_at_utc:=logged_at_utc),"
                    + "struct_pack(logged_at_utc:=logged_at_utc,id:=id),:candidateLimit)"
                    + " AS top_rows FROM filtered_candidates)"
                    + ", selected AS (SELECT item.id,item.logged_at_utc"
                    + " FROM aggregate,UNNEST(aggregate.top_rows) AS u(item)"
                    + " ORDER BY item.logged_at_utc DESC,item.id DESC LIMIT :limit OFFSET :offset)"
                    + ", detail_rows AS (SELECT selected.id,c.logged_at_utc,c.actor,c.action,c.x,c.y,c.z,"
                    + "c.item_type,c.item_data,c.amount,c.rolled_back"
                    + " FROM selected LEFT JOIN " + prefix + "container c ON c.id=selected.id)"
                    + " SELECT " + totalExpression + " AS total_rows,detail_rows.*"
                    + " FROM aggregate LEFT JOIN detail_rows ON TRUE"
                    + " ORDER BY detail_rows.logged_at_utc DESC,detail_rows.id DESC";
            var query = handle.createQuery(sql).bind("candidateLimit", candidateLimit)
                    .bind("limit", limit)
                    .bind("offset", pageStart - 1L);
            if (cursor != null) {
                query.bind("cursorTime", cursor.loggedAtUtc())
                        .bind("cursorId", cursor.rowId())
                        .bind("cursorTotal", cursor.totalRows());
            }
            bindCommonLookupFilters(query, binds, parsed);
            if (actionFilterActive) {
                query.bindList("actions", parsed.containerActionFilterLower);
            }
            bindMessageFilterLists(query, parsed);
            var totalHolder = new ArrayList<Long>(1);
            var rows = query.map((rs, ctx) -> {
                if (totalHolder.isEmpty()) {
                    totalHolder.add(rs.getLong("total_rows"));
                }
                if (rs.getObject("id") == null) {
                    return null;
                }
                return new ContainerRow(rs.getLong("id"), rs.getLong("logged_at_utc"),
                        rs.getString("actor"), rs.getString("action"), readInteger(rs, "x"),
                        readInteger(rs, "y"), readInteger(rs, "z"), rs.getString("item_type"),
                        rs.getString("item_data"), readInteger(rs, "amount"),
                        readInteger(rs, "rolled_back"));
            }).list().stream().filter(Objects::nonNull).toList();
            long total = totalHolder.isEmpty()
                    ? (cursor == null ? 0L : cursor.totalRows())
                    : totalHolder.get(0);
            return new ContainerPage(total, rows);
        });
    }

    /**
     * Uses a spatially filtered DuckDB table when a radius and world are set; otherwise the plain
     * table name.
     */
    private static String spatialTable(Handle handle, String prefix, String family, Parsed parsed) {
        if (parsed.radius == null || parsed.worldName == null) {
            return prefix + family;
        }
        return DuckDBSpatialIndex.spatialTable(handle.getConnection(), prefix, family, "spatial_" + family,
                parsed.worldName, parsed.radius.xMin, parsed.radius.xMax, parsed.radius.zMin, parsed.radius.zMax);
    }

    /**
     * Filters on the type taken from data only when data starts with type=. For data "type=stone
     * x=1" the space is at position 11, so substr(data,6,5) gives stone; data without that leading
     * field gives the empty type.
     */
    private static void appendDuckDBTypeFilters(StringBuilder sql, Parsed parsed) {
        if (parsed.includeBlocksLower.isEmpty() && parsed.excludeBlocksLower.isEmpty()) {
            return;
        }
        // Takes the value of a leading "type=" field in the data column.
        String type = "LOWER(CASE WHEN data LIKE 'type=%' THEN CASE WHEN strpos(data,' ')>0"
                + " THEN substr(data,6,strpos(data,' ')-6) ELSE substr(data,6) END ELSE '' END)";
        if (!parsed.includeBlocksLower.isEmpty()) {
            sql.append(" AND list_contains([<includeTypes>], ").append(type).append(')');
        }
        if (!parsed.excludeBlocksLower.isEmpty()) {
            sql.append(" AND NOT list_contains([<excludeTypes>], ").append(type).append(')');
        }
    }

    /**
     * The exclusion also requires a non-null item type, so rows without one are dropped under an
     * exclusion.
     */
    private static void appendDuckDBContainerTypeFilters(StringBuilder sql, Parsed parsed) {
        if (!parsed.includeBlocksLower.isEmpty()) {
            sql.append(" AND list_contains([<includeTypes>], LOWER(item_type))");
        }
        if (!parsed.excludeBlocksLower.isEmpty()) {
            sql.append(" AND (item_type IS NOT NULL AND NOT list_contains([<excludeTypes>], LOWER(item_type)))");
        }
    }

    /**
     * Binds the includeTypes and excludeTypes lists used by the type filters of the paging
     * queries.
     */
    private static void bindMessageFilterLists(Query query, Parsed parsed) {
        if (!parsed.includeBlocksLower.isEmpty()) query.bindList("includeTypes", parsed.includeBlocksLower);
        if (!parsed.excludeBlocksLower.isEmpty()) query.bindList("excludeTypes", parsed.excludeBlocksLower);
    }

    /**
     * DuckDB form of appendMessageFilterDirect.
     */
    private static void appendMessageFilterDirect(StringBuilder sql, Map<String, Object> binds,
            List<String> messagePrefixes) {
        appendMessageFilterDirect(sql, binds, messagePrefixes, DatabaseType.DUCKDB);
    }

    /**
     * Entries starting with "-" are exclusions and lose that sign; the rest are prefixes to match.
     * Both lists go to MessageFilterSql.
     */
    private static void appendMessageFilterDirect(StringBuilder sql, Map<String, Object> binds,
            List<String> messagePrefixes, DatabaseType type) {
        var included = messagePrefixes.stream()
                .filter(prefix -> !prefix.startsWith("-"))
                .toList();
        var excluded = messagePrefixes.stream()
                .filter(prefix -> prefix.startsWith("-"))
                .map(prefix -> prefix.substring(1))
                .toList();
        MessageFilterSql.append(sql, binds, included, excluded, type);
    }

    private static String summaryLogTypeExpression(DatabaseType databaseType) {
        return LogDataSql.typeExpression(databaseType);
    }

    private static void appendSummaryTypeFilters(StringBuilder sql, String typeExpression, Parsed parsed) {
        appendSummaryTypeFilters(sql, typeExpression, parsed, false);
    }

    /**
     * Adds the summary type filters, using list_contains on DuckDB and IN lists elsewhere, under
     * the summaryIncludeTypes and summaryExcludeTypes names that bindSummaryQuery binds.
     */
    private static void appendSummaryTypeFilters(StringBuilder sql, String typeExpression, Parsed parsed,
            boolean duckDB) {
        if (!parsed.includeBlocksLower.isEmpty()) {
            if (duckDB) {
                sql.append(" AND list_contains([<summaryIncludeTypes>], LOWER(").append(typeExpression).append("))");
            } else {
                sql.append(" AND LOWER(").append(typeExpression).append(") IN (<summaryIncludeTypes>)");
            }
        }
        if (!parsed.excludeBlocksLower.isEmpty()) {
            if (duckDB) {
                sql.append(" AND (").append(typeExpression)
                        .append(" IS NOT NULL AND NOT list_contains([<summaryExcludeTypes>], LOWER(")
                        .append(typeExpression).append(")))");
            } else {
                sql.append(" AND LOWER(").append(typeExpression).append(") NOT IN (<summaryExcludeTypes>)");
            }
        }
    }

    /**
     * Binds every name the summary SQL may contain; each list is bound only when non-empty,
     * matching the conditions under which its SQL was appended.
     */
    private static void bindSummaryQuery(Query query, SummaryQuery summary, Parsed parsed) {
        bindCommonLookupFilters(query, summary.binds, parsed);
        if (!summary.blockActions.isEmpty()) {
            query.bindList("summaryBlockActions", summary.blockActions);
        }
        if (!summary.containerActions.isEmpty()) {
            query.bindList("summaryContainerActions", summary.containerActions);
        }
        if (!parsed.includeBlocksLower.isEmpty()) {
            query.bindList("summaryIncludeTypes", parsed.includeBlocksLower);
        }
        if (!parsed.excludeBlocksLower.isEmpty()) {
            query.bindList("summaryExcludeTypes", parsed.excludeBlocksLower);
        }
    }

    /**
     * Example: removed 1200, placed 300 gives "-1,200 / +300 = -900" before the material's display
     * name; Locale.ROOT fixes the grouping separator to a comma.
     */
    private static String formatSummaryLine(SummaryRow row) {
        var net = (row.netAmount >= 0L ? "+" : "")
                + String.format(Locale.ROOT, "%,d", row.netAmount);
        return "\u00a73" + row.actor + "\u00a7f: "
                + "\u00a7c-" + String.format(Locale.ROOT, "%,d", row.removedAmount)
                + "\u00a77 / "
                + "\u00a7a+" + String.format(Locale.ROOT, "%,d", row.placedAmount)
                + "\u00a7f = " + net + " \u00a73"
                + BlockTypeKeyResolver.toDisplayName(row.materialType) + "\u00a7f";
    }

    /**
     * Row-store container scan, newest first, capped at MAX_SCAN_ROWS; type filters are applied
     * afterwards in Java by matchesContainerFilters.
     */
    private static List<ContainerRow> queryContainerRows(CoreProtectDatabase database, String tableName,
            Parsed parsed, boolean hasTime, long fromMillis, long toMillis,
            boolean actionFilterActive) {
        var sql = new StringBuilder(
                "SELECT logged_at_utc, actor, action, x, y, z, item_type, item_data, amount, rolled_back FROM ")
                .append(tableName)
                .append(" WHERE 1=1");
        var binds = new HashMap<String, Object>();
        appendCommonLookupFilters(sql, binds, parsed, hasTime, fromMillis, toMillis, database.type());
        appendRollbackFilter(sql, parsed);
        if (actionFilterActive) {
            sql.append(" AND LOWER(action) IN (<actions>)");
        }
        sql.append(" ORDER BY logged_at_utc DESC,id DESC LIMIT ").append(MAX_SCAN_ROWS);

        return database.jdbi().withHandle(handle -> {
            var query = handle.createQuery(sql.toString());
            bindCommonLookupFilters(query, binds, parsed);
            if (actionFilterActive) {
                query.bindList("actions", parsed.containerActionFilterLower);
            }
            return query.map((rs, ctx) -> new ContainerRow(
                    rs.getLong("logged_at_utc"),
                    rs.getString("actor"),
                    rs.getString("action"),
                    readInteger(rs, "x"),
                    readInteger(rs, "y"),
                    readInteger(rs, "z"),
                    rs.getString("item_type"),
                    rs.getString("item_data"),
                    readInteger(rs, "amount"),
                    readInteger(rs, "rolled_back")
            )).list();
        });
    }

    /**
     * Row-store chat or command scan that reshapes each message into a Row, with the family as its
     * action and 0 as its rollback flag.
     */
    private static List<Row> queryMessageRows(CoreProtectDatabase database, String tableName,
            String action, Parsed parsed, boolean hasTime, long fromMillis, long toMillis) {
        var sql = new StringBuilder(
                "SELECT logged_at_utc, actor, '").append(action)
                .append("' AS action, x, y, z, message AS data, 0 AS rolled_back FROM ")
                .append(tableName)
                .append(" WHERE 1=1");
        var binds = new HashMap<String, Object>();
        appendCommonLookupFilters(sql, binds, parsed, hasTime, fromMillis, toMillis, database.type());
        appendMessageFilterSubquery(sql, binds, tableName, parsed.messagePrefixes, database.type());
        sql.append(" ORDER BY logged_at_utc DESC,id DESC LIMIT ").append(MAX_SCAN_ROWS);

        return database.jdbi().withHandle(handle -> {
            var query = handle.createQuery(sql.toString());
            bindCommonLookupFilters(query, binds, parsed);
            return query.map((rs, ctx) -> new Row(
                    rs.getLong("logged_at_utc"),
                    rs.getString("actor"),
                    rs.getString("action"),
                    readInteger(rs, "x"),
                    readInteger(rs, "y"),
                    readInteger(rs, "z"),
                    rs.getString("data"),
                    readInteger(rs, "rolled_back")
            )).list();
        });
    }

    /**
     * Row-store log scan; type filters are applied afterwards in processLogRows after data is
     * parsed.
     */
    private static List<Row> queryLogRows(CoreProtectDatabase database, String tableName, Parsed parsed,
            boolean hasTime, long fromMillis, long toMillis, Set<String> actionFilterLower) {
        var sql = new StringBuilder(
                "SELECT logged_at_utc, actor, action, x, y, z, data, rolled_back FROM ")
                .append(tableName)
                .append(" WHERE 1=1");
        var binds = new HashMap<String, Object>();
        appendCommonLookupFilters(sql, binds, parsed, hasTime, fromMillis, toMillis, database.type());
        appendRollbackFilter(sql, parsed);
        boolean logFilterActive = actionFilterLower != null && !actionFilterLower.isEmpty();
        if (logFilterActive) {
            sql.append(" AND LOWER(action) IN (<actions>)");
        }
        sql.append(" ORDER BY logged_at_utc DESC,id DESC LIMIT ").append(MAX_SCAN_ROWS);

        return database.jdbi().withHandle(handle -> {
            var query = handle.createQuery(sql.toString());
            bindCommonLookupFilters(query, binds, parsed);
            if (logFilterActive) {
                query.bindList("actions", actionFilterLower);
            }
            return query.map((rs, ctx) -> new Row(
                    rs.getLong("logged_at_utc"),
                    rs.getString("actor"),
                    rs.getString("action"),
                    readInteger(rs, "x"),
                    readInteger(rs, "y"),
                    readInteger(rs, "z"),
                    rs.getString("data"),
                    readInteger(rs, "rolled_back")
            )).list();
        });
    }

    /**
     * Accepts any numeric JDBC type, narrowing wider numbers with intValue; null or a non-numeric
     * value gives null.
     */
    private static Integer readInteger(ResultSet rs, String column) throws SQLException {
        Object value = rs.getObject(column);
        if (value == null) {
            return null;
        }
        if (value instanceof Integer i) return i;
        if (value instanceof Number n) return n.intValue();
        return null;
    }

    private static boolean hasMessageFilter(Parsed parsed) {
        return parsed != null && !parsed.messagePrefixes.isEmpty();
    }

    /**
     * True only when the action token names chat and/or command and nothing else, and no container
     * filter was parsed.
     */
    private static boolean allowsMessageFilter(Parsed parsed) {
        if (parsed == null || !parsed.actionTokenPresent
                || parsed.actionFilterLower == null
                || parsed.actionFilterLower.isEmpty()
                || parsed.containerActionFilterLower != null) {
            return false;
        }
        for (var action : parsed.actionFilterLower) {
            if (!"chat".equals(action) && !"command".equals(action)) return false;
        }
        return true;
    }

    /**
     * Overload that builds the SQLite form of the message filter.
     */
    static void appendMessageFilterSubquery(StringBuilder sql,
                                            Map<String, Object> binds,
                                            String tableName,
                                            List<String> messagePrefixes) {
        appendMessageFilterSubquery(sql, binds, tableName, messagePrefixes,
                DatabaseType.SQLITE);
    }

    /**
     * Appends include prefixes as one OR group and then each exclusion as its own AND clause; an
     * empty or null list appends nothing.
     */
    static void appendMessageFilterSubquery(StringBuilder sql,
                                            Map<String, Object> binds,
                                            String tableName,
                                            List<String> messagePrefixes,
                                            DatabaseType databaseType) {
        if (messagePrefixes == null || messagePrefixes.isEmpty()) {
            return;
        }
        Objects.requireNonNull(databaseType, "databaseType");
        List<String> included = messagePrefixes.stream()
                .filter(prefix -> !prefix.startsWith("-"))
                .toList();
        appendMessagePrefixSubquery(sql, binds, tableName, included, databaseType);
        appendMessageExclusions(sql, binds, messagePrefixes, databaseType);
    }

    /**
     * Each prefix is tested twice: against the first 16 code points of the message and against the
     * whole message. Prefixes are ORed together.
     */
    private static void appendMessagePrefixSubquery(StringBuilder sql,
                                                    Map<String, Object> binds,
                                                    String tableName,
                                                    List<String> messagePrefixes,
                                                    DatabaseType databaseType) {
        if (messagePrefixes.isEmpty()) return;
        boolean clickHouse = databaseType.isClickHouse();
        boolean duckDB = databaseType.isDuckDB();
        String prefixFunction = clickHouse
                ? "substringUTF8(message, 1, 16)" : "substr(message, 1, 16)";
        // ClickHouse and DuckDB use ILIKE; other databases use LIKE with '~' as the escape
        // character, which the bound patterns must use as well.
        String operator = clickHouse || duckDB ? " ILIKE :" : " LIKE :";
        String escaping = clickHouse ? "" : " ESCAPE '~'";
        if (duckDB) {
            sql.append(" AND (");
            for (int i = 0; i < messagePrefixes.size(); i++) {
                if (i > 0) sql.append(" OR ");
                String message = messagePrefixes.get(i);
                String first16Name = "messagePrefix16_" + i;
                String fullName = "messagePrefix_" + i;
                sql.append('(').append(prefixFunction).append(operator).append(first16Name)
                        .append(escaping).append(" AND message").append(operator)
                        .append(fullName).append(escaping).append(')');
                // Bind names carry the prefix's position so several prefixes can share one
                // statement.
                binds.put(first16Name, likePrefixPattern(firstCodePoints(message, 16)));
                binds.put(fullName, likePrefixPattern(message));
            }
            sql.append(')');
            return;
        }
        // Outside DuckDB the match runs in an id subquery against the same table.
        sql.append(" AND id IN (SELECT id FROM ").append(tableName).append(" WHERE ");
        for (int i = 0; i < messagePrefixes.size(); i++) {
            if (i > 0) {
                sql.append(" OR ");
            }
            String message = messagePrefixes.get(i);
            String first16 = firstCodePoints(message, 16);
            String first16Name = "messagePrefix16_" + i;
            String fullName = "messagePrefix_" + i;
            sql.append('(').append(prefixFunction).append(operator).append(first16Name).append(escaping)
                    .append(" AND message").append(operator).append(fullName).append(escaping).append(')');
            binds.put(first16Name, likePrefixPattern(first16, clickHouse));
            binds.put(fullName, likePrefixPattern(message, clickHouse));
        }
        sql.append(')');
    }

    /**
     * Each "-" entry adds a NOT LIKE clause that also accepts a null message. The bind name uses
     * the entry's position in the full list, and its own name stem keeps it apart from the include
     * binds.
     */
    private static void appendMessageExclusions(StringBuilder sql,
                                                Map<String, Object> binds,
                                                List<String> messagePrefixes,
                                                DatabaseType databaseType) {
        String operator = databaseType.isColumnar()
                ? " NOT ILIKE :" : " NOT LIKE :";
        String escaping = databaseType.isClickHouse() ? "" : " ESCAPE '~'";
        for (int i = 0; i < messagePrefixes.size(); i++) {
            String value = messagePrefixes.get(i);
            if (!value.startsWith("-")) continue;
            String name = "messageExclude_" + i;
            sql.append(" AND (message IS NULL OR message").append(operator)
                    .append(name).append(escaping).append(')');
            binds.put(name, likePrefixPattern(
                    value.substring(1), databaseType.isClickHouse()));
        }
    }

    /**
     * SQLite-style prefix pattern, using the non-ClickHouse form of
     * MessageFilterSql.prefixPattern.
     */
    static String likePrefixPattern(String value) {
        return likePrefixPattern(value, false);
    }

    private static String likePrefixPattern(String value, boolean clickHouse) {
        return MessageFilterSql.prefixPattern(value, clickHouse);
    }

    /**
     * Cuts by code points rather than chars, so a surrogate pair is never split; a string of 16 or
     * fewer code points is returned unchanged.
     */
    static String firstCodePoints(String value, int maximumCodePoints) {
        if (value.codePointCount(0, value.length()) <= maximumCodePoints) {
            return value;
        }
        return value.substring(0, value.offsetByCodePoints(0, maximumCodePoints));
    }

    /**
     * Counts matches in list order and formats only those whose position falls inside the page
     * range, adding the header before the first match. The countOnly flag suppresses all output
     * but still counts.
     */
    private static void processLogRows(List<Row> rows, LookupResult lookupResult, Parsed parsed,
            LookupPermissions permissions, boolean countOnly, long pageStart,
            long pageEndExclusive, long nowSeconds) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        for (var row : rows) {
            if (row.actor == null || row.action == null || row.x == null || row.y == null || row.z == null) {
                continue;
            }
            // A disallowed action neither shows nor counts.
            if (permissions != null && !permissions.allowsLogAction(row.action)) {
                continue;
            }
            String effectiveAction = row.action.toLowerCase(Locale.ROOT);
            // Chat and command rows have no type, so they are matched as the empty type.
            if ("chat".equals(effectiveAction) || "command".equals(effectiveAction)) {
                if (!matchesBlockFilters((String) null, parsed)) {
                    continue;
                }
                if (!countOnly && !lookupResult.any) {
                    lookupResult.lines.add(Messages.lookupResultsHeader());
                    lookupResult.any = true;
                }
                if (!countOnly && lookupResult.matched >= pageStart && lookupResult.matched < pageEndExclusive) {
                    lookupResult.lines.add(formatChatLine(row.loggedAtUtcMillis, nowSeconds, row.actor,
                            row.data));
                }
                lookupResult.matched++;
                continue;
            }
            var fields = DataFields.parse(row.data);
            if (!matchesBlockFilters(fields, parsed)) {
                continue;
            }
            if (!countOnly && !lookupResult.any) {
                lookupResult.lines.add(Messages.lookupResultsHeader());
                lookupResult.any = true;
            }
            if (!countOnly && lookupResult.matched >= pageStart && lookupResult.matched < pageEndExclusive) {
                boolean rolledBack = row.rolledBack != null && row.rolledBack != 0;
                // Actions in HistoryActions.ALL use the history formatter; any other action uses
                // the block formatter.
                if (HistoryActions.ALL.contains(row.action)) {
                    lookupResult.lines.add(formatHistoryLine(row, nowSeconds, lookupResult.sender));
                } else {
                    lookupResult.lines.add(formatLegacyLine(row.loggedAtUtcMillis, nowSeconds,
                            row.actor, row.action, fields, row.x, row.y, row.z, rolledBack));
                }
            }
            lookupResult.matched++;
        }
    }

    /**
     * A row whose data has no type is matched as the empty type.
     */
    private static boolean matchesBlockFilters(DataFields fields, Parsed parsed) {
        String typeLower = fields == null || fields.type == null ? "" : fields.type.toLowerCase(Locale.ROOT);
        return matchesBlockFilters(typeLower, parsed);
    }

    /**
     * An empty include set admits every type; an empty exclude set rejects none. Matching is exact
     * on the lowercased value.
     */
    private static boolean matchesBlockFilters(String typeLower, Parsed parsed) {
        String normalized = typeLower == null ? "" : typeLower;
        if (!parsed.includeBlocksLower.isEmpty() && !parsed.includeBlocksLower.contains(normalized)) {
            return false;
        }
        if (!parsed.excludeBlocksLower.isEmpty() && parsed.excludeBlocksLower.contains(normalized)) {
            return false;
        }
        return true;
    }

    /**
     * Same rules as matchesBlockFilters, applied to container item types, with a null item type
     * treated as empty.
     */
    private static boolean matchesContainerFilters(String itemType, Parsed parsed) {
        String typeLower = itemType == null ? "" : itemType.toLowerCase(Locale.ROOT);
        if (!parsed.includeBlocksLower.isEmpty() && !parsed.includeBlocksLower.contains(typeLower)) {
            return false;
        }
        if (!parsed.excludeBlocksLower.isEmpty() && parsed.excludeBlocksLower.contains(typeLower)) {
            return false;
        }
        return true;
    }

    /**
     * Returns a copy whose log actions are cut to what the sender may see, or null when nothing
     * visible would remain or a container or inventory lookup is not allowed.
     */
    private static Parsed applyLookupPermissions(Parsed parsed, LookupPermissions permissions) {
        LookupPermissions effective = permissions == null
                ? LookupPermissions.allowAll()
                : permissions;
        var allowedLogActions = Permissions.allowedLogActions(effective);
        boolean logFilterActive = parsed.actionFilterLower != null && !parsed.actionFilterLower.isEmpty();
        boolean containerFilterActive = parsed.containerActionFilterLower != null && !parsed.containerActionFilterLower.isEmpty();

        Set<String> actionFilter = parsed.actionFilterLower;
        // Without an action token, block permission is required and the search uses the default
        // block actions.
        if (!parsed.actionTokenPresent) {
            if (!effective.block()) {
                return null;
            }
            actionFilter = defaultLogActions(effective);
            if (actionFilter.isEmpty()) {
                return null;
            }
        } else {
            // Requested log actions are intersected with the allowed ones; an empty intersection
            // denies the lookup.
            if (logFilterActive) {
                actionFilter = intersectActions(actionFilter, allowedLogActions);
                if (actionFilter.isEmpty()) {
                    return null;
                }
            } else if (!containerFilterActive) {
                if (allowedLogActions.isEmpty()) {
                    return null;
                }
                actionFilter = allowedLogActions;
            }

            // Container tokens need container permission and inventory tokens need inventory
            // permission.
            if (containerFilterActive) {
                if (parsed.containerTokenPresent && !effective.container()) {
                    return null;
                }
                if (parsed.inventoryTokenPresent && !effective.inventory()) {
                    return null;
                }
            }
        }

        return parsed.withFilters(actionFilter, parsed.containerActionFilterLower);
    }

    /**
     * Break and place come from block permission, and interaction from click permission.
     */
    private static Set<String> defaultLogActions(LookupPermissions permissions) {
        if (permissions == null) {
            return Set.of();
        }
        var actions = new LinkedHashSet<String>();
        if (permissions.block()) {
            actions.add("block_break");
            actions.add("block_place");
        }
        if (permissions.click()) {
            actions.add("block_interaction");
        }
        return actions;
    }

    /**
     * Returns an empty set when either side is empty or null, which the caller treats as denial.
     */
    private static Set<String> intersectActions(Set<String> actions, Set<String> allowed) {
        if (actions == null || actions.isEmpty() || allowed == null || allowed.isEmpty()) {
            return Set.of();
        }
        Set<String> filtered = new HashSet<>();
        for (String action : actions) {
            if (allowed.contains(action)) {
                filtered.add(action);
            }
        }
        return filtered;
    }

    /**
     * Formats entity and item history rows: the decoded data supplies the type, amount and entity
     * id, and item actions get a quantity and, for permitted players, a give hint.
     */
    private static String formatHistoryLine(Row row, long nowSeconds, PlatformSender sender) {
        var data = HistoryData.decode(row.data);
        String verb = switch (row.action) {
            case "entity_spawn" -> "spawned";
            case "entity_remove" -> "removed";
            case "entity_move" -> "moved";
            case "entity_interaction" -> "used";
            case "entity_kill" -> "killed";
            case "item_drop" -> "dropped";
            case "item_pickup" -> "picked up";
            case "item_destroy" -> "destroyed";
            case "entity_container_add" -> "added";
            case "entity_container_remove" -> "removed";
            // Any action without a verb in this list is shown as its raw name.
            default -> row.action;
        };
        boolean item = HistoryActions.isItem(row.action);
        String quantity = item ? "x" + data.amount() + " " : "";
        String identity = data.entityId() == null ? "" : " [" + data.entityId() + "]";
        String line = formatLegacyTimeSince(row.loggedAtUtcMillis, nowSeconds)
                + " \u00a73" + row.actor + "\u00a7f " + verb + " " + quantity + "\u00a73"
                + BlockTypeKeyResolver.toDisplayName(data.type()) + "\u00a77" + identity
                + " (x" + row.x + "/y" + row.y + "/z" + row.z + ")";
        return item ? line + giveHint(sender, data.type(), data.itemData(), data.amount()) : line;
    }

    /**
     * Formats log block rows with a symbol for place, break or other; unknown actions are shown by
     * their lowercased name.
     */
    private static String formatLegacyLine(long epochMillis, long nowSeconds, String actor, String action,
            DataFields fields, int x, int y, int z, boolean rolledBack) {
        String timeAgo = formatLegacyTimeSince(epochMillis, nowSeconds);
        String normalized = action.toLowerCase(Locale.ROOT);
        String tagColor;
        String tagSymbol;
        String verb;
        if ("block_place".equals(normalized)) {
            tagColor = "\u00a7a";
            tagSymbol = "+";
            verb = "placed";
        } else if ("block_break".equals(normalized)) {
            tagColor = "\u00a7c";
            tagSymbol = "-";
            verb = "broke";
        } else if ("block_interaction".equals(normalized)) {
            tagColor = "\u00a7f";
            tagSymbol = "-";
            verb = "used";
        } else {
            tagColor = "\u00a7f";
            tagSymbol = "-";
            verb = normalized;
        }

        String typeLower = BlockTypeKeyResolver.toDisplayName(fields.type);
        String tag = formatTag(tagColor, tagSymbol, rolledBack);
        String actorColored = "\u00a73" + actor + "\u00a7f";
        String targetColored = "\u00a73" + typeLower + "\u00a7f";
        String details = actorColored + " " + verb + " " + targetColored;
        return timeAgo + " " + tag + " " + details
                + "\u00a77 (x" + x + "/y" + y + "/z" + z + ")\u00a7f";
    }

    /**
     * Adds a give command hint only for players with coreprotect.give; the id comes from
     * GivableItems.register, and a null id means no hint.
     */
    private static String giveHint(PlatformSender sender, String itemType, String itemData, int amount) {
        if (sender == null || !sender.isPlayer()
                || !sender.hasPermission("coreprotect.give", false)) return "";
        Long id = GivableItems.register(itemType, itemData, amount);
        return id == null ? "" : "\u00a77 (/co give #" + id + ")";
    }

    /**
     * Formats one container row. From the inventory side, add and remove swap meaning, so an
     * inventory remove shows as added.
     */
    private static String formatContainerLine(long epochMillis, long nowSeconds, String actor, String action,
            String itemType, int amount, int x, int y, int z, boolean rolledBack,
            boolean inventoryPerspective) {
        String timeAgo = formatLegacyTimeSince(epochMillis, nowSeconds);
        String normalized = action == null ? "" : action.toLowerCase(Locale.ROOT);
        boolean add = inventoryPerspective ? "remove".equals(normalized) : "add".equals(normalized);
        boolean remove = inventoryPerspective ? "add".equals(normalized) : "remove".equals(normalized);
        String tagColor;
        String tagSymbol;
        String verb;
        if (add) {
            tagColor = "\u00a7a";
            tagSymbol = "+";
            verb = "added";
        } else if (remove) {
            tagColor = "\u00a7c";
            tagSymbol = "-";
            verb = "removed";
        } else {
            tagColor = "\u00a7f";
            tagSymbol = "-";
            // A blank action shows as "changed".
            verb = normalized.isEmpty() ? "changed" : normalized;
        }

        String itemLower = BlockTypeKeyResolver.toDisplayName(itemType);
        String tag = formatTag(tagColor, tagSymbol, rolledBack);
        // Negative amounts are shown as 0.
        String amountLabel = "x" + Math.max(0, amount);
        String actorColored = "\u00a73" + actor + "\u00a7f";
        String itemColored = "\u00a73" + itemLower + "\u00a7f";
        String details = actorColored + " " + verb + " " + amountLabel + " " + itemColored;
        return timeAgo + " " + tag + " " + details
                + "\u00a77 (x" + x + "/y" + y + "/z" + z + ")\u00a7f";
    }

    /**
     * A null message prints as empty text.
     */
    private static String formatChatLine(long epochMillis, long nowSeconds, String actor, String message) {
        String timeAgo = formatLegacyTimeSince(epochMillis, nowSeconds);
        String actorColored = "\u00a73" + actor + "\u00a7f";
        String content = message == null ? "" : message;
        return timeAgo + " \u00a7f- " + actorColored + ": \u00a7f" + content;
    }

    /**
     * Rolled-back rows get an extra formatting code around the symbol, and the color is repeated
     * after it.
     */
    private static String formatTag(String color, String symbol, boolean rolledBack) {
        if (!rolledBack) {
            return color + symbol;
        }
        return color + "\u00a7n" + symbol + color;
    }

    /**
     * Example: 90 s ago shows 1.50/m, 5400 s ago shows 1.50/h, and 129600 s ago shows 1.50/d. A
     * non-positive timestamp is treated as time 0, and a future one shows as 0.00/m.
     */
    private static String formatLegacyTimeSince(long epochMillis, long nowSeconds) {
        long resultSeconds = epochMillis <= 0L ? 0L : epochMillis / 1000L;
        double timeSinceSeconds = Math.max(0.0, nowSeconds - (resultSeconds + 0.0));
        double minutes = timeSinceSeconds / 60.0;
        DecimalFormat df = new DecimalFormat("0.00");
        if (minutes < 60.0) {
            return "\u00a77" + df.format(minutes) + "/m ago";
        }
        double hours = minutes / 60.0;
        if (hours < 24.0) {
            return "\u00a77" + df.format(hours) + "/h ago";
        }
        double days = hours / 24.0;
        return "\u00a77" + df.format(days) + "/d ago";
    }

    /**
     * An inspect session wins ties, so the later of the two histories is paged.
     */
    private static boolean shouldUseInspect(LookupSessionStore.Session lookupSession,
                                             InspectSessionStore.InspectSession inspectSession) {
        if (inspectSession == null) {
            return false;
        }
        if (lookupSession == null) {
            return true;
        }
        return inspectSession.updatedAt() >= lookupSession.updatedAt();
    }

    /**
     * Pages the stored inspect result at its recorded location, using the session's row count when
     * none is given and the block mode when the session has no mode.
     */
    private void executeInspectPage(PlatformSender sender,
                                    InspectSessionStore.InspectSession session,
                                    PageRequest pageRequest,
                                    LookupPermissions permissions) {
        if (session == null) {
            sender.sendMessage(Messages.prefixed(Phrase.LOOKUP_PREVIOUS_MISSING));
            return;
        }
        int page = pageRequest.page <= 0 ? 1 : pageRequest.page;
        int rows = pageRequest.rows <= 0 ? session.rowsPerPage() : pageRequest.rows;
        var mode = session.mode() == null ? InspectMode.BLOCK : session.mode();
        // The coreprotect.inspect permission grants full access here; otherwise the lookup
        // permissions are used, or full access when those are null.
        LookupPermissions effectivePermissions = sender != null
                && sender.hasPermission("coreprotect.inspect", false)
                ? LookupPermissions.allowAll()
                : permissions == null
                ? LookupPermissions.allowAll()
                : permissions;
        if (mode == InspectMode.CONTAINER && !effectivePermissions.allowsContainerLookup()) {
            sender.sendMessage(Messages.noPermission());
            return;
        }
        var allowedLogActions = Permissions.allowedLogActions(effectivePermissions);
        // Block-mode inspection only shows break, place and interaction; if none of them is
        // allowed the request is denied.
        if (mode == InspectMode.BLOCK) {
            allowedLogActions = filterInspectActions(allowedLogActions);
        }
        if (mode == InspectMode.BLOCK && allowedLogActions.isEmpty()) {
            sender.sendMessage(Messages.noPermission());
            return;
        }
        var databaseLease = plugin.runtime().tryAcquireDatabaseRead();
        if (databaseLease == null) {
            sender.sendMessage(Messages.coreNotReady());
            return;
        }
        try (databaseLease) {
            String prefix = Objects.requireNonNullElse(
                    databaseLease.config().tablePrefixEffective(), "");
            var lines = InspectLookup.lookup(
                    databaseLease.database(),
                    prefix + "log",
                    prefix + "container",
                    session.world(),
                    session.x(),
                    session.y(),
                    session.z(),
                    session.inspectedTypeLower(),
                    page,
                    rows,
                    mode,
                    allowedLogActions);
            for (var line : lines) {
                sender.sendMessage(line);
            }
        } catch (Exception e) {
            boolean recoveryRequested = DuckDBRecovery.request(e);
            sender.sendMessage(Messages.prefixed(
                    Phrase.LOOKUP_FAILED,
                    e.getMessage()));
            if (!recoveryRequested) e.printStackTrace();
        }
    }

    private static Set<String> filterInspectActions(Set<String> allowedLogActions) {
        if (allowedLogActions == null || allowedLogActions.isEmpty()) {
            return Set.of();
        }
        var filtered = new LinkedHashSet<String>();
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
     * Completes only the first argument; the hash options are offered once the typed text starts
     * with "#".
     */
    @Override
    public List<String> tabComplete(PlatformSender sender, String label,
                                   List<String> args) {
        if (args.size() == 1) {
            String prefix = args.get(0).toLowerCase(Locale.ROOT);
            var options = new ArrayList<String>(List.of("t:", "u:", "r:", "a:", "f:", "filter:", "i:", "e:", "page:", "rows:"));
            if (prefix.startsWith("#")) {
                options.addAll(List.of("#count", "#summary", "#rolledback", "#restored"));
            }
            var out = new ArrayList<String>();
            for (var opt : options) {
                if (opt.startsWith(prefix)) {
                    out.add(opt);
                }
            }
            return out;
        }
        return List.of();
    }

    /**
     * Accumulates output for one lookup: lines start with the header, matched is the running or
     * total match count, and any records whether a header was added.
     */
    private static final class LookupResult {
        private final List<String> lines = new ArrayList<>();
        private PlatformSender sender;
        private long matched = 0L;
        private boolean any = false;
    }

    /**
     * One log, chat or command record; row-store queries leave rowId and sourceOrder at 0, and
     * columnar queries fill them for ordering and cursors.
     */
    private static final class Row {
        private final long rowId;
        private final int sourceOrder;
        private final long loggedAtUtcMillis;
        private final String actor;
        private final String action;
        private final Integer x;
        private final Integer y;
        private final Integer z;
        private final String data;
        private final Integer rolledBack;

        private Row(long loggedAtUtcMillis, String actor, String action, Integer x, Integer y, Integer z,
                String data, Integer rolledBack) {
            this(0L, 0, loggedAtUtcMillis, actor, action, x, y, z, data, rolledBack);
        }

        private Row(long rowId, int sourceOrder, long loggedAtUtcMillis, String actor, String action,
                    Integer x, Integer y, Integer z, String data, Integer rolledBack) {
            this.rowId = rowId;
            this.sourceOrder = sourceOrder;
            this.loggedAtUtcMillis = loggedAtUtcMillis;
            this.actor = actor;
            this.action = action;
            this.x = x;
            this.y = y;
            this.z = z;
            this.data = data;
            this.rolledBack = rolledBack;
        }
    }

    /**
     * One container record; rowId stays 0 for row-store scans and holds the table id on columnar
     * paths.
     */
    private static final class ContainerRow {
        private final long rowId;
        private final long loggedAtUtcMillis;
        private final String actor;
        private final String action;
        private final Integer x;
        private final Integer y;
        private final Integer z;
        private final String itemType;
        private final String itemData;
        private final Integer amount;
        private final Integer rolledBack;

        private ContainerRow(long loggedAtUtcMillis, String actor, String action, Integer x, Integer y,
                             Integer z, String itemType, String itemData, Integer amount, Integer rolledBack) {
            this(0L, loggedAtUtcMillis, actor, action, x, y, z,
                    itemType, itemData, amount, rolledBack);
        }

        private ContainerRow(long rowId, long loggedAtUtcMillis, String actor, String action,
                             Integer x, Integer y, Integer z,
                             String itemType, String itemData, Integer amount, Integer rolledBack) {
            this.rowId = rowId;
            this.loggedAtUtcMillis = loggedAtUtcMillis;
            this.actor = actor;
            this.action = action;
            this.x = x;
            this.y = y;
            this.z = z;
            this.itemType = itemType;
            this.itemData = itemData;
            this.amount = amount;
            this.rolledBack = rolledBack;
        }

    }

    /**
     * Appends the shared time, world, user and radius filters and records the scalar binds; user
     * lists are bound later by bindCommonLookupFilters. Several candidates may share one map,
     * since the same parse always yields the same names and values.
     */
    private static void appendCommonLookupFilters(StringBuilder sql, Map<String, Object> binds, Parsed parsed,
            boolean hasTime, long fromMillis, long toMillis, DatabaseType databaseType) {
        if (hasTime) {
            // Both ends of the time window are inclusive.
            sql.append(" AND logged_at_utc >= :fromMillis AND logged_at_utc <= :toMillis");
            binds.put("fromMillis", fromMillis);
            binds.put("toMillis", toMillis);
        }
        if (parsed.worldName != null) {
            sql.append(" AND world = :world");
            binds.put("world", parsed.worldName);
        }
        if (databaseType.isDuckDB()) {
            if (!parsed.usersLower.isEmpty()) {
                sql.append(" AND list_contains([<users>], LOWER(actor))");
            }
            if (!parsed.excludeUsersLower.isEmpty()) {
                // On DuckDB an exclusion also drops rows with a null actor.
                sql.append(" AND (actor IS NOT NULL AND NOT list_contains("
                        + "[<excludeUsers>], LOWER(actor)))");
            }
        } else {
            // On MySQL the actor column is compared as stored; other row stores compare its
            // lowercased value.
            String actorExpression =
                    databaseType.isMysql() ? "actor" : "LOWER(actor)";
            if (!parsed.usersLower.isEmpty()) {
                sql.append(" AND ").append(actorExpression).append(" IN (<users>)");
            }
            if (!parsed.excludeUsersLower.isEmpty()) {
                sql.append(" AND ").append(actorExpression)
                        .append(" NOT IN (<excludeUsers>)");
            }
        }
        // The radius is a box on x and z; y is bounded only when both of its limits are set.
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
    }

    /**
     * Only the rolled-back and not-rolled-back states add a clause; any other state leaves
     * rollback unfiltered.
     */
    private static void appendRollbackFilter(StringBuilder sql, Parsed parsed) {
        if (parsed.rollbackState == LookupRollbackState.ROLLED_BACK) {
            sql.append(" AND rolled_back = 1");
        } else if (parsed.rollbackState == LookupRollbackState.NOT_ROLLED_BACK) {
            sql.append(" AND rolled_back = 0");
        }
    }

    /**
     * Binds the recorded scalars and, when non-empty, the users and excludeUsers lists; the
     * emptiness checks match those that decided whether the list SQL was appended.
     */
    private static void bindCommonLookupFilters(Query query,
                                                Map<String, Object> binds, Parsed parsed) {
        for (var bind : binds.entrySet()) {
            query.bind(bind.getKey(), bind.getValue());
        }
        if (!parsed.usersLower.isEmpty()) {
            query.bindList("users", parsed.usersLower);
        }
        if (!parsed.excludeUsersLower.isEmpty()) {
            query.bindList("excludeUsers", parsed.excludeUsersLower);
        }
    }
}
