/*
 * Builds the chat lines for an inspect lookup at one block position. The result is a header, one
 * line per logged event newest first, and a page footer, or else a single no-data or empty-page
 * message. The public entry picks one of two paths. The DuckDB path fetches the total and the page
 * in one query over a spatial source. The generic Jdbi path runs a count query, then a page query,
 * on the plain table. Both paths normalise page, page size and mode the same way and share the
 * formatting helpers. BLOCK mode reads the log table and may filter to allowed actions, while
 * CONTAINER mode reads the container table and ignores that filter.
 */
package net.coreprotect.inspect;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DuckDBRecovery;
import net.coreprotect.database.DuckDBSpatialIndex;
import net.coreprotect.hytale.BlockTypeKeyResolver;
import net.coreprotect.language.Phrase;
import net.coreprotect.message.Messages;
import net.coreprotect.rollback.model.DataFields;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.Query;

public final class InspectLookup {

    private InspectLookup() {
    }

    /**
     * Any RuntimeException or Error from either path is handed to DuckDBRecovery.request and then
     * rethrown unchanged, so callers still see the original failure. This happens whether or not
     * the database is DuckDB.
     */
    public static List<String> lookup(CoreProtectDatabase database, String logTableName,
            String containerTableName, String world, int x, int y, int z, String inspectedBlockTypeLower,
            int page, int rowsPerPage, InspectMode mode, Set<String> allowedLogActions) {
        try {
            if (!database.isDuckDB()) {
                return lookup(database.jdbi(), logTableName, containerTableName, world, x, y, z,
                        inspectedBlockTypeLower, page, rowsPerPage, mode, allowedLogActions);
            }
            return lookupDuckDB(database, logTableName, containerTableName, world, x, y, z,
                    inspectedBlockTypeLower, page, rowsPerPage, mode, allowedLogActions);
        } catch (RuntimeException | Error failure) {
            DuckDBRecovery.request(failure);
            throw failure;
        }
    }

