/*
 * An immutable log record of who did what, where and when, with storage state that copies share.
 * `withData` makes a copy that keeps the same storage token, id holder and payload reference. So
 * `assignStorageId` or `prepareStoragePayload` called on any copy is seen by all of them. The id
 * and the payload are each set at most once, by compare-and-set, and later attempts are ignored.
 */
package net.coreprotect.consumer;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class LogEntry {

    private final long loggedAtUtcMillis;
    private final String actor;
    private final String action;
    private final String world;
    private final Integer x;
    private final Integer y;
    private final Integer z;
    private final String data;
    private final UUID storageToken;
    /**
     * Holds 0 until an id is assigned; 0 means unassigned.
     */
    private final AtomicLong storageId;
    /**
     * Holds null until a payload is prepared; null means not prepared yet.
     */
    private final AtomicReference<StoragePayload> storagePayload;

    public LogEntry(
        long loggedAtUtcMillis,
        String actor,
        String action,
        String world,
        Integer x,
        Integer y,
        Integer z,
        String data) {
        // Each new entry gets a fresh random token and empty storage state. Only `withData` copies
        // share them.
        this(
            loggedAtUtcMillis,
            actor,
            action,
            world,
            x,
            y,
            z,
            data,
            UUID.randomUUID(),
            new AtomicLong(0L),
            new AtomicReference<>());
    }

    private LogEntry(
        long loggedAtUtcMillis,
        String actor,
        String action,
        String world,
        Integer x,
        Integer y,
        Integer z,
        String data,
        UUID storageToken,
        AtomicLong storageId,
        AtomicReference<StoragePayload> storagePayload) {
        this.loggedAtUtcMillis = loggedAtUtcMillis;
        // Actor and action must be non-null; world, coordinates and data may be null.
        this.actor = Objects.requireNonNull(actor, "actor");
        this.action = Objects.requireNonNull(action, "action");
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
        this.storageToken = storageToken;
        this.storageId = storageId;
        this.storagePayload = storagePayload;
    }

    public long loggedAtUtcMillis() {
        return loggedAtUtcMillis;
    }

    public String actor() {
        return actor;
    }

    public String action() {
        return action;
    }

    public String world() {
        return world;
    }

    public Integer x() {
        return x;
    }

    public Integer y() {
        return y;
    }

    public Integer z() {
        return z;
    }

    public String data() {
        return data;
    }

    public UUID storageToken() {
        return storageToken;
    }

    public long storageId() {
        return storageId.get();
    }

    /**
     * The first positive id wins. Assigning 5 and then 7 returns true and then false, and the id
     * stays 5. Zero or negative ids are always rejected.
     */
    public boolean assignStorageId(long id) {
        return id > 0L && storageId.compareAndSet(0L, id);
    }

    public boolean storagePayloadPrepared() {
        return storagePayload.get() != null;
    }

    public boolean storagePayloadPersisted() {
        StoragePayload payload = storagePayload.get();
        return payload != null && payload.persisted();
    }

    public String storagePayloadData() {
        StoragePayload payload = storagePayload.get();
        return payload == null ? null : payload.data();
    }

    /**
     * Only the first call stores a payload; later calls are silently ignored. Passing
     * persisted=false marks the entry as one the batch processor skips.
     */
    public void prepareStoragePayload(boolean persisted, String preparedData) {
        storagePayload.compareAndSet(null, new StoragePayload(persisted, preparedData));
    }

    /**
     * Returns this same instance when the data is equal (nulls included). Otherwise it returns a
     * copy that still shares storage state with the original.
     */
    public LogEntry withData(String nextData) {
        if (Objects.equals(data, nextData)) {
            return this;
        }

        return new LogEntry(
            loggedAtUtcMillis,
            actor,
            action,
            world,
            x,
            y,
            z,
            nextData,
            storageToken,
            storageId,
            storagePayload);
    }

    private record StoragePayload(boolean persisted, String data) {
    }
}
