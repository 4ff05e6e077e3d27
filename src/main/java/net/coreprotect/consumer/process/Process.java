/*
 * Sorts a batch into chat, command and general log entries, then writes all three with one
 * database call. Block breaks that are not yet prepared get data from earlier placements at the
 * same position. A `type=fluid` placeholder becomes a real fluid key, with its `fluid_level`
 * token, and a missing rotation token is copied from the latest placement. Per-call caches keyed
 * by `world:x:y:z` keep repeated positions to one query each. They also let a break see a
 * placement earlier in the same batch. The final data is stored on the entry, so a retried entry
 * reuses it instead of resolving it again.
 */
package net.coreprotect.consumer.process;

import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.coreprotect.consumer.EventPreparationException;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.database.CoreProtectDatabase;

import org.jdbi.v3.core.Handle;

public final class Process {
    /**
     * The action constants are compared with `entry.action()` exactly, so case matters.
     */
    public static final String ACTION_BLOCK_PLACE = "block_place";

    public static final String ACTION_BLOCK_BREAK = "block_break";

    public static final String ACTION_BLOCK_INTERACTION = "block_interaction";

    public static final String ACTION_CHAT = "chat";

    public static final String ACTION_COMMAND = "command";

    /**
     * Unlike the action names, this type value is matched ignoring case.
     */
    private static final String FLUID_PLACEHOLDER_TYPE = "fluid";

    private Process() {
    }

    public static int processLogBatch(
        CoreProtectDatabase database,
        Handle handle,
        String logTableName,
        String chatTableName,
        String commandTableName,
        List<LogEntry> batch) {
        Objects.requireNonNull(database, "database");
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(logTableName, "logTableName");
        Objects.requireNonNull(chatTableName, "chatTableName");
        Objects.requireNonNull(commandTableName, "commandTableName");
        Objects.requireNonNull(batch, "batch");

        if (batch.isEmpty()) {
            return 0;
        }

        List<LogEntry> logEntries = new ArrayList<>();
        List<LogEntry> chatEntries = new ArrayList<>();
        List<LogEntry> commandEntries = new ArrayList<>();
        // Each cache lives only for this call. A stored empty string means the lookup ran and
        // found nothing.
        Map<String, String> placementRotationCache = new HashMap<>();
        Map<String, String> placementFluidCache = new HashMap<>();
        Map<String, String> placementFluidLevelCache = new HashMap<>();

        // Order matters here: a placement updates the caches as it passes, so a later break in the
        // same batch sees it before it is written.
        for (LogEntry entry : batch) {
            try {
                String action = entry.action();
                // Chat and command entries skip payload preparation and are passed on unchanged.
                if (ACTION_CHAT.equals(action)) {
                    chatEntries.add(entry);
                    continue;
                }

                if (ACTION_COMMAND.equals(action)) {
                    commandEntries.add(entry);
                    continue;
                }

                // A payload prepared with persisted=false marks an entry whose fluid could not be
                // resolved. Such an entry is dropped from this batch and from any retry.
                if (entry.storagePayloadPrepared() && !entry.storagePayloadPersisted()) {
                    continue;
                }

                // An already prepared payload is used as it is, so a retried entry gives the same
                // data without new queries.
                boolean payloadPrepared = entry.storagePayloadPrepared();
                String data = payloadPrepared ? entry.storagePayloadData() : entry.data();
                if (!payloadPrepared && ACTION_BLOCK_BREAK.equals(action)) {
                    if (isFluidPlaceholder(data)) {
                        String resolvedType = resolvePlacementFluidType(
                            handle,
                            logTableName,
                            entry,
                            placementFluidCache,
                            placementFluidLevelCache);
                        // With no fluid to resolve, the entry is marked not-persisted and skipped.
                        // Every later pass then drops it at the check above.
                        if (resolvedType == null || resolvedType.isBlank()) {
                            entry.prepareStoragePayload(false, null);
                            continue;
                        }
                        // For example, `type=fluid` with resolved type `Foo_Source` and a cached
                        // level `fluid_level=3` becomes `type=Foo_Source fluid_level=3`.
                        data = replaceTypeToken(data, resolvedType);
                        String levelToken = getCachedFluidLevelToken(entry, placementFluidLevelCache);
                        if (levelToken != null && !levelToken.isBlank() && !hasFluidLevelToken(data)) {
                            data = appendToken(data, levelToken);
                        }
                    }

                    // The rotation is copied only when the break has none (a zero rotation counts
                    // as none and is replaced). It comes from the newest placement at the
                    // position, with no time bound, unlike the fluid query.
                    if (!hasRotationToken(data)) {
                        String rotationToken = resolvePlacementRotation(handle, logTableName, entry, placementRotationCache);
                        if (rotationToken != null && !rotationToken.isBlank()) {
                            data = appendToken(data == null ? null : data.replaceAll("(^|\\s+)rotation=\\S*", "").trim(), rotationToken);
                        }
                    }
                }
                // Compare-and-set keeps any payload that was stored first. Re-reading the data
                // makes this pass use whichever value won.
                if (!payloadPrepared) {
                    entry.prepareStoragePayload(true, data);
                    data = entry.storagePayloadData();
                }

                // Placements feed the caches only after their data is final, so later breaks copy
                // exactly what is stored.
                if (ACTION_BLOCK_PLACE.equals(action)) {
                    updateFluidPlacementCache(entry, data, placementFluidCache, placementFluidLevelCache);
                    updateRotationPlacementCache(entry, data, placementRotationCache);
                }
                // The copy shares storage state with the queued entry, so the id and payload stay
                // linked to it.
                logEntries.add(entry.withData(data));
            } catch (Exception exception) {
                throw new EventPreparationException(entry, exception);
            }
        }

        // Entries dropped above are in none of the lists, so they are never inserted.
        return database.insertLogBatch(
            handle,
            logTableName,
            chatTableName,
            commandTableName,
            logEntries,
            chatEntries,
            commandEntries);
    }

