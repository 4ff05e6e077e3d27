/*
 * Stand-in for the Hytale server API (not the real server): handed to every system call beside its
 * store; the plug-in only passes it on.
 */
package com.hypixel.hytale.component;

public final class CommandBuffer<ECS> {
    private final Store<ECS> store;

    CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    public Store<ECS> getStore() {
        return store;
    }
}
