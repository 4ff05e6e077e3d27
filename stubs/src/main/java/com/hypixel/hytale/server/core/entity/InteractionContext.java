/*
 * Stand-in for the Hytale server API (not the real server): who runs an interaction and the id of
 * the interaction it started from.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class InteractionContext {
    private final Ref<EntityStore> owningEntity;
    private final String rootInteractionId;

    public InteractionContext(Ref<EntityStore> owningEntity, String rootInteractionId) {
        this.owningEntity = owningEntity;
        this.rootInteractionId = rootInteractionId;
    }

    public Ref<EntityStore> getOwningEntity() {
        return owningEntity;
    }

    public String getRootInteractionId(InteractionType type) {
        return rootInteractionId;
    }
}
