/*
 * The contract for queuing RollbackUpdateEntry objects, draining them in batches, and settling
 * their futures on success or on failure.
 */
package net.coreprotect.consumer;

import java.util.List;

public interface RollbackUpdateQueue {

    void enqueue(RollbackUpdateEntry entry);

    void prepend(List<RollbackUpdateEntry> entries);

    int size();

    int drainUpTo(List<RollbackUpdateEntry> target, int maxCount);

    void complete(List<RollbackUpdateEntry> entries);

    void completeAllExceptionally(Throwable failure);
}
