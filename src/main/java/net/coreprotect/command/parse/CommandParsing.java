/*
 * Turns the argument tokens of a lookup command into typed settings: page and rows, a time window,
 * a world or global choice, a radius box, user lists, block filters, excluded users, action
 * filters and flags. Each public method scans the whole argument list on its own and keeps no
 * state between calls, so callers may use them in any order. Most scans work the same way. A bare
 * key such as "a:" sets an expect-value flag so the next token is read as its value, and a
 * "key:value" token is read directly. A value ending in a comma carries the flag into the next
 * token. Keys are matched on normalize output, while stripKey hands back the value in its original
 * case.
 */
package net.coreprotect.command.parse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.coreprotect.history.HistoryActions;
import net.coreprotect.platform.PlatformLocation;
import net.coreprotect.rollback.model.Radius;

/**
 * Parser for CoreProtect {@code /co} command arguments.
 *
 * <p>Every method is a pure function of its inputs.</p>
 *
 * <p>The bare-page form {@code /co l <number>} is only accepted when the first argument
 * is a digits-only token with no colon. {@code /co l minecraft:diamond_block} is not a page
 * number. The form {@code /co l <page>:<rows>} requires both sides to be digits greater than
 * zero.</p>
 */
public final class CommandParsing {

    /**
     * Bare tokens reserved for verbosity/count/preview handling. {@link #parseUsers} leaves these
     * bare tokens out of the user list rather than treating {@code /co l n} as an implicit user
     * filter.
     */
    private static final Set<String> RESERVED_BARE_USERS = Set.of("n", "noisy", "v", "verbose",
            "silent", "count", "sum", "preview", "preview_cancel", "preview-cancel");

    /**
     * Matches unsigned decimals such as "12", "12.", "12.5" or ".5". It allows no sign, exponent
     * or unit, so "-1" and "1e3" fail.
     */
    private static final Pattern PURE_DECIMAL = Pattern.compile("(?:\\d+\\.?\\d*|\\.\\d+)");
    /**
     * Group 1 is the amount and group 2 the unit. "mo" is tried before the single-letter class;
     * otherwise "2mo" would match "2m" and leave "o", which fails the next lookingAt.
     */
    private static final Pattern DURATION_TOKEN = Pattern.compile("((?:\\d+\\.?\\d*|\\.\\d+))(mo|[ysmhdw])");

    /**
     * All alias sets hold lower-case strings because every lookup uses an already lowered action.
     * parseContainerActions maps the container sets directly to "add"/"remove".
     */
    private static final Set<String> CONTAINER_ADD_ACTIONS = Set.of("+container", "container+",
            "+containers", "containers+", "container-add", "container_add", "add-container",
            "add_container", "container-put", "container_put", "put-container", "put_container");
    private static final Set<String> CONTAINER_REMOVE_ACTIONS = Set.of("-container", "container-",
            "-containers", "containers-", "container-remove", "container_remove", "remove-container",
            "remove_container", "container-take", "container_take", "take-container", "take_container");
    private static final Set<String> CONTAINER_BOTH_ACTIONS = Set.of("container", "containers",
            "container-change", "container_change", "chest", "transaction", "transactions");
    /**
     * parseContainerActions maps the inventory sets to the opposite container direction.
     */
    private static final Set<String> INVENTORY_ADD_ACTIONS = Set.of("+inventory", "inventory+",
            "+inventories", "inventories+", "+inv", "inv+", "inventory-add", "inventory_add",
            "add-inventory", "add_inventory", "inventory-put", "inventory_put", "put-inventory",
            "put_inventory");
    private static final Set<String> INVENTORY_REMOVE_ACTIONS = Set.of("-inventory", "inventory-",
            "-inventories", "inventories-", "-inv", "inv-", "inventory-remove", "inventory_remove",
            "remove-inventory", "remove_inventory", "inventory-take", "inventory_take",
            "take-inventory", "take_inventory");
    private static final Set<String> INVENTORY_BOTH_ACTIONS = Set.of("inventory", "inventories", "inv",
            "inventory-change", "inventory_change");

    private CommandParsing() {
        // Static utility class; not instantiable.
    }

    /**
     * Resolves the page number implied by {@code /co l [page]} or
     * {@code /co l [page]:[rows_per_page]}:
     * <pre>{@code
     * no page present                          → 1
     * /co l 2                                  → 2
     * /co l minecraft:diamond_block            → 1
     * /co l 2:96                               → 2 (96 rows per page)
     * /co l page:2                             → 2
     * }</pre>
     */
    public static int parsePage(List<String> args) {
        // The first token gets priority. A digits-only token is the page, and "page:rows" counts
        // only with exactly one colon and both sides positive.
        if (!args.isEmpty()) {
            // A null first element is treated as empty, so it falls through to the keyed scan
            // below.
            String firstArg = args.get(0) == null ? "" : args.get(0).trim();
            int colonIndex = firstArg.indexOf(':');
            // For "2" the result is 2. For "0" or a word, parseDigits yields 0, which is rejected,
            // so the keyed scan still runs.
            if (!firstArg.isEmpty() && colonIndex < 0) {
                int page = parseDigits(firstArg);
                if (page > 0) {
                    return page;
                }
            }
            else if (colonIndex > 0 && colonIndex == firstArg.lastIndexOf(':')) {
                int page = parseDigits(firstArg.substring(0, colonIndex));
                int rowsPerPage = parseDigits(firstArg.substring(colonIndex + 1));
                if (page > 0 && rowsPerPage > 0) {
                    return page;
                }
            }
        }

        // Fallback scan for "page:"/"p:", given either attached or as a bare key followed by its
        // value token.
        boolean expectPageValue = false;
        for (String arg : args) {
            String lower = normalize(arg);
            // Once the bare key is seen, the next token is read as the page whatever it contains.
            if (lower.equals("page:") || lower.equals("p:")) {
                expectPageValue = true;
            }
            else if (expectPageValue || lower.startsWith("page:") || lower.startsWith("p:")) {
                expectPageValue = false;
                // On a flagged next token no key matches, so stripKey returns the whole token for
                // digit parsing.
                int page = parseDigits(stripKey(arg, "page:", "p:"));
                if (page > 0) {
                    return page;
                }
            }
            else {
                expectPageValue = false;
            }
        }

        // Default when no positive page was found anywhere.
        return 1;
    }

