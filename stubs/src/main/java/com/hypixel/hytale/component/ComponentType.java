/*
 * Stand-in for the Hytale server API (not the real server): the key of one component class. As a
 * query it matches the entities that carry such a component.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public final class ComponentType<ECS, T extends Component<ECS>> implements Query<ECS> {
    private final Class<T> componentClass;

    public ComponentType(Class<T> componentClass) {
        this.componentClass = componentClass;
    }

    public T cast(Object component) {
        return componentClass.cast(component);
    }

    @Override
    public boolean test(Ref<ECS> ref) {
        return ref.getStore().getComponent(ref, this) != null;
    }
}
