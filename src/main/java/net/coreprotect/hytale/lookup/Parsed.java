/*
 * Turns the raw argument list of a lookup command into one query description, or into an instance
 * whose only meaningful field is an error message. parse first rejects sign actions and
 * contradictory rollback tokens. It then strips message-filter arguments out of the list and hands
 * the rest to CommandParsing. Combinations are validated in a fixed order, so the first failing
 * check decides the error. The with* methods and forSession derive new instances from a successful
 * one; they always clear errorMessage and keep the other sets by reference.
 */
package net.coreprotect.hytale.lookup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.coreprotect.command.parse.CommandParsing;
import net.coreprotect.command.parse.ParseMessages;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.language.Phrase;
import net.coreprotect.platform.PlatformLocation;
import net.coreprotect.rollback.model.Radius;

final class Parsed {
    /**
     * Default page size when #summary is given and no positive row count was parsed; otherwise the
     * config value or 5 is used, and every final row count is clamped to 1..15.
     */
    private static final int SUMMARY_ROWS_PER_PAGE = 8;
    /**
     * Non-null means parsing failed; the other fields then hold placeholders such as a null world,
     * empty sets and page 1, and should not be read as a query.
     */
    final String errorMessage;
    /**
     * Null in a successful result means a lookup across all worlds rather than a missing value.
     */
    final String worldName;
    final Radius radius;
    /**
     * Larger of the two parsed time values, so the order in which the user wrote them does not
     * matter; zero means no time bound was given.
     */
    final long olderSeconds;
    final long newerSeconds;
    final Set<String> usersLower;
    final Set<String> excludeUsersLower;
    final Set<String> includeBlocksLower;
    final Set<String> excludeBlocksLower;
    /**
     * May be null; the checks in parse treat null as "no action filter" and never call contains on
     * it.
     */
    final Set<String> actionFilterLower;
    final Set<String> containerActionFilterLower;
    final List<String> messagePrefixes;
    final boolean actionTokenPresent;
    final boolean containerTokenPresent;
    final boolean inventoryTokenPresent;
    /**
     * Never null after construction; a null argument becomes ANY.
     */
    final LookupRollbackState rollbackState;
    final LookupOutputMode outputMode;
    /**
     * Derived from outputMode in the main constructor, so the two always agree.
     */
    final boolean countOnly;
    final int page;
    final int rowsPerPage;

    /**
     * Maps the count flag to COUNT or DETAIL and, through the next constructor, fixes
     * rollbackState to ANY; the error returns in parse use this form.
     */
    private Parsed(String errorMessage, String worldName, Radius radius, long olderSeconds, long newerSeconds, Set<String> usersLower, Set<String> excludeUsersLower, Set<String> includeBlocksLower, Set<String> excludeBlocksLower, Set<String> actionFilterLower, Set<String> containerActionFilterLower,
                   List<String> messagePrefixes,
                   boolean actionTokenPresent,
                   boolean containerTokenPresent,
                   boolean inventoryTokenPresent,
                   boolean countOnly,
                   int page,
                   int rowsPerPage) {
        this(errorMessage, worldName, radius, olderSeconds, newerSeconds, usersLower, excludeUsersLower, includeBlocksLower, excludeBlocksLower, actionFilterLower, containerActionFilterLower, messagePrefixes, actionTokenPresent, containerTokenPresent, inventoryTokenPresent, countOnly ? LookupOutputMode.COUNT : LookupOutputMode.DETAIL, page, rowsPerPage);
    }

    private Parsed(String errorMessage, String worldName, Radius radius, long olderSeconds, long newerSeconds, Set<String> usersLower, Set<String> excludeUsersLower, Set<String> includeBlocksLower, Set<String> excludeBlocksLower, Set<String> actionFilterLower, Set<String> containerActionFilterLower,
                   List<String> messagePrefixes,
                   boolean actionTokenPresent,
                   boolean containerTokenPresent,
                   boolean inventoryTokenPresent,
                   LookupOutputMode outputMode,
                   int page,
                   int rowsPerPage) {
        this(errorMessage, worldName, radius, olderSeconds, newerSeconds, usersLower, excludeUsersLower, includeBlocksLower, excludeBlocksLower, actionFilterLower, containerActionFilterLower, messagePrefixes, actionTokenPresent, containerTokenPresent, inventoryTokenPresent, LookupRollbackState.ANY, outputMode, page, rowsPerPage);
    }

