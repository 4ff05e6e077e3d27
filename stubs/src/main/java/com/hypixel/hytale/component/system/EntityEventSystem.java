/*
 * Stand-in for the Hytale server API (not the real server): a system that handles one kind of
 * event fired on an entity that its query matches.
 */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

public abstract class EntityEventSystem<ECS, E> implements ISystem<ECS> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public Class<E> getEventType() {
        return eventType;
    }

    public abstract void handle(int index, ArchetypeChunk<ECS> archetypeChunk, Store<ECS> store,
            CommandBuffer<ECS> commandBuffer, E event);

    public final void dispatch(int index, ArchetypeChunk<ECS> archetypeChunk, Store<ECS> store,
            CommandBuffer<ECS> commandBuffer, Object event) {
        handle(index, archetypeChunk, store, commandBuffer, eventType.cast(event));
    }
}