    /**
     * Returns the rotation token from the newest `block_place` row at the entry's position,
     * ordered by time and then id. It returns null when the entry has no full position or the
     * latest placement has no rotation.
     */
    private static String resolvePlacementRotation(
        Handle handle,
        String logTableName,
        LogEntry entry,
        Map<String, String> cache) {
        if (handle == null || logTableName == null || entry == null) {
            return null;
        }

        String world = entry.world();
        Integer x = entry.x();
        Integer y = entry.y();
        Integer z = entry.z();
        if (world == null || world.isBlank() || x == null || y == null || z == null) {
            return null;
        }

        String key = world + ":" + x + ":" + y + ":" + z;
        // `containsKey` is used because misses are stored as an empty string. That tells "looked
        // up, none" apart from "never looked up".
        if (cache.containsKey(key)) {
            String cached = cache.get(key);
            return cached == null || cached.isEmpty() ? null : cached;
        }

        String sql = "SELECT data FROM " + logTableName
            + " WHERE world = ? AND x = ? AND y = ? AND z = ? AND action = ?"
            + " ORDER BY logged_at_utc DESC,id DESC LIMIT 1";
        String placementData = handle.createQuery(sql)
            .bind(0, world)
            .bind(1, x)
            .bind(2, y)
            .bind(3, z)
            .bind(4, ACTION_BLOCK_PLACE)
            .map((rs, ctx) -> rs.getString("data"))
            .findOne()
            .orElse(null);

        // The result is normalized, so for example `rotation=0` in the stored row gives null and
        // is cached as a miss.
        String rotationToken = extractRotationToken(placementData);
        cache.put(key, rotationToken == null ? "" : rotationToken);
        return rotationToken;
    }

