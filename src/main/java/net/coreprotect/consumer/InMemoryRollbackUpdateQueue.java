/*
 * Queues rollback updates like the other in-memory queues, and also tracks every entry that has
 * not been completed. Entries stay in the outstanding set after drainUpTo removes them from the
 * deque, and leave it only through complete. completeAllExceptionally can therefore fail every
 * unfinished entry, both queued and already drained, with one failure.
 */
package net.coreprotect.consumer;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

public final class InMemoryRollbackUpdateQueue implements RollbackUpdateQueue {

    private final ConcurrentLinkedDeque<RollbackUpdateEntry> queue = new ConcurrentLinkedDeque<>();
    /**
     * Membership lasts from enqueue or prepend until complete, regardless of draining.
     */
    private final Set<RollbackUpdateEntry> outstanding = ConcurrentHashMap.newKeySet();
    private final AtomicInteger size = new AtomicInteger(0);

    @Override
    public void enqueue(RollbackUpdateEntry entry) {
        RollbackUpdateEntry value = Objects.requireNonNull(entry, "entry");
        // Registered before the entry becomes visible in the deque, so a drainer cannot complete
        // it before it is tracked.
        outstanding.add(value);
        queue.addLast(value);
        size.incrementAndGet();
    }

    @Override
    public void prepend(List<RollbackUpdateEntry> entries) {
        Objects.requireNonNull(entries, "entries");
        // Reverse iteration with addFirst restores the batch in its original order at the head.
        for (int index = entries.size() - 1; index >= 0; index--) {
            RollbackUpdateEntry entry = Objects.requireNonNull(entries.get(index), "entry");
            outstanding.add(entry);
            queue.addFirst(entry);
            size.incrementAndGet();
        }
    }

    @Override
    public int size() {
        return size.get();
    }

    @Override
    public int drainUpTo(List<RollbackUpdateEntry> target, int maxEntries) {
        Objects.requireNonNull(target, "target");
        if (maxEntries <= 0) {
            return 0;
        }

        int drained = 0;
        while (drained < maxEntries) {
            RollbackUpdateEntry entry = queue.pollFirst();
            if (entry == null) break;
            target.add(entry);
            drained++;
        }

        if (drained > 0) {
            size.addAndGet(-drained);
        }
        return drained;
    }

    @Override
    public void complete(List<RollbackUpdateEntry> entries) {
        Objects.requireNonNull(entries, "entries");
        for (RollbackUpdateEntry entry : entries) {
            // The entry is completed before it is removed from tracking.
            entry.complete();
            outstanding.remove(entry);
        }
    }

    @Override
    public void completeAllExceptionally(Throwable failure) {
        Objects.requireNonNull(failure, "failure");
        // Entries are completed with the failure but not removed from outstanding; iteration over
        // the concurrent set tolerates concurrent changes.
        for (RollbackUpdateEntry entry : outstanding) {
            entry.completeExceptionally(failure);
        }
    }
}
