/*
 * Read-only lookup facade over the CoreProtect history database for integrations. Each public
 * lookup turns null options into defaults and converts the selected action enums into stored
 * action strings. It then hands a table family and a row-mapping lambda to query, which builds one
 * parameterised SQL statement, binds scalar values and list sets by name, and maps every row into
 * an unmodifiable list. Every read runs inside a database read lease from the shared runtime, and
 * when no lease can be acquired the lookups return an empty list instead of failing. Inventory and
 * entity lookups read through derived subqueries that merge tables or attach an entity's latest
 * known location.
 */
package net.coreprotect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.coreprotect.api.BlockAction;
import net.coreprotect.api.ContainerAction;
import net.coreprotect.api.EntityAction;
import net.coreprotect.api.InventorySource;
import net.coreprotect.api.ItemAction;
import net.coreprotect.api.LookupOptions;
import net.coreprotect.api.RollbackState;
import net.coreprotect.api.result.BlockResult;
import net.coreprotect.api.result.ChatResult;
import net.coreprotect.api.result.CommandResult;
import net.coreprotect.api.result.ContainerResult;
import net.coreprotect.api.result.EntityContainerResult;
import net.coreprotect.api.result.EntityResult;
import net.coreprotect.api.result.InventoryResult;
import net.coreprotect.api.result.ItemResult;
import net.coreprotect.database.CoreProtectDatabase;
import net.coreprotect.database.DuckDBRecovery;
import net.coreprotect.database.LogDataSql;
import net.coreprotect.database.MessageFilterSql;
import net.coreprotect.history.HistoryData;
import net.coreprotect.platform.PlatformLocation;
import net.coreprotect.services.CoreProtectRuntime;

import org.jdbi.v3.core.mapper.RowMapper;

/**
 * Global lookup API intended for CoreProtect integrations.
 */
public final class CoreProtectAPI {
    /**
     * Built once and used whenever a caller passes null options.
     */
    private static final LookupOptions DEFAULT_OPTIONS =
        LookupOptions.builder().build();

    private final CoreProtectRuntime runtime;

