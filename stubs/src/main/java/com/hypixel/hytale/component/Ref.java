/*
 * Stand-in for the Hytale server API (not the real server): the handle of one entity in a store.
 * It keeps the entity's components and stays the same object for as long as the entity lives.
 */
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Ref<ECS> {
    private final Store<ECS> store;
    final Map<ComponentType<ECS, ?>, Component<ECS>> components = new ConcurrentHashMap<>();
    volatile boolean valid = true;

    Ref(Store<ECS> store) {
        this.store = store;
    }

    public boolean isValid() {
        return valid;
    }

    public Store<ECS> getStore() {
        return store;
    }
}
