/*
 * The contract for queuing LogEntry objects and draining them into lists in batches.
 */
package net.coreprotect.consumer;

import java.util.List;

public interface LogQueue {

    void enqueue(LogEntry entry);

    void prepend(List<LogEntry> entries);

    int size();

    int drainUpTo(List<LogEntry> target, int maxCount);
}
