/*
 * Stand-in for the Hytale server API (not the real server): a player uses (interacts with) another
 * entity; Post comes after the use.
 */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class UseEntityEvent {
    private final Ref<EntityStore> targetEntity;
    private final InteractionContext context;

    protected UseEntityEvent(Ref<EntityStore> targetEntity, InteractionContext context) {
        this.targetEntity = targetEntity;
        this.context = context;
    }

    public Ref<EntityStore> getTargetEntity() {
        return targetEntity;
    }

    public InteractionContext getContext() {
        return context;
    }

    public static final class Post extends UseEntityEvent {
        public Post(Ref<EntityStore> targetEntity, InteractionContext context) {
            super(targetEntity, context);
        }
    }
}
