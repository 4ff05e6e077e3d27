/*
 * Stand-in for the Hytale server API (not the real server): what a player's camera last pointed
 * at, and where each mouse button was last pressed and released.
 */
package com.hypixel.hytale.server.core.entity.entities.player;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MouseButtonType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3i;

public final class CameraManager implements Component<EntityStore> {
    private static final ComponentType<EntityStore, CameraManager> TYPE = new ComponentType<>(CameraManager.class);

    private final Map<MouseButtonType, Vector3i> pressed = new ConcurrentHashMap<>();
    private final Map<MouseButtonType, Vector3i> released = new ConcurrentHashMap<>();
    private volatile Vector3i lastTargetBlock;

    public static ComponentType<EntityStore, CameraManager> getComponentType() {
        return TYPE;
    }

    public Vector3i getLastTargetBlock() {
        return lastTargetBlock;
    }

    public Vector3i getLastMouseButtonPressedPosition(MouseButtonType button) {
        return pressed.get(button);
    }

    public Vector3i getLastMouseButtonReleasedPosition(MouseButtonType button) {
        return released.get(button);
    }

    /** The player looks at a block and clicks it with a button (null: only looks). */
    public void target(Vector3i block, MouseButtonType button) {
        lastTargetBlock = block;
        if (button != null) {
            pressed.put(button, block);
            released.put(button, block);
        }
    }
}
