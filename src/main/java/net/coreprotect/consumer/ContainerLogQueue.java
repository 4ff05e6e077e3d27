/*
 * A FIFO queue of container entries, drained in batches, where prepend puts failed batches back at
 * the front.
 */
package net.coreprotect.consumer;

import java.util.List;

public interface ContainerLogQueue {
    void enqueue(ContainerLogEntry entry);

    void prepend(List<ContainerLogEntry> entries);

    int size();

    int drainUpTo(List<ContainerLogEntry> target, int maxEntries);
}
