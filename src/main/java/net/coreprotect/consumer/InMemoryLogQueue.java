/*
 * Same design as the container queue, for LogEntry: a lock-free deque with a separate counter.
 * enqueue appends, drainUpTo polls batches from the head, and prepend returns a batch to the front
 * in its original order.
 */
package net.coreprotect.consumer;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

public final class InMemoryLogQueue implements LogQueue {

    private final ConcurrentLinkedDeque<LogEntry> queue = new ConcurrentLinkedDeque<>();
    /**
     * Counter kept separately because the deque's size() walks the whole deque.
     */
    private final AtomicInteger size = new AtomicInteger(0);

    @Override
    public void enqueue(LogEntry entry) {
        queue.addLast(Objects.requireNonNull(entry, "entry"));
        size.incrementAndGet();
    }

    @Override
    public void prepend(List<LogEntry> entries) {
        Objects.requireNonNull(entries, "entries");
        // Reverse iteration with addFirst restores the batch in its original order ahead of newer
        // entries.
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
    public int drainUpTo(List<LogEntry> target, int maxEntries) {
        Objects.requireNonNull(target, "target");
        if (maxEntries <= 0) {
            return 0;
        }

        int drained = 0;
        while (drained < maxEntries) {
            LogEntry entry = queue.pollFirst();
            if (entry == null) {
                break;
            }
            target.add(entry);
            drained++;
        }

        if (drained > 0) {
            size.addAndGet(-drained);
        }
        return drained;
    }
}