    private Parsed(String errorMessage, String worldName, Radius radius, long olderSeconds, long newerSeconds, Set<String> usersLower, Set<String> excludeUsersLower, Set<String> includeBlocksLower, Set<String> excludeBlocksLower, Set<String> actionFilterLower, Set<String> containerActionFilterLower,
                   List<String> messagePrefixes,
                   boolean actionTokenPresent,
                   boolean containerTokenPresent,
                   boolean inventoryTokenPresent,
                   LookupRollbackState rollbackState,
                   LookupOutputMode outputMode,
                   int page,
                   int rowsPerPage) {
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
        // Copied into an unmodifiable list so later changes to the caller's list cannot leak in;
        // null becomes an empty list, which lets error paths pass null.
        this.messagePrefixes = messagePrefixes == null ? List.of() : List.copyOf(messagePrefixes);
        this.actionTokenPresent = actionTokenPresent;
        this.containerTokenPresent = containerTokenPresent;
        this.inventoryTokenPresent = inventoryTokenPresent;
        this.rollbackState = rollbackState == null ? LookupRollbackState.ANY : rollbackState;
        this.outputMode = outputMode;
        this.countOnly = outputMode == LookupOutputMode.COUNT;
        this.page = page;
        this.rowsPerPage = rowsPerPage;
    }

    /**
     * Returns a copy with new paging. A page of zero or below becomes 1, and rows of zero or below
     * keep the current rowsPerPage. The result is then clamped to 1..15, which also covers a
     * current value below 1; for example withPaging(0, 40) gives page 1 with 15 rows.
     */
    Parsed withPaging(int newPage, int newRowsPerPage) {
        int nextPage = newPage <= 0 ? 1 : newPage;
        int nextRows = newRowsPerPage <= 0 ? rowsPerPage : newRowsPerPage;
        if (nextRows < 1) {
            nextRows = 1;
        }
        if (nextRows > 15) {
            nextRows = 15;
        }
        return new Parsed(null, worldName, radius, olderSeconds, newerSeconds, usersLower, excludeUsersLower, includeBlocksLower, excludeBlocksLower, actionFilterLower, containerActionFilterLower, messagePrefixes, actionTokenPresent, containerTokenPresent, inventoryTokenPresent, rollbackState, outputMode, nextPage, nextRows);
    }

    /**
     * Replaces both action filters, either of which may be null, and keeps every other setting
     * including paging.
     */
    Parsed withFilters(Set<String> newActionFilterLower, Set<String> newContainerActionFilterLower) {
        return new Parsed(null, worldName, radius, olderSeconds, newerSeconds, usersLower, excludeUsersLower, includeBlocksLower, excludeBlocksLower, newActionFilterLower, newContainerActionFilterLower, messagePrefixes, actionTokenPresent, containerTokenPresent, inventoryTokenPresent, rollbackState, outputMode, page, rowsPerPage);
    }

    /**
     * Routes through withOutputMode so countOnly is recomputed by the constructor rather than
     * copied.
     */
    Parsed withCountOnly(boolean countOnly) {
        return withOutputMode(countOnly ? LookupOutputMode.COUNT : LookupOutputMode.DETAIL);
    }

    Parsed withOutputMode(LookupOutputMode newOutputMode) {
        return new Parsed(null, worldName, radius, olderSeconds, newerSeconds, usersLower, excludeUsersLower, includeBlocksLower, excludeBlocksLower, actionFilterLower, containerActionFilterLower, messagePrefixes, actionTokenPresent, containerTokenPresent, inventoryTokenPresent, rollbackState, newOutputMode, page, rowsPerPage);
    }

    /**
     * COUNT is turned into DETAIL; DETAIL and SUMMARY return this same instance unchanged.
     */
    Parsed forSession() {
        return outputMode == LookupOutputMode.COUNT ? withOutputMode(LookupOutputMode.DETAIL) : this;
    }

    boolean summary() {
        return outputMode == LookupOutputMode.SUMMARY;
    }