    /**
     * Resolves the rows-per-page from {@code /co l <page>:<rows_per_page>} or a
     * {@code rows:}/{@code row:}/{@code limit:} token. Returns {@code 0} when the syntax is absent
     * or malformed.
     */
    public static int parseRows(List<String> args) {
        // Same first-token check as parsePage but returns the right side: "3:50" gives 50. A
        // digits-only first token supplies no rows.
        if (!args.isEmpty()) {
            String firstArg = args.get(0) == null ? "" : args.get(0).trim();
            int colonIndex = firstArg.indexOf(':');
            if (colonIndex > 0 && colonIndex == firstArg.lastIndexOf(':')) {
                int page = parseDigits(firstArg.substring(0, colonIndex));
                int rowsPerPage = parseDigits(firstArg.substring(colonIndex + 1));
                if (page > 0 && rowsPerPage > 0) {
                    return rowsPerPage;
                }
            }
        }

        // Keyed scan for rows:/row:/limit:, with the same bare-key handling as the page scan.
        boolean expectRowsValue = false;
        for (String arg : args) {
            String lower = normalize(arg);
            if (lower.equals("rows:") || lower.equals("row:") || lower.equals("limit:")) {
                expectRowsValue = true;
            }
            else if (expectRowsValue || lower.startsWith("rows:") || lower.startsWith("row:") || lower.startsWith("limit:")) {
                expectRowsValue = false;
                int rows = parseDigits(stripKey(arg, "rows:", "row:", "limit:"));
                if (rows > 0) {
                    return rows;
                }
            }
            else {
                expectRowsValue = false;
            }
        }
        // 0 signals that no valid rows value was given, since parseDigits also uses 0 for invalid
        // input.
        return 0;
    }

