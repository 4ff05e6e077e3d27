/*
 * Stand-in for the Hytale server API (not the real server): marks an item entity that is already
 * flying to the player who picks it up.
 */
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PickupItemComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PickupItemComponent> TYPE = new ComponentType<>(PickupItemComponent.class);

    public static ComponentType<EntityStore, PickupItemComponent> getComponentType() {
        return TYPE;
    }
}