    /**
     * Reads up to 20 of the newest placements at or before the entry's time. The first one whose
     * type resolves to a fluid wins, and its `fluid_level` token goes into levelCache. A cached
     * result is reused for any later entry at the same position, whatever that entry's time.
     */
    private static String resolvePlacementFluidType(
        Handle handle,
        String logTableName,
        LogEntry entry,
        Map<String, String> cache,
        Map<String, String> levelCache) {
        if (handle == null || logTableName == null || entry == null) {
            return null;
        }

        String world = entry.world();
        Integer x = entry.x();
        Integer y = entry.y();
        Integer z = entry.z();
        if (world == null || world.isBlank() || x == null || y == null || z == null) {
            return null;
        }

        String key = buildPositionKey(world, x, y, z);
        if (cache.containsKey(key)) {
            String cached = cache.get(key);
            return cached == null || cached.isEmpty() ? null : cached;
        }

        String sql = "SELECT data FROM " + logTableName
            + " WHERE world = ? AND x = ? AND y = ? AND z = ? AND action = ?"
            + " AND logged_at_utc <= ? ORDER BY logged_at_utc DESC,id DESC LIMIT 20";
        List<String> placementData = handle.createQuery(sql)
            .bind(0, world)
            .bind(1, x)
            .bind(2, y)
            .bind(3, z)
            .bind(4, ACTION_BLOCK_PLACE)
            .bind(5, entry.loggedAtUtcMillis())
            .map((rs, ctx) -> rs.getString("data"))
            .list();

        String resolved = null;
        String fluidLevelToken = null;
        // Candidates run newest first. Non-fluid placements are skipped, so a recent solid block
        // doesn't hide an older fluid.
        for (String candidate : placementData) {
            String type = extractTypeToken(candidate);
            resolved = resolveFluidTypeKey(type);
            if (resolved != null) {
                fluidLevelToken = extractFluidLevelToken(candidate);
                break;
            }
        }

        // A miss is cached as an empty string so the query is not run again for this position in
        // this batch.
        cache.put(key, resolved == null ? "" : resolved);
        if (fluidLevelToken != null && !fluidLevelToken.isBlank()) {
            levelCache.put(key, fluidLevelToken);
        }
        return resolved;
    }

    /**
     * A placement whose type resolves to a fluid records that fluid, and any level token, for its
     * position. A non-fluid placement leaves existing cache entries untouched.
     */
    private static void updateFluidPlacementCache(
        LogEntry entry,
        String data,
        Map<String, String> cache,
        Map<String, String> levelCache) {
        if (entry == null || data == null || data.isBlank()) {
            return;
        }

        String world = entry.world();
        Integer x = entry.x();
        Integer y = entry.y();
        Integer z = entry.z();
        if (world == null || world.isBlank() || x == null || y == null || z == null) {
            return;
        }

        String type = extractTypeToken(data);
        String resolved = resolveFluidTypeKey(type);
        if (resolved != null) {
            String key = buildPositionKey(world, x, y, z);
            cache.put(key, resolved);
            String fluidLevelToken = extractFluidLevelToken(data);
            if (fluidLevelToken != null && !fluidLevelToken.isBlank()) {
                levelCache.put(key, fluidLevelToken);
            }
        }
    }

    /**
     * Always overwrites the position, storing an empty string when there is no rotation. A newer
     * placement without rotation therefore hides an older one's rotation.
     */
    private static void updateRotationPlacementCache(LogEntry entry, String data, Map<String, String> cache) {
        if (entry == null
            || entry.world() == null
            || entry.x() == null
            || entry.y() == null
            || entry.z() == null) {
            return;
        }

        String token = extractRotationToken(data);
        cache.put(buildPositionKey(entry.world(), entry.x(), entry.y(), entry.z()), token == null ? "" : token);
    }

    /**
     * Splits on whitespace and normalizes the first `rotation=` token. For example `type=A
     * rotation=index=2` gives `rotation=2`.
     */
    private static String extractRotationToken(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }

