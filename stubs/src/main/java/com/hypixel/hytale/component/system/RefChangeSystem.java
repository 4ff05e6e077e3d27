/*
 * Stand-in for the Hytale server API (not the real server): a system told when one component of
 * an entity that its query matches is added, replaced or removed.
 */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public abstract class RefChangeSystem<ECS, T extends Component<ECS>> implements ISystem<ECS> {
    public abstract ComponentType<ECS, T> componentType();

    public abstract void onComponentAdded(Ref<ECS> ref, T component, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public abstract void onComponentSet(Ref<ECS> ref, T oldComponent, T newComponent, Store<ECS> store,
            CommandBuffer<ECS> commandBuffer);

    public abstract void onComponentRemoved(Ref<ECS> ref, T component, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public final void changed(Ref<ECS> ref, Object oldComponent, Object newComponent, Store<ECS> store,
            CommandBuffer<ECS> commandBuffer) {
        T before = componentType().cast(oldComponent);
        T after = componentType().cast(newComponent);
        if (before == null) {
            onComponentAdded(ref, after, store, commandBuffer);
        } else if (after == null) {
            onComponentRemoved(ref, before, store, commandBuffer);
        } else {
            onComponentSet(ref, before, after, store, commandBuffer);
        }
    }
}
