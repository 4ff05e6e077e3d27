/*
 * Stand-in for the Hytale server API (not the real server): the plug-in's background tasks; the
 * host cancels those still running when it stops the plug-in.
 */
package com.hypixel.hytale.server.core.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public final class TaskRegistry {
    private final List<Future<?>> tasks = new CopyOnWriteArrayList<>();

    public void registerTask(Future<?> task) {
        tasks.removeIf(Future::isDone);
        tasks.add(task);
    }

    public void cancelAll() {
        tasks.forEach(task -> task.cancel(false));
        tasks.clear();
    }
}
