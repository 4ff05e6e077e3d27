/*
 * Stand-in for the Hytale server API (not the real server): a system told when an entity that
 * its query matches enters or leaves the store.
 */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

public abstract class RefSystem<ECS> implements ISystem<ECS> {
    public abstract void onEntityAdded(Ref<ECS> ref, AddReason reason, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public abstract void onEntityRemove(Ref<ECS> ref, RemoveReason reason, Store<ECS> store, CommandBuffer<ECS> commandBuffer);
}
