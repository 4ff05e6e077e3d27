/*
 * Stand-in for the Hytale server API (not the real server): the NPC part of an entity, with its
 * type (such as "Sheep").
 */
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class NPCEntity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>(NPCEntity.class);

    private final String npcTypeId;

    public NPCEntity(String npcTypeId) {
        this.npcTypeId = npcTypeId;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public String getNPCTypeId() {
        return npcTypeId;
    }
}