    /**
     * Detects the {@code count}/{@code sum} flag, with or without a leading {@code #}.
     */
    public static boolean parseCount(List<String> args) {
        // Only exact tokens count, so "count:5" or "counts" does not set the flag.
        for (String arg : args) {
            String lower = normalize(arg);
            if (lower.equals("#count") || lower.equals("#sum") || lower.equals("count") || lower.equals("sum")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when some token equals "#summary" after normalization. Unlike parseCount, no bare
     * form without "#" is accepted.
     */
    public static boolean parseSummary(List<String> args) {
        for (String arg : args) {
            String lower = normalize(arg);
            if (lower.equals("#summary")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the lookup time window into {@code {startSeconds, endSeconds}}.
     *
     * <p>Accepts duration tokens {@code y,mo,w,d,h,m,s} plus decimal bare seconds. A range may be
     * given as {@code t:24h-12h} or {@code t:24h,12h}. Invalid duration strings yield
     * {@code {0, 0}}.</p>
     */
    public static long[] parseTime(List<String> args) {
        // timeStart and timeEnd keep what earlier time tokens set, so two separate single-value
        // tokens form a window.
        boolean expectTimeValue = false;
        long timeStart = 0L;
        long timeEnd = 0L;

        for (String arg : args) {
            String lower = normalize(arg);
            // A bare key defers to the next token, whatever it holds.
            if (lower.equals("t:") || lower.equals("time:")) {
                expectTimeValue = true;
                continue;
            }
            if (!expectTimeValue && !lower.startsWith("t:") && !lower.startsWith("time:")) {
                expectTimeValue = false;
                continue;
            }

            expectTimeValue = false;
            // stripKey keeps the original text; the lower-cased copy is used only to choose the
            // range separator.
            String rawArgs = stripKey(arg, "time:", "t:").trim();
            String lowerRaw = rawArgs.toLowerCase(Locale.ROOT);
            // An empty value, such as a blank token after a bare key, invalidates the whole
            // window.
            if (lowerRaw.isEmpty()) {
                return new long[] { 0, 0 };
            }

            String[] timeRange = null;
            // The hyphen is checked before the comma. "1h-2h,3h" splits into "1h" and "2h,3h", and
            // the second half then fails strict parsing at the comma.
            if (lowerRaw.contains("-")) {
                timeRange = lowerRaw.split("-", -1);
            }
            else if (lowerRaw.contains(",")) {
                timeRange = lowerRaw.split(",", -1);
            }

            if (timeRange != null) {
                // Splitting with limit -1 keeps trailing empties, so "24h-" gives ["24h", ""] and
                // is rejected. "1h-2h-3h" has three parts and is rejected too.
                if (timeRange.length != 2 || timeRange[0].isBlank() || timeRange[1].isBlank()) {
                    return new long[] { 0, 0 };
                }
                Long first = parseStrictDurationSeconds(timeRange[0]);
                Long second = parseStrictDurationSeconds(timeRange[1]);
                if (first == null || second == null) {
                    return new long[] { 0, 0 };
                }
                // The parts are not reordered: "t:12h-24h" yields {43200, 86400} exactly as
                // written.
                timeStart = first;
                timeEnd = second;
            }
            else {
                Long value = parseStrictDurationSeconds(rawArgs);
                if (value == null) {
                    return new long[] { 0, 0 };
                }
                // A second single-value token fills the end: "t:2d t:1d" gives {172800, 86400}. If
                // the first value was 0, timeStart is still 0, so the next value replaces the
                // start instead.
                if (timeStart > 0) {
                    timeEnd = value;
                }
                else {
                    timeStart = value;
                }
            }
        }

        // With no time token at all the result stays {0, 0}, the same as an invalid window.
        return new long[] { timeStart, timeEnd };
    }

    /**
     * Converts one duration string to whole seconds, or returns null if any part is malformed.
     * parseTime treats null as an invalid window.
     */
    private static Long parseStrictDurationSeconds(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        String value = raw.trim().toLowerCase(Locale.ROOT);
        // A bare number is taken as seconds and its fraction truncated by the cast: "90.7" gives
        // 90.
        if (PURE_DECIMAL.matcher(value).matches()) {
            double seconds = Double.parseDouble(value);
            // A digit string beyond double range parses to infinity and is rejected. The pattern
            // has no sign, so only that case applies here.
            if (!Double.isFinite(seconds) || seconds < 0) {
                return null;
            }
            return (long) seconds;
        }

        double total = 0.0;
        Matcher matcher = DURATION_TOKEN.matcher(value);
        int index = 0;
        boolean sawToken = false;
        // Walks the string one number+unit pair at a time, skipping whitespace, so "1d12h" and "1d
        // 12h" both give 86400 + 43200 = 129600.
        while (index < value.length()) {
            if (Character.isWhitespace(value.charAt(index))) {
                index++;
                continue;
            }

            // region plus lookingAt anchors the match at index. Any character that does not start
            // a number+unit pair, as in "1x", rejects the whole value.
            matcher.region(index, value.length());
            if (!matcher.lookingAt()) {
                return null;
            }
            double amount = Double.parseDouble(matcher.group(1));
            if (!Double.isFinite(amount) || amount < 0) {
                return null;
            }
            sawToken = true;
            double multiplier;
            // A year counts as 365 days and a month ("mo") as 30 days. The default branch is
            // reached only for "s", the one unit left in the pattern.
            switch (matcher.group(2)) {
                case "y" -> multiplier = 31_536_000.0;
                case "mo" -> multiplier = 2_592_000.0;
                case "w" -> multiplier = 604_800.0;
                case "d" -> multiplier = 86_400.0;
                case "h" -> multiplier = 3_600.0;
                case "m" -> multiplier = 60.0;
                default -> multiplier = 1.0;
            }
            // Amounts are summed as doubles so fractions work: "1.5h" gives 5400.
            total += amount * multiplier;
            index = matcher.end();
        }
        // Many huge amounts can push the sum to infinity, which is rejected rather than clamped.
        if (!sawToken || !Double.isFinite(total)) {
            return null;
        }
        // This branch rounds, while the bare-number branch truncates: "1.6s" gives 2. Sums at or
        // above the long limit saturate to Long.MAX_VALUE.
        return total >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.round(total);
    }

    /**
     * Resolves the current world unless a global radius token ({@code #global}, {@code r:off}, ...)
     * or a {@code #<world>} token applies.
     */
    public static WorldParse parseWorld(List<String> args, String currentWorldName) {
        // Reads the same r:/radius: tokens that parseRadius reads, but only to decide the world.
        // Later tokens override earlier ones.
        boolean expectRadiusValue = false;
        String worldName = currentWorldName;
        boolean isGlobal = false;

        for (String arg : args) {
            String lower = normalize(arg);
            if (lower.equals("r:") || lower.equals("radius:")) {
                expectRadiusValue = true;
                continue;
            }
            if (!expectRadiusValue && !lower.startsWith("r:") && !lower.startsWith("radius:")) {
                expectRadiusValue = false;
                continue;
            }
            expectRadiusValue = false;
            String rValue = stripKey(arg, "radius:", "r:").trim();
            String rValueLower = rValue.toLowerCase(Locale.ROOT);
            // Global aliases clear the world name. A later radius token can still replace this
            // choice.
            if (rValueLower.equals("#global") || rValueLower.equals("global") || rValueLower.equals("off")
                    || rValueLower.equals("-1") || rValueLower.equals("none") || rValueLower.equals("false")) {
                worldName = null;
                isGlobal = true;
                continue;
            }
            if (rValueLower.startsWith("#")) {
                // "#" alone and the selection aliases "#we", "#worldedit" and "#selection" stop
                // parsing at once with invalidToken set.
                if (rValueLower.length() <= 1
                        || rValueLower.equals("#we") || rValueLower.equals("#worldedit")
                        || rValueLower.equals("#selection")) {
                    return new WorldParse(null, false, true);
                }
                // The world name comes from the original-case rValue, so "r:#MyWorld" yields
                // "MyWorld".
                String parsedWorldName = rValue.substring(1).trim();
                if (parsedWorldName.isEmpty()) {
                    return new WorldParse(null, false, true);
                }
                worldName = parsedWorldName;
                isGlobal = false;
                continue;
            }
            // A plain numeric radius after a global alias brings back the caller's world, so the
            // last radius token decides. After a "#world" token, isGlobal is false and the named
            // world stays.
            if (isGlobal) {
                worldName = currentWorldName;
                isGlobal = false;
            }
        }
        // With no radius tokens the result is the current world and not global.
        return new WorldParse(worldName, isGlobal, false);
    }

    /**
     * Parses the radius syntax ({@code r:<x>}, {@code r:<x>x<y>}, {@code r:<x>x<y>x<z>}) around
     * the supplied location. Tokens starting with {@code #} are left to {@link #parseWorld}.
     */
    public static RadiusParse parseRadius(List<String> args, PlatformLocation origin) {
        // Walks the same radius tokens as parseWorld. "#" values are skipped here because
        // parseWorld handles them.
        boolean expectRadiusValue = false;
        Radius radius = null;

        for (String arg : args) {
            String lower = normalize(arg);
            if (lower.equals("r:") || lower.equals("radius:")) {
                expectRadiusValue = true;
                continue;
            }
            if (!expectRadiusValue && !lower.startsWith("r:") && !lower.startsWith("radius:")) {
                expectRadiusValue = false;
                continue;
            }
            expectRadiusValue = false;
            String rValue = stripKey(arg, "radius:", "r:").trim();
            String rValueLower = rValue.toLowerCase(Locale.ROOT);
            if (rValueLower.equals("#global") || rValueLower.equals("global") || rValueLower.equals("off")
                    || rValueLower.equals("-1") || rValueLower.equals("none") || rValueLower.equals("false")) {
                // A global alias after a numeric radius clears it, so the last radius token wins.
                radius = null;
                continue;
            }
            if (rValueLower.startsWith("#")) {
                continue;
            }
            // A blank value, or a missing origin, marks the radius invalid and stops the scan.
            if (rValue.isEmpty() || origin == null) {
                return new RadiusParse(null, true);
            }
            // Limit -1 keeps empty parts, so "10x" gives ["10", ""] and the empty part fails
            // PURE_DECIMAL. Four or more parts are rejected.
            String[] parts = rValueLower.split("x", -1);
            if (parts.length < 1 || parts.length > 3) {
                return new RadiusParse(null, true);
            }
            // One number sets both x and z, and yr = -1 leaves y unbounded. "r:10" is x±10, z±10
            // and any y; "r:10x5" adds y±5; "r:10x5x3" is x±10, y±5, z±3.
            int r = 0;
            int yr = -1;
            int zr = 0;
            for (int part = 0; part < parts.length; part++) {
                String trimmed = parts[part].trim();
                if (!PURE_DECIMAL.matcher(trimmed).matches()) {
                    return new RadiusParse(null, true);
                }
                double parsed;
                try {
                    parsed = Double.parseDouble(trimmed);
                }
                catch (NumberFormatException ignored) {
                    return new RadiusParse(null, true);
                }
                if (!Double.isFinite(parsed) || parsed < 0) {
                    return new RadiusParse(null, true);
                }
                // Fractions are truncated ("2.9" gives 2) and values at or above the int limit
                // saturate.
                int value = parsed >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) parsed;
                if (part == 0) {
                    r = value;
                    zr = value;
                }
                else if (part == 1) {
                    yr = value;
                }
                else {
                    zr = value;
                }
            }
            // yr is -1 only when r is already at least 0, so the unbounded case never raises the
            // maximum.
            int maxRadius = Math.max(r, Math.max(yr, zr));
            radius = radiusFromValue(origin, r, yr, zr).withMaxRadius(maxRadius);
        }
        // A bare "r:" as the last token has no value to read and counts as invalid.
        if (expectRadiusValue) {
            return new RadiusParse(null, true);
        }
        // A null radius means no radius was requested or a global alias cleared it.
        return new RadiusParse(radius, false);
    }

    /**
     * Builds the bounding box around the origin. A negative {@code yr} leaves the vertical range
     * unbounded. The {@code maxRadius} field is the largest of the supplied dimensions.
     */
    public static Radius radiusFromValue(PlatformLocation origin, int rx, int yr, int rz) {
        // Coordinates are widened to long before adding, so origin ± radius near the int limits
        // cannot wrap. For example, x = 2,147,483,000 with rx = 1000 gives maxX clamped to
        // Integer.MAX_VALUE.
        long x = origin.x();
        long y = origin.y();
        long z = origin.z();
        int minX = clampInt(x - rx);
        int maxX = clampInt(x + rx);
        int minZ = clampInt(z - rz);
        int maxZ = clampInt(z + rz);
        Integer minY = null;
        Integer maxY = null;
        // A negative yr leaves minY and maxY null; parseRadius passes -1 for this.
        if (yr >= 0) {
            minY = clampInt(y - yr);
            maxY = clampInt(y + yr);
        }
        // With yr = -1 this is the larger of rx and rz.
        int maxRadius = Math.max(rx, Math.max(yr, rz));
        return new Radius(minX, maxX, minY, maxY, minZ, maxZ, maxRadius);
    }

    /**
     * Saturates a long to the int range instead of letting the cast wrap.
     */
    private static int clampInt(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    /**
     * Parses {@code p:} / {@code u:} / {@code user:} / {@code users:} parameter tokens into a flat
     * list, keeping the original case. Also picks up bare tokens without a colon or leading
     * {@code #} that are not in {@link #RESERVED_BARE_USERS} nor another key's value, treating them
     * as implicit users.
     */
    public static List<String> parseUsers(List<String> args) {
        // The list keeps token order and duplicates; "#global" is normalized to lower case.
        List<String> foundUsers = new ArrayList<>();
        boolean expectUserValue = false;
        boolean expectOtherValue = false;
        for (String arg : args) {
            String lower = normalize(arg);
            // A bare user key makes the next token a user value.
            if (lower.equals("p:") || lower.equals("u:") || lower.equals("user:") || lower.equals("users:")) {
                expectUserValue = true;
            }
            else {
                boolean isUserToken = expectUserValue
                        || lower.startsWith("p:") || lower.startsWith("u:")
                        || lower.startsWith("user:") || lower.startsWith("users:");
                if (isUserToken) {
                    // After a bare key, any other parameter key ends the user list. It then
                    // reaches the bare-token check below, where its colon keeps it out of the
                    // list. A chained user key such as "u: u:b" is still read as users.
                    if (expectUserValue && isParameterKey(lower)
                            && !lower.startsWith("p:") && !lower.startsWith("u:")
                            && !lower.startsWith("user:") && !lower.startsWith("users:")) {
                        expectUserValue = false;
                    }
                    else {
                        // Names keep their case, and any matching user key is removed first.
                        String rawArgs = stripKey(arg, "user:", "users:", "p:", "u:");
                        // A trailing comma carries the list on: "u:a," followed by "b" yields both
                        // a and b.
                        expectUserValue = rawArgs.trim().endsWith(",");
                        for (String commaUser : rawArgs.split(",")) {
                            String cleanName = commaUser.trim();
                            if (!cleanName.isEmpty()) {
                                String storedName = cleanName.equalsIgnoreCase("#global") ? "#global" : cleanName;
                                foundUsers.add(storedName);
                            }
                        }
                        // Skips the implicit-user check below so a flagged value is not added
                        // twice.
                        continue;
                    }
                }
                expectUserValue = false;
                // A bare key such as "t:", or another key's value ending in a comma, carries its
                // value into the next token, which is then no implicit user.
                boolean otherValue = expectOtherValue;
                expectOtherValue = (otherValue || isParameterKey(lower)) && (lower.endsWith(":") || lower.endsWith(","));

                // Implicit users use the raw trimmed token. Anything with a colon or a leading
                // "#", the reserved flag words and another key's value are left out.
                String bareToken = arg == null ? "" : arg.trim();
                if (!otherValue && !bareToken.isEmpty() && !bareToken.contains(":") && !bareToken.startsWith("#")
                        && !RESERVED_BARE_USERS.contains(bareToken.toLowerCase(Locale.ROOT))) {
                    foundUsers.add(bareToken);
                }
            }
        }
        return foundUsers;
    }

    /**
     * Shared block list parser for {@code i:}/{@code e:} filters. {@code typeMatcher} decides which
     * parameter keys this call handles; {@code blockLookup} decides whether a name is a known block.
     * User sub-prefixed entries ({@code u:}, {@code p:}, ...) are skipped and block sub-prefixes
     * ({@code b:}, {@code item:}, ...) are stripped. A value ending in a comma continues into the
     * next token.
     */
    public static Set<String> parseBlockList(List<String> args,
                                             Predicate<String> typeMatcher,
                                             Predicate<String> blockLookup) {
        // Names are stored lower-cased in a HashSet, so order is not kept and duplicates collapse.
        Set<String> foundBlocks = new HashSet<>();
        boolean expectBlockValue = false;
        for (String arg : args) {
            String lower = normalize(arg);
            // A bare include or exclude key opens a list only if typeMatcher accepts it. A bare
            // key of the other kind ends any open list.
            if (lower.equals("i:") || lower.equals("include:")
                    || lower.equals("e:") || lower.equals("exclude:")) {
                if (typeMatcher.test(lower)) {
                    expectBlockValue = true;
                    continue;
                }
                expectBlockValue = false;
                continue;
            }
            // Another top-level key ends a flagged list. User keys are not top-level here, so "u:"
            // entries reach the sub-prefix check below and are dropped.
            if (expectBlockValue && isTopLevelOtherParameter(lower) && !typeMatcher.test(lower)) {
                expectBlockValue = false;
                continue;
            }
            // typeMatcher receives the whole lowered token, key included, to decide whether an
            // attached "i:..."/"e:..." token belongs to this call.
            boolean isBlockToken = expectBlockValue || typeMatcher.test(lower);
            if (!isBlockToken) {
                expectBlockValue = false;
                continue;
            }

            String rawArgs = stripKey(arg, "include:", "exclude:", "i:", "e:");
            // A value ending in a comma keeps the list open for the next token.
            expectBlockValue = rawArgs.trim().endsWith(",");
            for (String commaBlock : rawArgs.split(",")) {
                String cleanName = commaBlock.trim();
                if (!cleanName.isEmpty()) {
                    String cleanLower = cleanName.toLowerCase(Locale.ROOT);
                    // User-prefixed entries inside the list are left to parseExcludeUsers.
                    if (isUserSubPrefix(cleanLower)) {
                        continue;
                    }
                    // The lookup sees the name without its block sub-prefix but in its original
                    // case; only the stored copy is lowered.
                    String lookupName = stripBlockSubPrefix(cleanName);
                    // Names that blockLookup rejects are dropped without any error.
                    if (!lookupName.isEmpty() && blockLookup.test(lookupName)) {
                        foundBlocks.add(lookupName.toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        return foundBlocks;
    }

    /**
     * Parses the users excluded via {@code e:}/{@code exclude:}, lower-cased. Entries with a block
     * sub-prefix are skipped, entries with a user sub-prefix are always users, and other entries
     * count as users only when {@code blockLookup} does not match them.
     */
    public static Set<String> parseExcludeUsers(List<String> args,
                                                Predicate<String> blockLookup) {
        // Excluded user names are stored lower-cased and without order.
        Set<String> excludedUsers = new HashSet<>();
        boolean expectUserValue = false;
        for (String arg : args) {
            String lower = normalize(arg);
            if (lower.equals("e:") || lower.equals("exclude:")) {
                expectUserValue = true;
                continue;
            }
            // A top-level key other than e:/exclude: ends a flagged list; a chained "e:" token
            // continues it.
            if (expectUserValue && isTopLevelOtherParameter(lower)
                    && !lower.startsWith("e:") && !lower.startsWith("exclude:")) {
                expectUserValue = false;
                continue;
            }
            boolean isExcludeToken = expectUserValue
                    || lower.startsWith("e:") || lower.startsWith("exclude:");
            if (!isExcludeToken) {
                expectUserValue = false;
                continue;
            }

            String rawArgs = stripKey(arg, "exclude:", "e:");
            expectUserValue = rawArgs.trim().endsWith(",");
            for (String commaUser : rawArgs.split(",")) {
                String cleanName = commaUser.trim();
                if (!cleanName.isEmpty()) {
                    String cleanNameLower = cleanName.toLowerCase(Locale.ROOT);
                    // Block-prefixed entries, "i:"/"include:" among them, belong to parseBlockList
                    // and are skipped.
                    if (isBlockSubPrefix(cleanNameLower)) {
                        continue;
                    }
                    // An explicit user prefix forces a user even if the name is also a block:
                    // "e:u:Name" gives "name".
                    if (isUserSubPrefix(cleanNameLower)) {
                        String userName = stripUserSubPrefix(cleanName).trim();
                        if (!userName.isEmpty()) {
                            excludedUsers.add(userName.toLowerCase(Locale.ROOT));
                        }
                        continue;
                    }
                    // Unprefixed entries are users only when they are not known blocks:
                    // "e:stone,bob", where stone is a block, yields {"bob"}.
                    if (!blockLookup.test(cleanName)) {
                        excludedUsers.add(cleanNameLower);
                    }
                }
            }
        }
        return excludedUsers;
    }

    /**
     * Detects whether a {@code sign}/{@code signs} action token exists in the supplied command args.
     */
    public static boolean hasSignAction(List<String> args) {
        // Returns on the first sign action found; a null list is treated as empty.
        boolean expectActionValue = false;
        for (String arg : args == null ? List.<String>of() : args) {
            String lower = normalize(arg);
            if (lower.equals("a:") || lower.equals("action:")) {
                expectActionValue = true;
                continue;
            }
            if (!expectActionValue && !lower.startsWith("a:") && !lower.startsWith("action:")) {
                continue;
            }
            // The value comes from the lowered token, so "A:SIGN" matches, and a leading "#" is
            // removed below.
            String rawActions = stripKey(lower, "action:", "a:");
            expectActionValue = rawActions.endsWith(",");
            for (String part : rawActions.split(",")) {
                String action = part.trim();
                if (action.startsWith("#")) {
                    action = action.substring(1);
                }
                if (action.equals("sign") || action.equals("signs")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detects unknown or empty entries in explicit action filters. Container and inventory
     * aliases count as valid.
     */
    public static boolean hasInvalidAction(List<String> args) {
        // Returns true as soon as one problem is found; otherwise the final flag decides.
        boolean expectActionValue = false;
        for (String arg : args == null ? List.<String>of() : args) {
            String lower = normalize(arg);
            if (lower.equals("a:") || lower.equals("action:")) {
                expectActionValue = true;
                continue;
            }
            boolean isActionToken = lower.startsWith("a:") || lower.startsWith("action:");
            if (!expectActionValue && !isActionToken) {
                continue;
            }
            // A bare action key followed by another parameter key means the action value is
            // missing.
            if (expectActionValue && !isActionToken && isParameterKey(lower)) {
                return true;
            }
            String rawActions = stripKey(arg, "action:", "a:").trim();
            // An empty value, such as a blank token after a bare key, is invalid.
            if (rawActions.isEmpty()) {
                return true;
            }
            // A trailing comma is removed before splitting, so "a:break," has no empty last entry.
            // Limit -1 keeps inner empties, so "a:break,,place" is invalid.
            boolean continuesToNextToken = rawActions.endsWith(",");
            String contentToValidate = continuesToNextToken
                    ? rawActions.substring(0, rawActions.length() - 1)
                    : rawActions;
            String[] parts = contentToValidate.split(",", -1);
            if (parts.length == 0) {
                return true;
            }
            for (String part : parts) {
                String action = part.trim();
                if (action.startsWith("#")) {
                    action = action.substring(1);
                }
                if (action.isEmpty()) {
                    return true;
                }
                String lowerAction = action.toLowerCase(Locale.ROOT);
                // An entry is valid if it is a log action (history tokens first, then
                // block/click/chat/command aliases) or a container or inventory alias.
                if (parseLogActions(lowerAction) == null && !isValidContainerAction(lowerAction)) {
                    return true;
                }
            }
            expectActionValue = continuesToNextToken;
        }
        // A trailing comma on the last action token leaves the flag set, so a list that never gets
        // its next value counts as invalid.
        return expectActionValue;
    }

    /**
     * Result of container/inventory action parsing: a:container selects container add/remove,
     * while a:inventory selects the opposite side of those rows.
     */
    public record ContainerActionParse(boolean actionTokenPresent, Set<String> containerActionFilterLower,
                                       boolean containerTokenPresent, boolean inventoryTokenPresent) { }

    /**
     * Collects the container-side directions implied by container and inventory aliases in action
     * filters. It also records whether any action filter was given and which alias group was used.
     */
    public static ContainerActionParse parseContainerActionFilter(List<String> args) {
        // LinkedHashSet merges duplicate directions. The final Set.copyOf keeps no iteration
        // order.
        Set<String> containerActions = new LinkedHashSet<>();
        boolean expectActionValue = false;
        boolean filterPresent = false;
        boolean explicitContainerToken = false;
        boolean explicitInventoryToken = false;

        for (String arg : args == null ? List.<String>of() : args) {
            String lower = normalize(arg);
            if (lower.equals("a:") || lower.equals("action:")) {
                // A bare "a:" marks a filter present even if no value follows.
                filterPresent = true;
                expectActionValue = true;
                continue;
            }

            boolean isActionToken = lower.startsWith("a:") || lower.startsWith("action:");
            if (!expectActionValue && !isActionToken) {
                expectActionValue = false;
                continue;
            }
            // Another key right after a bare "a:" ends the value without reading it.
            if (expectActionValue && !isActionToken && isParameterKey(lower)) {
                expectActionValue = false;
                continue;
            }

            // Any action token marks the filter present, even when it holds only log actions such
            // as "a:break".
            filterPresent = true;
            String rawActions = stripKey(arg, "action:", "a:").trim();
            expectActionValue = rawActions.endsWith(",");
            for (String part : rawActions.split(",", -1)) {
                String action = part.trim();
                if (action.startsWith("#")) {
                    action = action.substring(1);
                }
                if (action.isEmpty()) {
                    continue;
                }
                String actionLower = action.toLowerCase(Locale.ROOT);
                // Entity-prefixed names are skipped; parseContainerActions rejects them as well.
                if (actionLower.startsWith("entity")) {
                    continue;
                }
                Set<String> parsedActions = parseContainerActions(actionLower);
                if (parsedActions != null) {
                    containerActions.addAll(parsedActions);
                    // The flags record which group supplied an alias: "a:container,inv" sets both.
                    if (isInventoryAction(actionLower)) {
                        explicitInventoryToken = true;
                    }
                    else {
                        explicitContainerToken = true;
                    }
                }
            }
        }
        // null, not an empty set, means no container or inventory alias was given.
        return new ContainerActionParse(filterPresent, containerActions.isEmpty() ? null : Set.copyOf(containerActions),
                explicitContainerToken, explicitInventoryToken);
    }

    /**
     * Parses "a:<action>[,<action>...]" tokens into log action names. Container and inventory
     * aliases are skipped. Returns null when no action was found or when an action is unknown.
     *
     * <p>A value ending in a comma continues into the next token.</p>
     */
    public static Set<String> parseActionFilter(List<String> args) {
        // Collects log action names; container aliases are skipped because
        // parseContainerActionFilter handles them.
        Set<String> actions = new LinkedHashSet<>();
        boolean expectActionValue = false;
        for (String arg : args) {
            String lower = normalize(arg);
            if (lower.equals("a:") || lower.equals("action:")) {
                expectActionValue = true;
                continue;
            }

            boolean isActionToken = lower.startsWith("a:") || lower.startsWith("action:");
            if (!expectActionValue && !isActionToken) {
                expectActionValue = false;
                continue;
            }
            // Another key right after a bare "a:" ends the value without reading it.
            if (expectActionValue && !isActionToken && isParameterKey(lower)) {
                expectActionValue = false;
                continue;
            }

            String rawActions = stripKey(arg, "action:", "a:").trim();
            expectActionValue = rawActions.endsWith(",");
            for (String part : rawActions.split(",", -1)) {
                String action = part.trim();
                if (action.startsWith("#")) {
                    action = action.substring(1);
                }
                if (action.isEmpty()) {
                    continue;
                }
                String actionLower = action.toLowerCase(Locale.ROOT);
                if (isValidContainerAction(actionLower)) {
                    continue;
                }
                Set<String> parsedActions = parseLogActions(actionLower);
                // One unknown entry discards the whole filter: "a:break,bogus" returns null, the
                // same as no filter. hasInvalidAction tells these two cases apart.
                if (parsedActions == null) {
                    return null;
                }
                actions.addAll(parsedActions);
            }
        }
        // null when no log action was named, including when only container aliases were given.
        return actions.isEmpty() ? null : Set.copyOf(actions);
    }

    private static boolean isValidContainerAction(String actionLower) {
        return parseContainerActions(actionLower) != null;
    }

    /**
     * Used only to decide which token flag parseContainerActionFilter sets.
     */
    private static boolean isInventoryAction(String actionLower) {
        return INVENTORY_ADD_ACTIONS.contains(actionLower)
                || INVENTORY_REMOVE_ACTIONS.contains(actionLower)
                || INVENTORY_BOTH_ACTIONS.contains(actionLower);
    }

    /**
     * Maps an alias to container directions, or returns null for blank, entity-prefixed or unknown
     * names. For example, "+inv" gives {"remove"} and "inventory" gives both.
     */
    private static Set<String> parseContainerActions(String actionLower) {
        if (actionLower == null || actionLower.isBlank() || actionLower.startsWith("entity")) {
            return null;
        }
        // Inventory actions map to the opposite container action: adding to the inventory
        // is a removal from the container and vice versa.
        if (CONTAINER_ADD_ACTIONS.contains(actionLower)) {
            return Set.of("add");
        }
        else if (CONTAINER_REMOVE_ACTIONS.contains(actionLower)) {
            return Set.of("remove");
        }
        else if (CONTAINER_BOTH_ACTIONS.contains(actionLower)) {
            return Set.of("add", "remove");
        }
        else if (INVENTORY_ADD_ACTIONS.contains(actionLower)) {
            return Set.of("remove");
        }
        else if (INVENTORY_REMOVE_ACTIONS.contains(actionLower)) {
            return Set.of("add");
        }
        else if (INVENTORY_BOTH_ACTIONS.contains(actionLower)) {
            return Set.of("add", "remove");
        }
        return null;
    }

    /**
     * Maps an action alias to log action names, or returns null when unknown. Bare "remove" means
     * block_break here; container removal needs a container word such as "container-remove".
     */
    private static Set<String> parseLogActions(String action) {
        // History-side filter tokens are recognized first.
        Set<String> historyTokens = HistoryActions.parse(action);
        if (historyTokens != null) {
            return historyTokens;
        }
        // Broad block tokens include both block_break and block_place.
        if (action.equals("block") || action.equals("blocks") || action.equals("block-change") || action.equals("change") || action.equals("changes")) {
            return Set.of("block_break", "block_place");
        }
        else if (action.equals("-block") || action.equals("-blocks") || action.equals("block-") || action.equals("break") || action.equals("broke") || action.equals("remove") || action.equals("destroy") || action.equals("block-break") || action.equals("block-remove")) {
            return Set.of("block_break");
        }
        else if (action.equals("+block") || action.equals("+blocks") || action.equals("block+") || action.equals("place") || action.equals("placed") || action.equals("block-place")) {
            return Set.of("block_place");
        }
        // Click/interact aliases map to the block_interaction action.
        else if (action.equals("click") || action.equals("clicked") || action.equals("interaction") || action.equals("interactions") || action.equals("interact") || action.equals("use") || action.equals("used") || action.equals("block-interaction") || action.equals("block-interact")) {
            return Set.of("block_interaction");
        }
        else if (action.equals("chat") || action.equals("chats") || action.equals("message") || action.equals("messages")) {
            return Set.of("chat");
        }
        else if (action.equals("command") || action.equals("commands") || action.equals("cmd") || action.equals("cmds")) {
            return Set.of("command");
        }
        else {
            return null;
        }
    }

    /**
     * Detects the {@code n|noisy|v|verbose} vs {@code silent|#silent} flags. Starts from the
     * supplied default; the last flag given wins.
     */
    public static boolean parseVerbose(List<String> args, boolean listenerVerbose) {
        // Later flags override earlier ones: "v silent" gives false. Without any flag the
        // listener's default is returned.
        boolean verbose = listenerVerbose;
        for (String arg : args) {
            String lower = normalize(arg);
            if (lower.equals("n") || lower.equals("noisy") || lower.equals("v") || lower.equals("verbose") || lower.equals("#v") || lower.equals("#verbose")) {
                verbose = true;
            }
            else if (lower.equals("#silent") || lower.equals("silent")) {
                verbose = false;
            }
        }
        return verbose;
    }

    /**
     * Cheap block-name predicate: a non-empty token not starting with {@code #} that contains only
     * ASCII letters, digits, underscores, colons and hyphens.
     */
    public static boolean looksLikeBlockName(String token) {
        // Only ASCII characters pass: "stone_bricks" is true, while an inner space or an accented
        // letter gives false.
        String t = token == null ? "" : token.trim();
        if (t.isEmpty() || t.startsWith("#")) {
            return false;
        }
        for (int j = 0; j < t.length(); j++) {
            char c = t.charAt(j);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == ':' || c == '-';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Bounded digit-only parser used by the paging parsers above. */
    public static int parseDigits(String value) {
        // At most nine digits are accepted (up to 999,999,999), which keeps parseInt within int
        // range. Signs are rejected. 0 means both "zero" and "invalid", which is why callers
        // require a positive result.
        if (value == null) {
            return 0;
        }
        String v = value.trim();
        if (v.isEmpty() || v.length() >= 10) {
            return 0;
        }
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c < '0' || c > '9') {
                return 0;
            }
        }
        try {
            return Integer.parseInt(v);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Ends a flagged value list. It includes the user keys and page/rows keys, unlike
     * isTopLevelOtherParameter.
     */
    private static boolean isParameterKey(String lower) {
        return lower.startsWith("p:") || lower.startsWith("u:") || lower.startsWith("user:") || lower.startsWith("users:")
                || lower.startsWith("t:") || lower.startsWith("time:")
                || lower.startsWith("r:") || lower.startsWith("radius:")
                || lower.startsWith("a:") || lower.startsWith("action:")
                || lower.startsWith("i:") || lower.startsWith("include:")
                || lower.startsWith("e:") || lower.startsWith("exclude:")
                || lower.startsWith("f:") || lower.startsWith("filter:")
                || lower.startsWith("page:") || lower.startsWith("rows:") || lower.startsWith("row:") || lower.startsWith("limit:");
    }

    /**
     * Result of world/global selection parsing; {@code invalidToken} marks an unusable
     * {@code #} radius token.
     */
    public record WorldParse(String worldName, boolean globalLookup, boolean invalidToken) { }

    /** Holds radius parse errors without throwing through plain parsing. */
    public record RadiusParse(Radius radius, boolean invalidRadius) { }

    /**
     * Token form used for all key matching: null becomes "". Backslashes and apostrophes are
     * removed, so "'t:1h'" compares as "t:1h".
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT).replace("\\", "").replace("'", "");
    }

    /**
     * Same as isParameterKey minus the user keys, so user-prefixed entries may sit inside i:/e:
     * lists.
     */
    private static boolean isTopLevelOtherParameter(String lower) {
        return lower.startsWith("t:") || lower.startsWith("time:")
                || lower.startsWith("r:") || lower.startsWith("radius:")
                || lower.startsWith("a:") || lower.startsWith("action:")
                || lower.startsWith("f:") || lower.startsWith("filter:")
                || lower.startsWith("page:") || lower.startsWith("rows:") || lower.startsWith("row:") || lower.startsWith("limit:")
                || lower.startsWith("i:") || lower.startsWith("include:")
                || lower.startsWith("e:") || lower.startsWith("exclude:");
    }

    /**
     * Recognizes per-entry user prefixes inside include/exclude lists.
     */
    private static boolean isUserSubPrefix(String lower) {
        return lower.startsWith("u:") || lower.startsWith("user:")
                || lower.startsWith("users:") || lower.startsWith("p:");
    }

    private static String stripUserSubPrefix(String cleanName) {
        return stripKey(cleanName, "users:", "user:", "u:", "p:");
    }

    /**
     * Includes "i:" and "include:", so "e:i:stone" is treated as a block entry and skipped as a
     * user.
     */
    private static boolean isBlockSubPrefix(String lower) {
        return lower.startsWith("b:") || lower.startsWith("block:")
                || lower.startsWith("blocks:") || lower.startsWith("i:")
                || lower.startsWith("include:") || lower.startsWith("item:")
                || lower.startsWith("items:");
    }

    /**
     * Removes one block sub-prefix, keeping the rest of the name in its original case.
     */
    private static String stripBlockSubPrefix(String cleanName) {
        return stripKey(cleanName, "blocks:", "block:", "include:", "items:", "item:", "b:", "i:");
    }

    /**
     * Keys are tested against a lower-cased copy and cut from the original-case text. The keys are
     * ASCII, so the matched prefix has the same length in both. With no matching key the whole
     * cleaned token comes back, which is how flagged next tokens are read.
     */
    private static String stripKey(String value, String... keys) {
        String stripped = value == null ? "" : value.trim().replace("\\", "").replace("'", "");
        String lower = stripped.toLowerCase(Locale.ROOT);
        for (String key : keys) {
            if (lower.startsWith(key)) {
                return stripped.substring(key.length());
            }
        }
        return stripped;
    }
}