    private static List<String> lookupDuckDB(CoreProtectDatabase database, String logTableName,
            String containerTableName, String world, int x, int y, int z, String inspectedBlockTypeLower,
            int page, int rowsPerPage, InspectMode mode, Set<String> allowedLogActions) {
        // Page is at least 1 and page size is clamped to 1..15. The offset is computed in long so
        // a huge page number cannot overflow, e.g. page 3 with 5 rows gives offset 10.
        int effectivePage = Math.max(1, page);
        int rowLimit = clampRows(rowsPerPage);
        long offset = (long) (effectivePage - 1) * rowLimit;
        InspectMode effectiveMode = mode == null ? InspectMode.BLOCK : mode;
        String table = effectiveMode == InspectMode.CONTAINER ? containerTableName : logTableName;
        // A null table here reports no data, whereas the Jdbi path throws on a null container
        // table.
        if (table == null) {
            return formatNoData(inspectedBlockTypeLower);
        }
        // The filter applies only in BLOCK mode and only for a non-empty set. An empty or null set
        // means no filtering, not matching nothing.
        boolean filterActions = effectiveMode == InspectMode.BLOCK
                && allowedLogActions != null && !allowedLogActions.isEmpty();
        return database.jdbi().withHandle(handle -> {
            String family = effectiveMode == InspectMode.CONTAINER ? "container" : "log";
            // The position is passed as both bounds of the x and z range. The returned string is
            // appended into the SQL as the table to select from.
            String source = DuckDBSpatialIndex.spatialTable(handle.getConnection(), database.tablePrefix(), family,
                    "inspect_source", world, x, x, z, z);
            String columns = effectiveMode == InspectMode.CONTAINER
                    ? "id,logged_at_utc,actor,action,item_type,amount,rolled_back"
                    : "id,logged_at_utc,actor,action,data,rolled_back";
            // One query returns the total row count together with the requested page;
            // the LEFT JOIN keeps the count row even when the page is empty.
            StringBuilder sql = new StringBuilder("WITH filtered AS MATERIALIZED (SELECT ").append(columns)
                    .append(" FROM ").append(source).append(" WHERE world=:world AND x=:x AND y=:y AND z=:z");
            if (filterActions) {
                // <actions> is a Jdbi list placeholder that bindList expands into one bound
                // parameter per element. The stored action is lowercased before comparing, so only
                // lowercase entries in the allowed set can match.
                sql.append(" AND list_contains([<actions>], LOWER(action))");
            }
            // When the page is empty, the LEFT JOIN yields one row whose page columns are all
            // null. This is why the mappers below check id for null.
            sql.append("), aggregate AS (SELECT COUNT(*) AS total_rows FROM filtered), page_rows AS (SELECT * FROM filtered ")
                    .append("ORDER BY logged_at_utc DESC,id DESC LIMIT :limit OFFSET :offset) ")
                    .append("SELECT aggregate.total_rows,page_rows.* FROM aggregate LEFT JOIN page_rows ON TRUE ")
                    .append("ORDER BY page_rows.logged_at_utc DESC,page_rows.id DESC");
            Query query = handle.createQuery(sql.toString())
                    .bind("world", world)
                    .bind("x", x)
                    .bind("y", y)
                    .bind("z", z)
                    .bind("limit", rowLimit)
                    .bind("offset", offset);
            if (filterActions) {
                query.bindList("actions", allowedLogActions);
            }
            List<String> lines = new ArrayList<>();
            // A one-element array lets the row mapper lambda write the total, which every returned
            // row carries.
            long[] total = { 0L };
            if (effectiveMode == InspectMode.CONTAINER) {
                List<ContainerRow> rows = query.map((rs, ctx) -> {
                    total[0] = rs.getLong("total_rows");
                    // A null id marks the count-only row of an empty page. It is mapped to null
                    // and filtered out of the list.
                    if (rs.getObject("id") == null) {
                        return null;
                    }
                    return new ContainerRow(
                            rs.getLong("logged_at_utc"),
                            rs.getString("actor"),
                            rs.getString("action"),
                            rs.getString("item_type"),
                            rs.getInt("amount"),
                            rs.getInt("rolled_back"));
                }).list().stream().filter(Objects::nonNull).toList();
                // Zero rows means no data. Rows that exist but lie before the offset mean the page
                // is out of range, e.g. 7 rows with 5 per page and page 3 give offset 10 ≥ 7.
                if (total[0] == 0L) {
                    return formatNoData(inspectedBlockTypeLower);
                }
                if (offset >= total[0]) {
                    return formatNoResultsPage();
                }
                lines.add(formatContainerHeader(x, y, z));
                // Every line on the page is measured against the same current time, in whole
                // seconds.
                long nowSeconds = System.currentTimeMillis() / 1000L;
                for (ContainerRow row : rows) {
                    lines.add(formatContainerLine(row.loggedAtUtcMillis, nowSeconds,
                            defaultString(row.actor, "unknown"),
                            defaultString(row.action, "action"),
                            defaultString(row.itemType, "unknown"),
                            Math.max(0, row.amount),
                            row.rolledBack != 0));
                }
            } else {
                List<Row> rows = query.map((rs, ctx) -> {
                    total[0] = rs.getLong("total_rows");
                    if (rs.getObject("id") == null) {
                        return null;
                    }
                    return new Row(
                            rs.getLong("logged_at_utc"),
                            rs.getString("actor"),
                            rs.getString("action"),
                            rs.getString("data"),
                            rs.getInt("rolled_back"));
                }).list().stream().filter(Objects::nonNull).toList();
                if (total[0] == 0L) {
                    return formatNoData(inspectedBlockTypeLower);
                }
                if (offset >= total[0]) {
                    return formatNoResultsPage();
                }
                lines.add(formatHeader(x, y, z));
                long nowSeconds = System.currentTimeMillis() / 1000L;
                for (Row row : rows) {
                    lines.add(formatLegacyLine(row.loggedAtUtcMillis, nowSeconds,
                            defaultString(row.actor, "unknown"), defaultString(row.action, "action"),
                            DataFields.parse(row.data), row.rolledBack != 0));
                }
            }
            // The long total is capped at Integer.MAX_VALUE before narrowing, so toIntExact never
            // throws here.
            appendPageFooter(lines, effectivePage, Math.toIntExact(Math.min(Integer.MAX_VALUE, total[0])), rowLimit);
            return lines;
        });
    }

