/*
 * Stand-in for the Hytale server API (not the real server): what block an entity looks at. The
 * stand-in knows no view directions; it answers with the block the entity's camera last targeted,
 * when that block lies within the distance.
 */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.CameraManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class TargetUtil {
    private TargetUtil() {
    }

    public static Vector3i getTargetBlock(Ref<EntityStore> ref, double maxDistance, Store<EntityStore> store) {
        CameraManager camera = store.getComponent(ref, CameraManager.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        Vector3i target = camera == null ? null : camera.getLastTargetBlock();
        if (target == null || transform == null) {
            return null;
        }
        Vector3d center = new Vector3d(target.x() + 0.5, target.y() + 0.5, target.z() + 0.5);
        return center.distance(transform.getPosition()) <= maxDistance ? target : null;
    }

    public static Vector3d getTargetLocation(Ref<EntityStore> ref, double maxDistance, Store<EntityStore> store) {
        Vector3i target = getTargetBlock(ref, maxDistance, store);
        return target == null ? null : new Vector3d(target.x() + 0.5, target.y() + 0.5, target.z() + 0.5);
    }
}
