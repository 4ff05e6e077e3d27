/*
 * Backs ContainerLogQueue with a lock-free deque plus a separate counter, so producers, the
 * draining consumer and requeues can run on different threads without locking. enqueue adds at the
 * tail, drainUpTo polls from the head, and prepend puts a batch back ahead of newer entries in its
 * original order.
 */
package net.coreprotect.consumer;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

public final class InMemoryContainerLogQueue implements ContainerLogQueue {

    private final ConcurrentLinkedDeque<ContainerLogEntry> queue = new ConcurrentLinkedDeque<>();
    /**
     * Kept apart from the deque, whose size() traverses every node; the count can briefly differ
     * from the contents between an insert or poll and the counter update.
     */
    private final AtomicInteger size = new AtomicInteger(0);

    @Override
    public void enqueue(ContainerLogEntry entry) {
        queue.addLast(Objects.requireNonNull(entry, "entry"));
        size.incrementAndGet();
    }

    @Override
    public void prepend(List<ContainerLogEntry> entries) {
        Objects.requireNonNull(entries, "entries");
        // Adding in reverse at the head keeps the list's order: [a,b,c] pushes c, then b, then a,
        // giving a,b,c ahead of existing entries.
        for (int index = entries.size() - 1; index >= 0; index--) {
            queue.addFirst(Objects.requireNonNull(entries.get(index), "entry"));
            size.incrementAndGet();
        }
    }

    @Override
    public int size() {
        return size.get();
    }

    @Override
    public int drainUpTo(List<ContainerLogEntry> target, int maxEntries) {
        Objects.requireNonNull(target, "target");
        if (maxEntries <= 0) {
            return 0;
        }

        int drained = 0;
        while (drained < maxEntries) {
            ContainerLogEntry entry = queue.pollFirst();
            if (entry == null) {
                break;
            }
            target.add(entry);
            drained++;
        }

        if (drained > 0) {
            // Subtracts once after the loop, so the count is too high only while draining is in
            // progress.
            size.addAndGet(-drained);
        }
        return drained;
    }
}
