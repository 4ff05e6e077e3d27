/*
 * Listens for player mouse-button events and, when a left or right click lands on a block while
 * the player is in inspect mode, asks InspectEcsHelper for a block-mode lookup at that position.
 * Duplicate clicks within the helper's short window are dropped before the lookup.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.protocol.MouseButtonType;
import com.hypixel.hytale.server.core.event.events.player.PlayerMouseButtonEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import net.coreprotect.hytale.HytaleEventListener;
import net.coreprotect.inspect.InspectMode;

import org.joml.Vector3i;

public final class InspectListener implements HytaleEventListener {
    private final InspectEcsHelper helper;

    public InspectListener(InspectEcsHelper helper) {
        this.helper = Objects.requireNonNull(helper, "helper");
    }

    @Override
    public void register(EventRegistry eventRegistry) {
        eventRegistry.register(PlayerMouseButtonEvent.class, this::onPlayerInspect);
    }

    /**
     * An event with no mouse-button data is not filtered by button and goes on to the other
     * checks.
     */
    private void onPlayerInspect(PlayerMouseButtonEvent event) {
        if (event.getMouseButton() != null) {
            var buttonType = event.getMouseButton().mouseButtonType;
            if (buttonType != MouseButtonType.Left && buttonType != MouseButtonType.Right) {
                return;
            }
        }
        PlayerRef playerRef = event.getPlayerRefComponent();
        Vector3i target = event.getTargetBlock();
        if (playerRef == null || target == null) {
            return;
        }
        if (!helper.isInspecting(playerRef)) {
            return;
        }
        if (!helper.shouldInspect(playerRef, target)) {
            return;
        }
        // No block type is passed, so the lookup is not narrowed to one type, and mode is always
        // BLOCK here.
        Store<EntityStore> store = playerRef.getReference().getStore();
        helper.sendLookup(playerRef, store, target, "", InspectMode.BLOCK);
    }
}
