/*
 * Holds a process-wide map from a world and block position to a rotation string, so other
 * listeners can retrieve the rotation later. take consumes an entry once, while peek leaves it in
 * place. Both treat entries older than the TTL as absent. Each record may trigger a sweep,
 * throttled to once per interval unless the map grows beyond MAX_ENTRIES.
 */
package net.coreprotect.hytale.listener;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Vector3i;

final class PlacementRotationCache {
    private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<>();
    /**
     * Ten minutes, that is 600,000 ms.
     */
    private static final long ENTRY_TTL_MILLIS = 10L * 60L * 1000L;
    private static final long CLEANUP_INTERVAL_MILLIS = 60L * 1000L;
    private static final int MAX_ENTRIES = 10_000;
    /**
     * Starts at 0, so the first record always runs a sweep.
     */
    private static final AtomicLong NEXT_CLEANUP_AT = new AtomicLong(0L);

    private PlacementRotationCache() {}

    static void record(String world, Vector3i position, String rotationData) {
        if (world == null || world.isBlank() || position == null || rotationData == null || rotationData.isBlank()) {
            return;
        }
        String key = buildKey(world, position);
        CACHE.put(key, new Entry(rotationData, System.currentTimeMillis()));
        maybeCleanup();
    }

    static String take(String world, Vector3i position) {
        if (world == null || world.isBlank() || position == null) {
            return null;
        }
        String key = buildKey(world, position);
        // The entry is removed before the expiry check, so an expired entry is discarded as well.
        Entry entry = CACHE.remove(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired(System.currentTimeMillis())) {
            return null;
        }
        return entry.rotationData;
    }

    static String peek(String world, Vector3i position) {
        if (world == null || world.isBlank() || position == null) {
            return null;
        }
        String key = buildKey(world, position);
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired(System.currentTimeMillis())) {
            CACHE.remove(key);
            return null;
        }
        return entry.rotationData;
    }

    private static String buildKey(String world, Vector3i position) {
        // For example, world "main" at (1, -2, 3) gives the key "main:1:-2:3".
        return world + ":" + position.x() + ":" + position.y() + ":" + position.z();
    }

    private static void maybeCleanup() {
        long now = System.currentTimeMillis();
        long next = NEXT_CLEANUP_AT.get();
        // The sweep is skipped while the interval has not passed, unless the map is over the size
        // limit.
        if (now < next && CACHE.size() <= MAX_ENTRIES) {
            return;
        }
        // Only the thread that wins the compare-and-set sweeps. Concurrent callers return and
        // leave the work to it.
        if (!NEXT_CLEANUP_AT.compareAndSet(next, now + CLEANUP_INTERVAL_MILLIS)) {
            return;
        }
        Iterator<Map.Entry<String, Entry>> iterator = CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Entry> entry = iterator.next();
            if (entry.getValue().isExpired(now)) {
                iterator.remove();
            }
        }
        if (CACHE.size() <= MAX_ENTRIES) {
            return;
        }
        Iterator<Map.Entry<String, Entry>> trim = CACHE.entrySet().iterator();
        // Trimming removes entries in the map's iteration order until the size is back at 10,000,
        // without regard to their age.
        while (trim.hasNext() && CACHE.size() > MAX_ENTRIES) {
            trim.next();
            trim.remove();
        }
    }

    private record Entry(String rotationData, long createdAtMillis) {
        private Entry {
            Objects.requireNonNull(rotationData, "rotationData");
        }

        boolean isExpired(long now) {
            // The comparison is strict, so an entry exactly 600,000 ms old still counts as valid.
            return (now - createdAtMillis) > ENTRY_TTL_MILLIS;
        }
    }
}
