/*
 * Holds one container item change: who acted, what action, where, which container and item, and
 * how many. An entry keeps its random storage token across requeues, which the consumer uses to
 * count failures per entry. It also carries a write-once storage id.
 */
package net.coreprotect.consumer;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class ContainerLogEntry {

    private final long loggedAtUtcMillis;
    private final String actor;
    private final String action;
    private final String world;
    private final int x;
    private final int y;
    private final int z;
    private final String containerType;
    private final String itemType;
    private final String itemData;
    private final int amount;
    /**
     * Random for each instance, so two entries with identical fields are still told apart; a
     * requeued entry keeps its token because the same object returns to the queue.
     */
    private final UUID storageToken = UUID.randomUUID();
    /**
     * Zero means no storage id has been assigned yet.
     */
    private final AtomicLong storageId = new AtomicLong(0L);

    public ContainerLogEntry(
        long loggedAtUtcMillis,
        String actor,
        String action,
        String world,
        int x,
        int y,
        int z,
        String containerType,
        String itemType,
        String itemData,
        int amount
    ) {
        this.loggedAtUtcMillis = loggedAtUtcMillis;
        this.actor = Objects.requireNonNull(actor, "actor");
        this.action = Objects.requireNonNull(action, "action");
        // world, containerType and itemData may be null; actor, action and itemType may not.
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.containerType = containerType;
        this.itemType = Objects.requireNonNull(itemType, "itemType");
        this.itemData = itemData;
        // Negative amounts are stored as 0.
        this.amount = Math.max(0, amount);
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

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public String containerType() {
        return containerType;
    }

    public String itemType() {
        return itemType;
    }

    public String itemData() {
        return itemData;
    }

    public int amount() {
        return amount;
    }

    public UUID storageToken() {
        return storageToken;
    }

    public long storageId() {
        return storageId.get();
    }

    public boolean assignStorageId(long id) {
        // Succeeds only for a positive id and only once: after assignStorageId(5), a later
        // assignStorageId(7) returns false and 5 is kept.
        return id > 0L && storageId.compareAndSet(0L, id);
    }
}