        String[] parts = data.split("\\s+");
        for (String part : parts) {
            if (part.startsWith("rotation=")) {
                String value = part.substring("rotation=".length());
                return normalizeRotationToken(value);
            }
        }
        return null;
    }

    private static boolean hasRotationToken(String data) {
        return extractRotationToken(data) != null;
    }

    private static boolean isFluidPlaceholder(String data) {
        String type = extractTypeToken(data);
        return type != null && FLUID_PLACEHOLDER_TYPE.equalsIgnoreCase(type);
    }

    /**
     * Returns the value after the first `type=` token, or null when there is none.
     */
    public static String extractTypeToken(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }

        String[] parts = data.split("\\s+");
        for (String part : parts) {
            if (part.startsWith("type=")) {
                return part.substring("type=".length());
            }
        }
        return null;
    }

    /**
     * Returns the whole token, prefix included, so it can be appended to data as it is.
     */
    private static String extractFluidLevelToken(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }

        String[] parts = data.split("\\s+");
        for (String part : parts) {
            if (part.startsWith("fluid_level=")) {
                return part;
            }
        }
        return null;
    }

    private static boolean hasFluidLevelToken(String data) {
        return extractFluidLevelToken(data) != null;
    }

    /**
     * Uses the same format as the inline key in `resolvePlacementRotation`, so all three caches
     * agree on positions.
     */
    private static String buildPositionKey(String world, Integer x, Integer y, Integer z) {
        return world + ":" + x + ":" + y + ":" + z;
    }

    private static String getCachedFluidLevelToken(LogEntry entry, Map<String, String> levelCache) {
        if (entry == null) {
            return null;
        }
        String world = entry.world();
        Integer x = entry.x();
        Integer y = entry.y();
        Integer z = entry.z();
        if (world == null || world.isBlank() || x == null || y == null || z == null) {
            return null;
        }
        return levelCache.get(buildPositionKey(world, x, y, z));
    }

    /**
     * Replaces only the first `type=` token, or appends one when there is none. Splitting and
     * rejoining also collapses whitespace runs to single spaces. For example `a=1  type=fluid`
     * with `X` gives `a=1 type=X`.
     */
    private static String replaceTypeToken(String data, String newType) {
        if (data == null || data.isBlank()) {
            return "type=" + newType;
        }
        String[] parts = data.split("\\s+");
        boolean replaced = false;
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            String value = part;
            if (!replaced && part.startsWith("type=")) {
                value = "type=" + newType;
                replaced = true;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(value);
        }
        if (!replaced) {
            builder.append(" type=").append(newType);
        }
        return builder.toString();
    }

    /**
     * An asset index above 0 counts as a known fluid. The name is tried as it is. If it ends in
     * `_Source`, that suffix is removed and tried; otherwise the suffix is added and tried. For
     * example, if only `Foo_Source` exists, `Foo` gives `Foo_Source` but `Foo_Source_Source` gives
     * null.
     */
    private static String resolveFluidTypeKey(String type) {
        if (type == null || type.isBlank()) {
            return null;
        }
        String trimmed = type.trim();
        if (Fluid.getAssetMap().getIndex(trimmed) > 0) {
            return trimmed;
        }
        if (trimmed.endsWith("_Source")) {
            String candidate = trimmed.substring(0, trimmed.length() - "_Source".length());
            if (Fluid.getAssetMap().getIndex(candidate) > 0) {
                return candidate;
            }
            return null;
        }
        String candidate = trimmed + "_Source";
        if (Fluid.getAssetMap().getIndex(candidate) > 0) {
            return candidate;
        }
        return null;
    }

    private static String resolveFluidSourceKey(String type) {
        String resolved = resolveFluidTypeKey(type);
        if (resolved == null) {
            return null;
        }
        if (resolved.endsWith("_Source")) {
            return resolved;
        }
        String candidate = resolved + "_Source";
        if (Fluid.getAssetMap().getIndex(candidate) > 0) {
            return candidate;
        }
        return null;
    }

    /**
     * A numeric value becomes `rotation=N`, and zero or a negative value gives null, so no token
     * is added. Non-numeric values are kept verbatim. Leading digits are enough, so `3abc` gives
     * `rotation=3`.
     */
    private static String normalizeRotationToken(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        Integer index = parseRotationIndex(value);
        if (index != null) {
            if (index <= 0) {
                return null;
            }
            return "rotation=" + index;
        }

        return "rotation=" + value;
    }

    /**
     * Tries a leading integer first, then the number after `index=`. For example `{index=2}` gives
     * 2.
     */
    private static Integer parseRotationIndex(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        Integer parsed = tryParseRotationIndex(value);
        if (parsed != null) {
            return parsed;
        }

        int indexPos = value.indexOf("index=");
        if (indexPos >= 0) {
            parsed = tryParseRotationIndex(value.substring(indexPos + "index=".length()));
        }

        return parsed;
    }

    /**
     * Skips leading whitespace, allows one minus sign and reads consecutive digits, ignoring the
     * rest. `-4x` gives -4, while `-` alone or `x4` gives null.
     */
    private static Integer tryParseRotationIndex(String value) {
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
            index = (index * 10) + (c - '0');
            digits++;
        }

        if (digits == 0) {
            return null;
        }

        return index * sign;
    }

    /**
     * A blank token leaves the data unchanged; blank data yields the token alone, with no leading
     * space.
     */
    private static String appendToken(String data, String token) {
        if (token == null || token.isBlank()) {
            return data;
        }
        if (data == null || data.isBlank()) {
            return token;
        }
        return data + " " + token;
    }
}
