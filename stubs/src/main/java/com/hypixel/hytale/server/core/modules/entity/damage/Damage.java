/*
 * Stand-in for the Hytale server API (not the real server): a hit and where it came from.
 */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Damage {
    private final Source source;

    public Damage(Source source) {
        this.source = source;
    }

    public Source getSource() {
        return source;
    }

    public interface Source {
    }

    /** Damage dealt by an entity. */
    public static final class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }
}