    /**
     * Each failure returns at once through an error instance, and later checks rely on earlier
     * ones having passed. A null args list is treated as empty, and a null config falls back to 5
     * default rows with no radius cap.
     */
    static Parsed parse(List<String> args, String defaultWorldName, PlatformLocation location, CoreProtectConfig config) {
        if (CommandParsing.hasSignAction(args)) {
            // Sign actions are refused before any other token is examined.
            return new Parsed(Phrase.build(Phrase.ACTION_NOT_SUPPORTED), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, List.of(), false, false, false, false, 1, 5);
        }
        boolean rolledBackToken = false;
        boolean restoredToken = false;
        // Tokens are normalized first, so "#RolledBack" or "'#restored'" also count.
        for (String raw : args == null ? List.<String>of() : args) {
            String token = normalize(raw);
            if (token.equals("#rolledback") || token.equals("#rollbacked")) {
                rolledBackToken = true;
            }
            if (token.equals("#restored")) {
                restoredToken = true;
            }
        }
        // Asking for rolled-back and restored rows at once cannot match anything, so it is
        // reported as an invalid parameter.
        if (rolledBackToken && restoredToken) {
            return new Parsed(Phrase.build(Phrase.INVALID_PARAMETER, "#rolledback + #restored"), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, List.of(), false, false, false, false, 1, 5);
        }
        // #restored maps to NOT_ROLLED_BACK; with neither token the lookup ignores rollback state.
        LookupRollbackState rollbackState = rolledBackToken ? LookupRollbackState.ROLLED_BACK : restoredToken ? LookupRollbackState.NOT_ROLLED_BACK : LookupRollbackState.ANY;
        MessageFilterParse messageFilterParse = parseMessageFilter(args);
        if (messageFilterParse.errorMessage() != null) {
            return new Parsed(messageFilterParse.errorMessage(), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, List.of(), false, false, false, false, 1, 5);
        }
        // Filter text is removed by index so its free words are not read as users or other
        // parameters; for ["f:hello", "world", "t:1h"] only ["t:1h"] is parsed further.
        List<String> parseArgs = messageFilterParse.filteredArgs(args);
        int page = CommandParsing.parsePage(parseArgs);
        int rows = CommandParsing.parseRows(parseArgs);
        boolean summary = CommandParsing.parseSummary(parseArgs);
        int defaultRows = summary ? SUMMARY_ROWS_PER_PAGE : config == null ? 5 : config.lookupRowsPerPage();
        long[] time = CommandParsing.parseTime(parseArgs);
        // For example, parsed times of 3600 and 86400 give older 86400 and newer 3600; hasTime
        // then holds only when the older bound is positive.
        long olderSeconds = Math.max(time[0], time[1]);
        long newerSeconds = Math.min(time[0], time[1]);
        boolean hasTime = olderSeconds > 0L;
        // A null or blank default world falls back to "world" before any world token is applied.
        String worldName = defaultWorldName == null || defaultWorldName.isBlank() ? "world" : defaultWorldName;
        CommandParsing.WorldParse worldParse = CommandParsing.parseWorld(parseArgs, worldName);
        if (worldParse.invalidToken()) {
            // This error passes null prefixes, which the constructor turns into an empty list, and
            // the raw parsed row count, which is not clamped here.
            return new Parsed(ParseMessages.invalidWorldSelector(), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, null, false, false, false, false, 1, rows);
        }
        // A digits-only first token is the page read above, so it is not an implicit user.
        boolean pageFirst = !parseArgs.isEmpty() && CommandParsing.parseDigits(parseArgs.get(0)) > 0;
        List<String> users = CommandParsing.parseUsers(pageFirst ? parseArgs.subList(1, parseArgs.size()) : parseArgs);
        boolean includeUserGlobal = false;
        Set<String> usersLower = new HashSet<>();
        // The #global marker is matched case-insensitively and kept out of the user set; it only
        // widens the scope later when no radius is given.
        for (String u : users) {
            if (u.equalsIgnoreCase("#global")) {
                includeUserGlobal = true;
                continue;
            }
            usersLower.add(u.toLowerCase(Locale.ROOT));
        }
        CommandParsing.RadiusParse radiusParse = CommandParsing.parseRadius(parseArgs, location);
        if (radiusParse.invalidRadius()) {
            return new Parsed(ParseMessages.invalidRadius(), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, null, false, false, false, false, 1, rows);
        }
        Radius radius = radiusParse.radius();
        // Include and exclude lists share one parser and differ only in the accepted key prefixes.
        Set<String> includeBlocksLower = CommandParsing.parseBlockList(parseArgs, t -> t.startsWith("i:") || t.startsWith("include:"), CommandParsing::looksLikeBlockName);
        Set<String> excludeBlocksLower = CommandParsing.parseBlockList(parseArgs, t -> t.startsWith("e:") || t.startsWith("exclude:"), CommandParsing::looksLikeBlockName);
        Set<String> excludeUsersLower = CommandParsing.parseExcludeUsers(parseArgs, CommandParsing::looksLikeBlockName);
        Set<String> actionFilterLower = CommandParsing.parseActionFilter(parseArgs);
        CommandParsing.ContainerActionParse actionParse = CommandParsing.parseContainerActionFilter(parseArgs);
        Set<String> containerActionFilterLower = actionParse.containerActionFilterLower();
        boolean actionTokenPresent = actionParse.actionTokenPresent();
        // A rollback-state token cannot be combined with chat or command actions; the message
        // names whichever of #rolledback or #restored was given.
        if (rollbackState != LookupRollbackState.ANY && actionFilterLower != null && (actionFilterLower.contains("chat") || actionFilterLower.contains("command"))) {
            return new Parsed(Phrase.build(Phrase.INCOMPATIBLE_ACTION, rolledBackToken ? "#rolledback" : "#restored"), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, List.of(), actionTokenPresent, false, false, false, 1, rows);
        }
        List<String> messagePrefixes = messageFilterParse.messagePrefixes();
        // A message filter is accepted only with an action token whose actions are all chat or
        // command, and with no container action filter; "a:chat f:hello" passes this check.
        if (!messagePrefixes.isEmpty() && (!actionTokenPresent || !isMessageActionFilter(actionFilterLower) || containerActionFilterLower != null)) {
            return new Parsed(ParseMessages.messageFilterIncompatible(), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, messagePrefixes, actionTokenPresent, false, false, false, 1, rows);
        }
        if (CommandParsing.hasInvalidAction(parseArgs)) {
            return new Parsed(Phrase.build(Phrase.INVALID_ACTION), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, messagePrefixes, actionTokenPresent, false, false, false, 1, rows);
        }
        boolean hasRadiusToken = hasRadiusToken(parseArgs);
        boolean messageActionLookup = actionFilterLower != null && (actionFilterLower.contains("chat") || actionFilterLower.contains("command"));
        // A lookup needs at least one bound: a positive time, a chat or command action, or a
        // radius.
        if (!hasTime && !messageActionLookup && radius == null) {
            return new Parsed(ParseMessages.missingTimeLookup(), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, messagePrefixes, actionTokenPresent, false, false, false, 1, rows);
        }
        // The cap applies only with a config whose maxRadius is positive; zero or below disables
        // it.
        if (radius != null && config != null) {
            int maxRadius = config.maxRadius();
            if (maxRadius > 0 && radius.maxRadius > maxRadius) {
                return new Parsed(ParseMessages.maximumRadiusLookup(maxRadius), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, messagePrefixes, actionTokenPresent, false, false, false, 1, rows);
            }
        }
        // A block filter without radius or users implies a lookup across all worlds
        boolean inferredGlobal = (radius == null && usersLower.isEmpty()) && (!includeBlocksLower.isEmpty() || !excludeBlocksLower.isEmpty());
        // The world scope is dropped when the world parse asked for it, when #global was given
        // without a radius, or when the block-filter inference above applies.
        boolean globalLookup = worldParse.globalLookup() || (includeUserGlobal && radius == null) || inferredGlobal;
        // Chat and command lookups become global when no r: or radius: argument appears at all; if
        // one appears, the world scope stays even though the radius came out null.
        if (messageActionLookup && radius == null && !hasRadiusToken) {
            globalLookup = true;
        }
        String finalWorldName = globalLookup ? null : worldParse.worldName();
        // A world-scoped lookup with neither radius nor users is refused because nothing would
        // narrow it.
        if ((radius == null && usersLower.isEmpty()) && !globalLookup) {
            return new Parsed(ParseMessages.missingLookupUser(), null, null, 0L, 0L, Set.of(), Set.of(), Set.of(), Set.of(), null, null, messagePrefixes, actionTokenPresent, false, false, false, 1, rows);
        }
        if (page <= 0) {
            page = 1;
        }
        // Zero or negative rows take the default; for example rows 0 with a config value of 10
        // gives 10, and rows 40 is clamped to 15 below.
        if (rows <= 0) {
            rows = defaultRows;
        }
        if (rows < 1) {
            rows = 1;
        }
        if (rows > 15) {
            rows = 15;
        }
        // Summary wins over count when both tokens are present.
        LookupOutputMode outputMode = summary ? LookupOutputMode.SUMMARY : CommandParsing.parseCount(parseArgs) ? LookupOutputMode.COUNT : LookupOutputMode.DETAIL;
        return new Parsed(null, finalWorldName, radius, olderSeconds, newerSeconds, usersLower, excludeUsersLower, includeBlocksLower, excludeBlocksLower, actionFilterLower, containerActionFilterLower, messagePrefixes, actionTokenPresent, actionParse.containerTokenPresent(), actionParse.inventoryTokenPresent(), rollbackState, outputMode, page, rows);
    }