    /**
     * Requires jdbi, the log table and world, and needs the container table only in CONTAINER
     * mode. It runs a count query and then a separate page query, each in its own handle.
     */
    public static List<String> lookup(Jdbi jdbi, String logTableName, String containerTableName,
            String world, int x, int y, int z, String inspectedBlockTypeLower, int page, int rowsPerPage,
            InspectMode mode, Set<String> allowedLogActions) {
        Objects.requireNonNull(jdbi, "jdbi");
        Objects.requireNonNull(logTableName, "logTableName");
        Objects.requireNonNull(world, "world");

        int effectivePage = Math.max(1, page);
        int rowLimit = clampRows(rowsPerPage);
        long offset = (long) (effectivePage - 1) * rowLimit;
        InspectMode effectiveMode = mode == null ? InspectMode.BLOCK : mode;

        if (effectiveMode == InspectMode.CONTAINER) {
            Objects.requireNonNull(containerTableName, "containerTableName");

            // The container count ignores allowedLogActions, matching the container page query,
            // which does not filter either.
            String countSql = "SELECT COUNT(*) as count FROM " + containerTableName
                    + " WHERE world = :world AND x = :x AND y = :y AND z = :z";
            int count = jdbi.withHandle(handle -> handle.createQuery(countSql)
                    .bind("world", world)
                    .bind("x", x)
                    .bind("y", y)
                    .bind("z", z)
                    .mapTo(int.class)
                    .findOne()
                    .orElse(0));

            // The count check runs before the offset check, so a position with no history reports
            // no data rather than an empty page.
            if (count == 0) {
                return formatNoData(inspectedBlockTypeLower);
            }
            if (offset >= count) {
                return formatNoResultsPage();
            }

            String containerSql = "SELECT logged_at_utc, actor, action, item_type, amount, rolled_back FROM " + containerTableName
                    + " WHERE world = :world AND x = :x AND y = :y AND z = :z"
                    + " ORDER BY logged_at_utc DESC,id DESC LIMIT :limit OFFSET :offset";
            // Rows are ordered newest first, with id as the tiebreaker, so events logged in the
            // same millisecond page in a fixed order.
            List<ContainerRow> rows = jdbi.withHandle(handle -> handle.createQuery(containerSql)
                    .bind("world", world)
                    .bind("x", x)
                    .bind("y", y)
                    .bind("z", z)
                    .bind("limit", rowLimit)
                    .bind("offset", offset)
                    .map((rs, ctx) -> new ContainerRow(
                            rs.getLong("logged_at_utc"),
                            rs.getString("actor"),
                            rs.getString("action"),
                            rs.getString("item_type"),
                            rs.getInt("amount"),
                            rs.getInt("rolled_back")))
                    .list());

            List<String> lines = new ArrayList<>();
            lines.add(formatContainerHeader(x, y, z));
            long nowSeconds = System.currentTimeMillis() / 1000L;
            for (ContainerRow row : rows) {
                String actor = defaultString(row.actor, "unknown");
                String action = defaultString(row.action, "action");
                String itemType = defaultString(row.itemType, "unknown");
                // Negative stored amounts are shown as 0.
                int amount = Math.max(0, row.amount);
                boolean rolledBack = row.rolledBack != 0;
                lines.add(formatContainerLine(row.loggedAtUtcMillis, nowSeconds, actor, action, itemType, amount, rolledBack));
            }

            appendPageFooter(lines, effectivePage, count, rowLimit);
            return lines;
        }

        boolean filterActions = allowedLogActions != null && !allowedLogActions.isEmpty();

        StringBuilder countSql = new StringBuilder()
                .append("SELECT COUNT(*) as count FROM ").append(logTableName)
                .append(" WHERE world = :world AND x = :x AND y = :y AND z = :z");
        // The same filter clause goes into both the count query and the page query, so the
        // footer's page total counts only rows that can be shown.
        if (filterActions) {
            countSql.append(" AND LOWER(action) IN (<actions>)");
        }
        int count = jdbi.withHandle(handle -> {
            Query query = handle.createQuery(countSql.toString())
                    .bind("world", world)
                    .bind("x", x)
                    .bind("y", y)
                    .bind("z", z);
            if (filterActions) {
                query.bindList("actions", allowedLogActions);
            }
            return query.mapTo(int.class).findOne().orElse(0);
        });

        List<String> lines = new ArrayList<>();
        if (count == 0) {
            return formatNoData(inspectedBlockTypeLower);
        }
        if (offset >= count) {
            return formatNoResultsPage();
        }

        StringBuilder sql = new StringBuilder()
                .append("SELECT logged_at_utc, actor, action, data, rolled_back FROM ").append(logTableName)
                .append(" WHERE world = :world AND x = :x AND y = :y AND z = :z");
        if (filterActions) {
            sql.append(" AND LOWER(action) IN (<actions>)");
        }
        sql.append(" ORDER BY logged_at_utc DESC,id DESC LIMIT :limit OFFSET :offset");

        List<Row> rows = jdbi.withHandle(handle -> {
            Query query = handle.createQuery(sql.toString())
                    .bind("world", world)
                    .bind("x", x)
                    .bind("y", y)
                    .bind("z", z)
                    .bind("limit", rowLimit)
                    .bind("offset", offset);
            if (filterActions) {
                query.bindList("actions", allowedLogActions);
            }
            return query.map((rs, ctx) -> new Row(
                            rs.getLong("logged_at_utc"),
                            rs.getString("actor"),
                            rs.getString("action"),
                            rs.getString("data"),
                            rs.getInt("rolled_back")))
                    .list();
        });

        lines.add(formatHeader(x, y, z));

        long nowSeconds = System.currentTimeMillis() / 1000L;
        for (Row row : rows) {
            long ts = row.loggedAtUtcMillis;
            String actor = defaultString(row.actor, "unknown");
            String action = defaultString(row.action, "action");
            DataFields fields = DataFields.parse(row.data);
            boolean rolledBack = row.rolledBack != 0;

            lines.add(formatLegacyLine(ts, nowSeconds, actor, action, fields, rolledBack));
        }

        appendPageFooter(lines, effectivePage, count, rowLimit);
        return lines;
    }