    public CoreProtectAPI(CoreProtectRuntime runtime) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
    }

    /**
     * Returns the API contract version, not the CoreProtect plugin version.
     *
     * @return the integer contract generation implemented by this API
     */
    public int APIVersion() {
        return 13;
    }

    /**
     * Returns whether CoreProtect has a usable database loaded.
     */
    public boolean isEnabled() {
        // The lease is closed by try-with-resources as soon as the check ends, so this probe never
        // keeps the database held; a null lease means no usable database is loaded.
        try (var lease = runtime.tryAcquireDatabaseRead()) {
            return lease != null;
        }
    }

    /**
     * Returns block logs matching {@code options}.
     */
    public List<BlockResult> blockLookup(LookupOptions options) {
        var resolved = options(options);
        return query(
            "log",
            resolved,
            actions(
                resolved.getBlockActions(),
                BlockAction.values(),
                BlockAction::action),
            true,
            true,
            (result, context) -> {
                // The raw data string is returned as-is and also parsed for its type token by the
                // consumer's Process helper.
                String data = result.getString("data");
                return new BlockResult(
                    result.getLong("id"),
                    result.getLong("logged_at_utc"),
                    result.getString("actor"),
                    result.getString("world"),
                    coordinate(result, "x"),
                    coordinate(result, "y"),
                    coordinate(result, "z"),
                    blockAction(result.getString("action")),
                    net.coreprotect.consumer.process.Process.extractTypeToken(data),
                    data,
                    result.getInt("rolled_back"));
            });
    }

    /** Returns container transactions matching {@code options}. */
    public List<ContainerResult> containerLookup(LookupOptions options) {
        var resolved = options(options);
        // Container rows have their own item_type, item_data and amount columns, so nothing is
        // decoded; the stored action is upper-cased and matched to the enum name directly.
        return query(
            "container",
            resolved,
            actions(
                resolved.getContainerActions(),
                ContainerAction.values(),
                ContainerAction::action),
            true,
            true,
            (result, context) -> new ContainerResult(
                result.getLong("id"),
                result.getLong("logged_at_utc"),
                result.getString("actor"),
                result.getString("world"),
                coordinate(result, "x"),
                coordinate(result, "y"),
                coordinate(result, "z"),
                ContainerAction.valueOf(
                    result.getString("action").toUpperCase(Locale.ROOT)),
                result.getString("container_type"),
                result.getString("item_type"),
                result.getString("item_data"),
                result.getInt("amount"),
                result.getInt("rolled_back")));
    }

    /**
     * Returns chat logs matching {@code options}.
     *
     * <p>Text prefix filters are applied by the CoreProtect-owned relational
     * message filter.
     */
    public List<ChatResult> chatLookup(LookupOptions options) {
        // Chat and command lookups pass no actions and turn off the material and rollback filters,
        // so query applies only time, location, user and message-prefix conditions.
        return query(
            "chat",
            options(options),
            List.of(),
            false,
            false,
            (result, context) -> new ChatResult(
                result.getLong("id"),
                result.getLong("logged_at_utc"),
                result.getString("actor"),
                result.getString("world"),
                coordinate(result, "x"),
                coordinate(result, "y"),
                coordinate(result, "z"),
                result.getString("message")));
    }

    /**
     * Returns command logs matching {@code options}.
     *
     * <p>Text prefix filters are applied by the CoreProtect-owned relational
     * message filter.
     */
    public List<CommandResult> commandLookup(LookupOptions options) {
        // The family name selects the command table and enables the same message-prefix filter as
        // chat.
        return query(
            "command",
            options(options),
            List.of(),
            false,
            false,
            (result, context) -> new CommandResult(
                result.getLong("id"),
                result.getLong("logged_at_utc"),
                result.getString("actor"),
                result.getString("world"),
                coordinate(result, "x"),
                coordinate(result, "y"),
                coordinate(result, "z"),
                result.getString("message")));
    }

    /** Returns entity transactions matching {@code options}. */
    public List<EntityResult> entityLookup(LookupOptions options) {
        var resolved = options(options);
        return query(
            "entity",
            resolved,
            actions(
                resolved.getEntityActions(),
                EntityAction.values(),
                EntityAction::action),
            true,
            true,
            (result, context) -> {
                String data = result.getString("data");
                // Entity type and id are not columns in log; they come from decoding the data
                // string.
                var history = HistoryData.decode(data);
                // The seven-character prefix of the stored action is stripped before the enum
                // lookup, so entity_spawn, for example, becomes SPAWN.
                return new EntityResult(
                    result.getLong("id"),
                    result.getLong("logged_at_utc"),
                    result.getString("actor"),
                    result.getString("world"),
                    coordinate(result, "x"),
                    coordinate(result, "y"),
                    coordinate(result, "z"),
                    EntityAction.valueOf(
                        result.getString("action").substring(7)
                            .toUpperCase(Locale.ROOT)),
                    history.type(),
                    history.entityId(),
                    data,
                    result.getInt("rolled_back"));
            });
    }

    /** Returns item drop, pickup, and destruction transactions. */
    public List<ItemResult> itemLookup(LookupOptions options) {
        var resolved = options(options);
        // Item rows share the log table with block rows and are separated only by the item action
        // set passed to query; substring(5) strips the item_ prefix, so item_pickup maps to
        // PICKUP.
        return query(
            "log",
            resolved,
            actions(
                resolved.getItemActions(),
                ItemAction.values(),
                ItemAction::action),
            true,
            true,
            (result, context) -> {
                String data = result.getString("data");
                var history = HistoryData.decode(data);
                return new ItemResult(
                    result.getLong("id"),
                    result.getLong("logged_at_utc"),
                    result.getString("actor"),
                    result.getString("world"),
                    coordinate(result, "x"),
                    coordinate(result, "y"),
                    coordinate(result, "z"),
                    ItemAction.valueOf(
                        result.getString("action").substring(5)
                            .toUpperCase(Locale.ROOT)),
                    history.type(),
                    history.entityId(),
                    history.amount(),
                    history.itemData(),
                    data,
                    result.getInt("rolled_back"));
            });
    }

    /** Returns entity-container transactions with their source entity. */
    public List<EntityContainerResult> entityContainerLookup(
        LookupOptions options) {
        var resolved = options(options);
        // Each container action string is prefixed with entity_container_ to match the action
        // names stored in log for entity containers.
        var actions = actions(
            resolved.getContainerActions(),
            ContainerAction.values(),
            action -> "entity_container_" + action.action());
        return query(
            "entity_container",
            resolved,
            actions,
            true,
            true,
            (result, context) -> {
                String data = result.getString("data");
                var history = HistoryData.decode(data);
                // World and coordinates come from the current_* columns, so a result reports the
                // entity's latest checkpoint location when one exists and the row's own location
                // otherwise; substring(17) strips the entity_container_ prefix.
                return new EntityContainerResult(
                    result.getLong("id"),
                    result.getLong("logged_at_utc"),
                    result.getString("actor"),
                    result.getString("current_world"),
                    coordinate(result, "current_x"),
                    coordinate(result, "current_y"),
                    coordinate(result, "current_z"),
                    ContainerAction.valueOf(
                        result.getString("action").substring(17)
                            .toUpperCase(Locale.ROOT)),
                    history.entityId(),
                    history.type(),
                    history.amount(),
                    history.itemData(),
                    data,
                    result.getInt("rolled_back"));
            });
    }

    /**
     * Returns inventory transactions that may affect an actor's inventory.
     *
     * <p>This includes explicit item events and container/entity-container
     * transactions. It does not attempt to reconstruct the complete actual
     * inventory snapshot from all logs.
     */
    public List<InventoryResult> inventoryLookup(LookupOptions options) {
        var resolved = options(options);
        // One combined action list covers all three sources, because the inventory view unions
        // container rows with item and entity-container rows from log.
        var actions = new ArrayList<String>(actions(
            resolved.getItemActions(),
            ItemAction.values(),
            ItemAction::action));
        actions.addAll(actions(
            resolved.getContainerActions(),
            ContainerAction.values(),
            ContainerAction::action));
        // Container actions appear twice: bare for rows from the container table, and prefixed for
        // entity-container rows from log.
        actions.addAll(actions(
            resolved.getContainerActions(),
            ContainerAction.values(),
            action -> "entity_container_" + action.action()));
        return query(
            "inventory",
            resolved,
            actions,
            true,
            true,
            (result, context) -> {
                var history = HistoryData.decode(result.getString("data"));
                // Parses the literal source value written by inventoryTable: CONTAINER,
                // ENTITY_CONTAINER or ITEM.
                var source = InventorySource.valueOf(
                    result.getString("source"));
                // Only container rows have an item_data column; rows from log take item data from
                // the decoded history, which is why data is decoded for every row.
                return new InventoryResult(
                    result.getLong("id"),
                    result.getLong("logged_at_utc"),
                    result.getString("actor"),
                    result.getString("current_world"),
                    coordinate(result, "current_x"),
                    coordinate(result, "current_y"),
                    coordinate(result, "current_z"),
                    source,
                    result.getString("action"),
                    result.getString("item_type"),
                    result.getInt("amount"),
                    source == InventorySource.CONTAINER
                        ? result.getString("item_data")
                        : history.itemData(),
                    history.entityId(),
                    result.getInt("rolled_back"));
            });
    }

    /**
     * Builds a derived table that unions container rows with item and entity-container rows from
     * log under one column layout. Log rows get item_type and amount from dialect-specific
     * expressions over the encoded data and carry NULL item_data, while container rows carry NULL
     * data. UNION ALL keeps every row, and the source column tells the branches apart.
     */
    private static String inventoryTable(
        CoreProtectDatabase database,
        String prefix) {
        String common = "id,logged_at_utc,actor,action,world,x,y,z,rolled_back,";
        return "(SELECT " + common
            + "'CONTAINER' AS source,item_type,amount,item_data,NULL AS data"
            + " FROM " + prefix + "container UNION ALL SELECT "
            + common + "CASE WHEN action LIKE 'entity_container_%' THEN "
            + "'ENTITY_CONTAINER' ELSE 'ITEM' END AS source,"
            + LogDataSql.typeExpression(database.type()) + " AS item_type,"
            + LogDataSql.amountExpression(database.type()) + " AS amount,"
            + "NULL AS item_data,data FROM " + prefix + "log"
            + " WHERE action IN ('item_drop','item_pickup','item_destroy',"
            + "'entity_container_add','entity_container_remove'))";
    }

    /**
     * Wraps a source table so each row also exposes a current location. The locations subquery
     * ranks each entity's log checkpoints newest first, and the rank-1 row is joined back only for
     * spawn and entity-container events. Other rows, rows without an entity id, and rows with no
     * complete checkpoint keep their own world and coordinates through COALESCE.
     */
    private static String trackedEntityTable(
        CoreProtectDatabase database,
        String prefix,
        String table) {
        // Rows are ranked by (logged_at_utc, id), matching chronological
        // lookup order.
        String identity = LogDataSql.entityIdExpression(database.type());
        // entity_uuid is taken from the data column by the dialect-specific id expression;
        // checkpoints where it is null are dropped before ranking.
        String locations = "(SELECT entity_uuid,world,x,y,z,ROW_NUMBER() OVER "
            + "(PARTITION BY entity_uuid ORDER BY logged_at_utc DESC,id DESC) "
            + "AS position_rank FROM (SELECT " + identity
            + " AS entity_uuid,world,x,y,z,logged_at_utc,id FROM " + prefix
            + "log WHERE action IN ('entity_spawn','entity_move',"
            + "'entity_remove','entity_kill','entity_interaction',"
            + "'entity_container_add','entity_container_remove'))"
            + " checkpoints WHERE entity_uuid IS NOT NULL)";
        // The LEFT JOIN keeps every event even when no checkpoint matches it.
        return "(SELECT events.*,COALESCE(positions.world,events.world) "
            + "AS current_world,COALESCE(positions.x,events.x) AS current_x,"
            + "COALESCE(positions.y,events.y) AS current_y,"
            + "COALESCE(positions.z,events.z) AS current_z FROM "
            + "(SELECT source_rows.*," + identity + " AS entity_uuid FROM "
            + table + " source_rows) events LEFT JOIN " + locations
            + " positions ON events.entity_uuid=positions.entity_uuid"
            + " AND positions.position_rank=1 AND events.action IN "
            + "('entity_spawn','entity_container_add','entity_container_remove')"
            // Checkpoints with null world/coordinates are skipped so the
            // joined current location falls back to the source row.
            + " AND positions.world IS NOT NULL AND positions.x IS NOT NULL"
            + " AND positions.y IS NOT NULL AND positions.z IS NOT NULL)";
    }

    /**
     * Builds and runs one lookup. The WHERE clause starts with 1=1 so every filter can be appended
     * as AND. Scalar parameters go into values and list parameters into sets, both keyed by the
     * placeholder names written into the SQL. materials and rollback switch on the material and
     * rolled_back filters for families whose rows have them.
     */
    private <T> List<T> query(
        String family,
        LookupOptions options,
        List<String> actions,
        boolean materials,
        boolean rollback,
        RowMapper<T> mapper) {
        // A limit of zero returns before any lease is taken or SQL is built.
        if (options.hasLimit() && options.getLimitCount() == 0) {
            return List.of();
        }

        // The read lease is held through building and executing the query and is closed on every
        // exit path, including exceptions.
        try (var lease = runtime.tryAcquireDatabaseRead()) {
            // With no usable database the lookup returns empty rather than throwing, consistent
            // with isEnabled.
            if (lease == null) {
                return List.of();
            }

            CoreProtectDatabase database = lease.database();
            String prefix = lease.config().tablePrefixEffective();
            // Entity-shaped families are read through the tracked-entity view
            // so their current location can be matched as well.
            boolean tracked = family.equals("entity_container")
                || family.equals("inventory")
                || family.equals("entity") && options.getWorld() != null;
            // inventory reads from the union subquery; entity and entity_container rows are stored
            // in log; every other family name is also its table suffix, such as prefix plus chat.
            String table = family.equals("inventory")
                ? inventoryTable(database, prefix)
                : prefix + (family.equals("entity")
                    || family.equals("entity_container") ? "log" : family);
            // Plain entity lookups use the tracked view only when a world filter is set, because
            // only the location predicate reads the current_* columns for that family.
            String fromTable = tracked
                ? trackedEntityTable(database, prefix, table)
                : table;
            // The derived table is given the alias history so a subquery can stand in FROM.
            var sql = new StringBuilder()
                .append("SELECT * FROM ")
                .append(fromTable)
                .append(" history WHERE 1=1");
            var values = new LinkedHashMap<String, Object>();
            var sets = new LinkedHashMap<String, List<String>>();
            // Both time bounds are measured back from this single captured instant.
            long currentTime = System.currentTimeMillis();

            // getTime is seconds ago; with time 3600 and now at 1,000,000,000 ms, fromTime is
            // 996,400,000, so only rows from the last hour remain.
            if (options.getTime() > 0) {
                sql.append(" AND logged_at_utc > :fromTime");
                values.put("fromTime", currentTime - options.getTime() * 1000L);
            }
            // The end bound is also seconds ago and inclusive; endTime 600 keeps only rows at
            // least ten minutes old.
            if (options.getEndTime() > 0) {
                sql.append(" AND logged_at_utc <= :toTime");
                values.put("toTime", currentTime - options.getEndTime() * 1000L);
            }
            // On tracked views a row matches if either its logged location or its current location
            // passes the world and box test.
            if (options.getWorld() != null) {
                sql.append(" AND (").append(locationPredicate(options, ""));
                if (tracked) {
                    sql.append(" OR ").append(locationPredicate(options, "current_"));
                }
                sql.append(')');
                values.put("world", options.getWorld());
            }
            PlatformLocation location = options.getLocation();
            // Bounds are computed as long so adding the radius to a coordinate near the int limits
            // cannot wrap; x 100 with radius 10 binds minX 90 and maxX 110.
            if (location != null) {
                int radius = options.getRadius();
                values.put("minX", (long) location.x() - radius);
                values.put("maxX", (long) location.x() + radius);
                values.put("minY", (long) location.y() - radius);
                values.put("maxY", (long) location.y() + radius);
                values.put("minZ", (long) location.z() - radius);
                values.put("maxZ", (long) location.z() + radius);
            }

            // A blank user or #global in any case means no single-actor filter; the match is
            // case-insensitive because both sides are lower-cased.
            if (options.getUser() != null && !options.getUser().isBlank()
                && !"#global".equalsIgnoreCase(options.getUser())) {
                sql.append(" AND LOWER(actor)=:user");
                values.put("user", options.getUser().toLowerCase(Locale.ROOT));
            }
            // Included and excluded user sets are matched case-insensitively and treat #global
            // specially in appendSet.
            appendSet(sql, sets, "LOWER(actor)", "users", options.getUsers(),
                false, true, database.isDuckDB());
            appendSet(sql, sets, "LOWER(actor)", "excludeUsers",
                options.getExcludeUsers(), true, true, database.isDuckDB());
            // For families with actions this set is never empty, because actions() falls back to
            // every enum value; chat and command pass an empty list, so no action condition is
            // added.
            appendSet(sql, sets, "LOWER(action)", "actions", actions, false,
                false, database.isDuckDB());
            if (materials) {
                // `log` stores encoded block/item data, while container and
                // inventory rows have item_type columns.
                String typeColumn = family.equals("container")
                    || family.equals("inventory")
                    ? "item_type"
                    : LogDataSql.typeExpression(database.type());
                // Materials are compared lower-cased, and the lists are lower-cased in appendSet,
                // so matching ignores case.
                appendSet(sql, sets, "LOWER(" + typeColumn + ")",
                    "includeMaterials", options.getIncludeMaterials(),
                    false, false, database.isDuckDB());
                appendSet(sql, sets, "LOWER(" + typeColumn + ")",
                    "excludeMaterials", options.getExcludeMaterials(),
                    true, false, database.isDuckDB());
            }
            // Any nonzero rolled_back value counts as rolled back.
            if (rollback
                && options.getRollbackState() != RollbackState.ANY) {
                sql.append(options.getRollbackState()
                    == RollbackState.ROLLED_BACK
                    ? " AND rolled_back <> 0"
                    : " AND rolled_back = 0");
            }
            // Message prefix filters apply only to the families whose rows have a message column.
            if (family.equals("chat") || family.equals("command")) {
                MessageFilterSql.append(
                    sql,
                    values,
                    options.getTextStartsWithAny(),
                    options.getTextStartsWithNone(),
                    database.type());
            }

            // Newest first, with id breaking ties inside one timestamp so LIMIT/OFFSET paging is
            // stable; inventory also sorts by source because its union can give equal time and id
            // pairs from container and log rows.
            sql.append(" ORDER BY logged_at_utc DESC,id DESC");
            if (family.equals("inventory")) {
                sql.append(",source ASC");
            }
            if (options.hasLimit()) {
                sql.append(" LIMIT :limit OFFSET :offset");
                values.put("limit", options.getLimitCount());
                values.put("offset", options.getLimitOffset());
            }

            // Scalars are bound by name, and bindList expands each set into its <key> placeholder;
            // List.copyOf returns an unmodifiable list.
            return database.jdbi().withHandle(handle -> {
                var query = handle.createQuery(sql.toString());
                values.forEach(query::bind);
                sets.forEach(query::bindList);
                return List.copyOf(query.map(mapper).list());
            });
        } catch (RuntimeException failure) {
            // A runtime failure is reported to DuckDB recovery and then rethrown unchanged, so
            // callers still see the error.
            DuckDBRecovery.request(failure);
            throw failure;
        }
    }

    /**
     * Returns a parenthesised world check, adding the coordinate box when a location is set; a
     * current_ prefix aims it at the tracked view's current location columns instead of the row's
     * own.
     */
    private static String locationPredicate(
        LookupOptions options,
        String prefix) {
        String predicate = prefix + "world = :world";
        if (options.getLocation() != null) {
            predicate += " AND " + prefix
                + "x BETWEEN :minX AND :maxX AND " + prefix
                + "y BETWEEN :minY AND :maxY AND " + prefix
                + "z BETWEEN :minZ AND :maxZ";
        }
        return "(" + predicate + ")";
    }

    /**
     * Appends an include or exclude condition on a lower-cased column and stores the lower-cased,
     * de-duplicated list under key for bindList. Excludes are written as (column IS NULL OR NOT
     * ...) because NOT IN on a NULL column yields unknown and would drop the row. Users [Steve,
     * steve, Alex] on a non-DuckDB database append AND LOWER(actor) IN (<users>) and bind [steve,
     * alex].
     */
    private static void appendSet(
        StringBuilder sql,
        Map<String, List<String>> values,
        String column,
        String key,
        List<String> selected,
        boolean exclude,
        boolean users,
        boolean duckDb) {
        // An empty selection adds no condition and binds nothing.
        if (selected.isEmpty()) {
            return;
        }

        var normalized = selected.stream()
            .map(value -> value.toLowerCase(Locale.ROOT))
            .distinct()
            .toList();
        // #global in a user set means everyone: an include adds no condition, while an exclude
        // adds 1=0 so no row matches.
        if (users && normalized.contains("#global")) {
            if (exclude) {
                sql.append(" AND 1=0");
            }
            return;
        }

        sql.append(" AND ");
        if (exclude) {
            sql.append('(').append(column).append(" IS NULL OR ");
        }
        // DuckDB tests membership with list_contains over the bound list; other databases use IN
        // or NOT IN.
        if (duckDb) {
            sql.append(exclude ? "NOT " : "")
                .append("list_contains([<").append(key).append(">], ")
                .append(column).append(')');
        } else {
            sql.append(column)
                .append(exclude ? " NOT IN (<" : " IN (<")
                .append(key).append(">)");
        }
        if (exclude) {
            sql.append(')');
        }
        values.put(key, normalized);
    }

    /**
     * Maps the selected enum values to stored action strings, or every constant in defaults when
     * nothing is selected; with no block actions chosen, the action string of every BlockAction is
     * used.
     */
    private static <T> List<String> actions(
        List<T> selected,
        T[] defaults,
        Function<T, String> action) {
        return (selected.isEmpty()
            ? Arrays.stream(defaults)
            : selected.stream()).map(action).toList();
    }

    private static LookupOptions options(LookupOptions options) {
        return options == null ? DEFAULT_OPTIONS : options;
    }

    /**
     * Drops the first six characters of the stored action and upper-cases the rest to find the
     * enum constant.
     */
    private static BlockAction blockAction(String action) {
        return BlockAction.valueOf(action.substring(6).toUpperCase(Locale.ROOT));
    }

    /**
     * Narrows any numeric column type to int, returning null for SQL NULL.
     */
    private static Integer coordinate(ResultSet result, String column)
        throws SQLException {
        // Do not call ResultSet.getInt here: it would turn SQL NULL into 0.
        Object value = result.getObject(column);
        return value == null ? null : ((Number) value).intValue();
    }
}
