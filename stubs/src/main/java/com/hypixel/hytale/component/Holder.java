/*
 * Stand-in for the Hytale server API (not the real server): a bag of components that belongs to no
 * store, such as the stored data of a block entity.
 */
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Component<ECS>> components = new LinkedHashMap<>();

    public <T extends Component<ECS>> Holder<ECS> addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
        return this;
    }

    public <T extends Component<ECS>> T getComponent(ComponentType<ECS, T> type) {
        return type.cast(components.get(type));
    }
}