    /**
     * The type is trimmed first. Exactly "empty" gives NO_DATA with the argument "location". A
     * blank, "air" or "cave_air" type gives NO_DATA_LOCATION. Any other type is passed to NO_DATA
     * wrapped in formatting codes.
     */
    private static List<String> formatNoData(String inspectedBlockTypeLower) {
        String type = defaultString(inspectedBlockTypeLower, "");
        if (type.equals("empty")) {
            return List.of(Messages.prefixed(Phrase.NO_DATA, "location"));
        }
        if (type.isEmpty() || type.equals("air") || type.equals("cave_air")) {
            return List.of(Messages.prefixed(Phrase.NO_DATA_LOCATION));
        }
        return List.of(Messages.prefixed(Phrase.NO_DATA, "§o" + type + "§f"));
    }

    private static String formatHeader(int x, int y, int z) {
        return Messages.inspectLocationHeader("CoreProtect", x, y, z);
    }

    private static String formatContainerHeader(int x, int y, int z) {
        return Messages.inspectLocationHeader("CoreProtect Container", x, y, z);
    }

    /**
     * Produces "<time> <tag> <actor> <verb> <target>.". block_place, block_break and
     * block_interaction map to fixed colors, symbols and verbs, compared case-insensitively. Any
     * other action appears as its own lowercased name, with the neutral color and a minus symbol.
     */
    private static String formatLegacyLine(long epochMillis, long nowSeconds, String actor, String action,
            DataFields fields, boolean rolledBack) {
        String timeAgo = formatLegacyTimeSince(epochMillis, nowSeconds);

        String actionLower = action.toLowerCase(Locale.ROOT);
        String tagColor;
        String tagSymbol;
        String verb;

        if ("block_place".equals(actionLower)) {
            tagColor = "§a";
            tagSymbol = "+";
            verb = "placed";
        }
        else if ("block_break".equals(actionLower)) {
            tagColor = "§c";
            tagSymbol = "-";
            verb = "broke";
        }
        else if ("block_interaction".equals(actionLower)) {
            tagColor = "§f";
            tagSymbol = "-";
            verb = "used";
        }
        else {
            tagColor = "§f";
            tagSymbol = "-";
            verb = actionLower;
        }

        // The target is the data field's type converted by BlockTypeKeyResolver.toDisplayName. A
        // null fields object or a blank type passes an empty string.
        String target = resolveTypeLower(fields);
        String tag = formatTag(tagColor, tagSymbol, rolledBack);

        String actorColored = "§3" + actor + "§f";
        String targetColored = "§3" + target + "§f";
        String details = actorColored + " " + verb + " " + targetColored;

        return timeAgo + " " + tag + " " + details + ".";
    }

    /**
     * Uses the same layout as the block line, with "x<amount>" before the item. add and remove get
     * their own color, symbol and verb, and other actions fall back the same way as unknown block
     * actions.
     */
    private static String formatContainerLine(long epochMillis, long nowSeconds, String actor, String action,
            String itemType, int amount, boolean rolledBack) {
        String timeAgo = formatLegacyTimeSince(epochMillis, nowSeconds);

        String actionLower = action.toLowerCase(Locale.ROOT);
        String tagColor;
        String tagSymbol;
        String verb;

        if ("add".equals(actionLower)) {
            tagColor = "§a";
            tagSymbol = "+";
            verb = "added";
        }
        else if ("remove".equals(actionLower)) {
            tagColor = "§c";
            tagSymbol = "-";
            verb = "removed";
        }
        else {
            tagColor = "§f";
            tagSymbol = "-";
            verb = actionLower;
        }

        String tag = formatTag(tagColor, tagSymbol, rolledBack);
        String amountLabel = "x" + amount;
        String target = BlockTypeKeyResolver.toDisplayName(itemType);

        String actorColored = "§3" + actor + "§f";
        String targetColored = "§3" + target + "§f";

        String details = actorColored + " " + verb + " " + amountLabel + " " + targetColored;
        return timeAgo + " " + tag + " " + details + ".";
    }