    /**
     * Result of the message-filter pass: prefixes are the order-kept filter strings,
     * consumedIndices are positions in the original args list, and a non-null errorMessage means
     * the filter was rejected.
     */
    record MessageFilterParse(List<String> messagePrefixes, Set<Integer> consumedIndices, String errorMessage) {
        List<String> filteredArgs(List<String> args) {
            // When nothing was consumed the original list itself is returned, not a copy; null
            // becomes an empty list.
            if (args == null || args.isEmpty() || consumedIndices == null || consumedIndices.isEmpty()) {
                return args == null ? List.of() : args;
            }
            List<String> filtered = new ArrayList<>(args.size());
            for (int i = 0; i < args.size(); i++) {
                if (!consumedIndices.contains(i)) {
                    filtered.add(args.get(i));
                }
            }
            return filtered;
        }
    }

    /**
     * Finds each f: or filter: argument, joins it with the following arguments until a terminator
     * appears, and splits the joined text on commas. Duplicate filters collapse while first-seen
     * order is kept.
     */
    static MessageFilterParse parseMessageFilter(List<String> args) {
        if (args == null || args.isEmpty()) {
            return new MessageFilterParse(List.of(), Set.of(), null);
        }
        Set<String> filters = new LinkedHashSet<>();
        Set<Integer> consumedIndices = new HashSet<>();
        boolean sawFilter = false;
        for (int i = 0; i < args.size(); i++) {
            String raw = args.get(i);
            String token = normalize(raw);
            if (!isMessageFilterToken(token)) {
                continue;
            }
            sawFilter = true;
            consumedIndices.add(i);
            // Text after the key keeps its original case because stripKey matches the key
            // case-insensitively but cuts the raw string.
            StringBuilder value = new StringBuilder(stripKey(raw, "filter:", "f:").trim());
            // Following arguments belong to the filter until another parameter starts
            while (i + 1 < args.size()) {
                String next = args.get(i + 1);
                String nextToken = normalize(next);
                // Absorption stops before any recognised parameter, including another filter
                // token, so "f:a b u:x" gives filter "a b" and leaves "u:x" for user parsing.
                if (isFilterTerminator(nextToken)) {
                    break;
                }
                i++;
                consumedIndices.add(i);
                // Blank arguments are still consumed so they do not reach later parsing, but they
                // add no extra space.
                String part = next == null ? "" : next.trim();
                if (part.isEmpty()) {
                    continue;
                }
                if (value.length() > 0) {
                    value.append(' ');
                }
                value.append(part);
            }
            // Splitting keeps empty pieces, which are then dropped; "hello, world,,abc" yields
            // hello, world and abc.
            for (String part : value.toString().split(",", -1)) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    filters.add(trimmed);
                }
            }
        }
        // Without any filter token nothing is consumed, and filteredArgs will hand back the args
        // unchanged.
        if (!sawFilter) {
            return new MessageFilterParse(List.of(), Set.of(), null);
        }
        // A filter key with no text, or only commas, counts as too short, but its indices are
        // still reported.
        if (filters.isEmpty()) {
            return new MessageFilterParse(List.of(), consumedIndices, ParseMessages.messageFilterTooShort());
        }
        // Each filter needs at least three characters, not counting a leading '-'
        for (String filter : filters) {
            // A leading '-' is skipped when measuring, and code points are counted so a surrogate
            // pair counts once; "-ab" fails with 2 while "abc" passes.
            int regexOffset = filter.startsWith("-") ? 1 : 0;
            if (filter.codePointCount(regexOffset, filter.length()) < 3) {
                return new MessageFilterParse(List.of(), consumedIndices, ParseMessages.messageFilterTooShort());
            }
        }
        // Both collections are returned as unmodifiable copies.
        return new MessageFilterParse(List.copyOf(filters), Set.copyOf(consumedIndices), null);
    }

    /**
     * Matches any normalized token that begins with f: or filter:, including the bare key with
     * nothing after it.
     */
    private static boolean isMessageFilterToken(String key) {
        return key.equals("f:") || key.startsWith("f:") || key.equals("filter:") || key.startsWith("filter:");
    }

    /**
     * Blank tokens are never terminators, so empty arguments inside a filter are absorbed rather
     * than ending it.
     */
    private static boolean isFilterTerminator(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        return key.equals("#count")
                || key.equals("#sum")
                || key.equals("count")
                || key.equals("sum")
                || key.equals("#summary")
                || key.equals("#rolledback")
                || key.equals("#rollbacked")
                || key.equals("#restored")
                || key.equals("p:") || key.startsWith("p:")
                || key.equals("u:") || key.startsWith("u:")
                || key.equals("user:") || key.startsWith("user:")
                || key.equals("users:") || key.startsWith("users:")
                || key.equals("t:") || key.startsWith("t:")
                || key.equals("time:") || key.startsWith("time:")
                || key.equals("r:") || key.startsWith("r:")
                || key.equals("radius:") || key.startsWith("radius:")
                || key.equals("a:") || key.startsWith("a:")
                || key.equals("action:") || key.startsWith("action:")
                || key.equals("i:") || key.startsWith("i:")
                || key.equals("include:") || key.startsWith("include:")
                || key.equals("e:") || key.startsWith("e:")
                || key.equals("exclude:") || key.startsWith("exclude:")
                || key.equals("page:") || key.startsWith("page:")
                || key.equals("rows:") || key.startsWith("rows:")
                || key.equals("row:") || key.startsWith("row:")
                || key.equals("limit:") || key.startsWith("limit:")
                || isMessageFilterToken(key);
    }

    /**
     * True only for a non-empty set in which every action is exactly chat or command; a null or
     * empty set gives false.
     */
    private static boolean isMessageActionFilter(Set<String> actionFilterLower) {
        if (actionFilterLower == null || actionFilterLower.isEmpty()) {
            return false;
        }
        for (String action : actionFilterLower) {
            if (!"chat".equals(action) && !"command".equals(action)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null becomes an empty string; otherwise the token is trimmed, lower-cased with the root
     * locale, and stripped of backslashes and apostrophes, so " U:'Bob' " becomes "u:bob".
     */
    private static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT).replace("\\", "").replace("'", "");
    }

    /**
     * The first prefix that matches case-insensitively is cut from the trimmed raw value;
     * "F:Hello" gives "Hello", and with no match the trimmed value is returned whole.
     */
    private static String stripKey(String raw, String... prefixes) {
        String value = raw == null ? "" : raw.trim();
        String lower = value.toLowerCase(Locale.ROOT);
        for (String prefix : prefixes) {
            if (lower.startsWith(prefix)) {
                return value.substring(prefix.length());
            }
        }
        return value;
    }

    /**
     * Looks at the arguments left after filter removal for any r: or radius: key, whether or not
     * it produced a usable radius.
     */
    private static boolean hasRadiusToken(List<String> args) {
        if (args == null || args.isEmpty()) {
            return false;
        }
        for (String raw : args) {
            String token = normalize(raw);
            if (token.equals("r:") || token.startsWith("r:") || token.equals("radius:") || token.startsWith("radius:")) {
                return true;
            }
        }
        return false;
    }
}
