/*
 * Stand-in for the Hytale server API (not the real server): a system called once per tick for
 * each entity that its query matches.
 */
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

public abstract class EntityTickingSystem<ECS> implements ISystem<ECS> {
    public boolean isParallel(int currentIndex, int maxIndex) {
        return false;
    }

    public abstract void tick(float deltaTime, int index, ArchetypeChunk<ECS> archetypeChunk, Store<ECS> store,
            CommandBuffer<ECS> commandBuffer);
}