    /**
     * A rolled-back entry inserts an extra formatting code before the symbol and repeats the color
     * after it, so the extra code ends at the symbol.
     */
    private static String formatTag(String color, String symbol, boolean rolledBack) {
        if (!rolledBack) {
            return color + symbol;
        }
        return color + "§n" + symbol + color;
    }

    private static String resolveTypeLower(DataFields fields) {
        String raw = fields == null ? "" : defaultString(fields.type, "");
        return BlockTypeKeyResolver.toDisplayName(raw);
    }

    /**
     * Shows minutes under an hour, hours under a day, otherwise days, each with two decimals: 5400
     * seconds is 90 minutes, giving "1.50/h ago". A timestamp of zero or less counts as epoch
     * zero, and a future timestamp clamps to 0.00/m. DecimalFormat is built on each call and uses
     * the default locale's decimal separator.
     */
    private static String formatLegacyTimeSince(long epochMillis, long nowSeconds) {
        long resultSeconds = epochMillis <= 0 ? 0L : (epochMillis / 1000L);
        double timeSinceSeconds = Math.max(0.0, (double) nowSeconds - (double) resultSeconds);
        double minutes = timeSinceSeconds / 60.0;

        DecimalFormat df = new DecimalFormat("0.00");

        if (minutes < 60.0) {
            return "§7" + df.format(minutes) + "/m ago";
        }

        double hours = minutes / 60.0;
        if (hours < 24.0) {
            return "§7" + df.format(hours) + "/h ago";
        }

        double days = hours / 24.0;
        return "§7" + df.format(days) + "/d ago";
    }

    /**
     * Callers always get trimmed text. Null or blank input becomes the fallback.
     */
    private static String defaultString(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /**
     * Non-positive sizes default to 5 and anything above 15 is cut to 15, so the result always
     * lies in 1..15: 0 gives 5 and 40 gives 15.
     */
    private static int clampRows(int rows) {
        int normalized = rows <= 0 ? 5 : rows;
        if (normalized < 1) {
            normalized = 1;
        }
        if (normalized > 15) {
            normalized = 15;
        }
        return normalized;
    }

    private static List<String> formatNoResultsPage() {
        return List.of(Messages.prefixed(Phrase.NO_RESULTS_PAGE));
    }

    /**
     * The page count is the ceiling of count over page size, e.g. 12 rows at 5 per page make 3. A
     * footer is added only when there is more than one page.
     */
    private static void appendPageFooter(List<String> lines, int page, int count, int rowsPerPage) {
        int totalPages = (int) Math.ceil(count / (double) rowsPerPage);
        if (totalPages <= 1) {
            return;
        }
        lines.add(Messages.lookupPageFooter(page, totalPages));
    }

    /**
     * Raw block log row. rolledBack is kept as stored and is read as true when nonzero.
     */
    private static final class Row {

        private final long loggedAtUtcMillis;
        private final String actor;
        private final String action;
        private final String data;
        private final int rolledBack;

        private Row(long loggedAtUtcMillis, String actor, String action, String data, int rolledBack) {
            this.loggedAtUtcMillis = loggedAtUtcMillis;
            this.actor = actor;
            this.action = action;
            this.data = data;
            this.rolledBack = rolledBack;
        }
    }

    /**
     * Raw container log row. amount and rolledBack are kept as stored and normalised only when
     * formatted.
     */
    private static final class ContainerRow {

        private final long loggedAtUtcMillis;
        private final String actor;
        private final String action;
        private final String itemType;
        private final int amount;
        private final int rolledBack;

        private ContainerRow(long loggedAtUtcMillis, String actor, String action, String itemType,
                int amount, int rolledBack) {
            this.loggedAtUtcMillis = loggedAtUtcMillis;
            this.actor = actor;
            this.action = action;
            this.itemType = itemType;
            this.amount = amount;
            this.rolledBack = rolledBack;
        }
    }
}
