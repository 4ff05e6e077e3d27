/*
 * Watches inbound mouse-interaction packets for right clicks and turns them into block inspect
 * lookups through InspectEcsHelper. The packet is only observed, not altered. Handling is moved
 * onto the player's world thread when a world is known. The target block comes from the packet's
 * world interaction when present, otherwise from the camera manager's remembered positions. enable
 * and disable register and remove the single packet watcher.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.MouseButtonEvent;
import com.hypixel.hytale.protocol.MouseButtonState;
import com.hypixel.hytale.protocol.MouseButtonType;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.WorldInteraction;
import com.hypixel.hytale.protocol.packets.player.MouseInteraction;
import com.hypixel.hytale.server.core.entity.entities.player.CameraManager;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.io.adapter.PlayerPacketWatcher;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import net.coreprotect.inspect.InspectMode;

import org.joml.Vector3i;

public final class InspectMousePacketListener {
    private final InspectEcsHelper helper;
    /**
     * Holds the registered watcher. Null means disabled; enable does nothing while it is set, so
     * calling it twice registers only once.
     */
    private volatile PacketFilter inboundFilter;

    public InspectMousePacketListener(InspectEcsHelper helper) {
        this.helper = Objects.requireNonNull(helper, "helper");
    }

    public void enable() {
        if (inboundFilter != null) {
            return;
        }
        inboundFilter = PacketAdapters.registerInbound((PlayerPacketWatcher) this::onInboundPacket);
    }

    public void disable() {
        // Reads the field once so the filter that is deregistered is the same one that was
        // checked.
        PacketFilter filter = inboundFilter;
        if (filter != null) {
            PacketAdapters.deregisterInbound(filter);
            inboundFilter = null;
        }
    }

    private void onInboundPacket(PlayerRef playerRef, Packet packet) {
        if (!(packet instanceof MouseInteraction interaction)) {
            return;
        }
        MouseButtonEvent mouseButton = interaction.mouseButton;
        if (mouseButton == null) {
            return;
        }
        // Only right-button packets are handled; every press or release state passes through to
        // target resolution.
        if (mouseButton.mouseButtonType != MouseButtonType.Right) {
            return;
        }

        // A player with no attached entity, as during a world change, has nothing to inspect.
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        EntityStore entityStore = store.getExternalData();
        World world = entityStore == null ? null : entityStore.getWorld();

        // Runs on the world's thread when a world is attached, so block and component reads happen
        // there. Without a world it runs on the packet thread instead.
        Runnable task = () -> handleRightClick(playerRef, store, interaction, mouseButton);
        if (world != null) {
            world.execute(task);
        } else {
            task.run();
        }
    }

    private void handleRightClick(PlayerRef playerRef,
                                  Store<EntityStore> store,
                                  MouseInteraction interaction,
                                  MouseButtonEvent mouseButton) {
        if (playerRef == null || store == null || interaction == null || mouseButton == null) {
            return;
        }
        Vector3i target = resolveTarget(playerRef, interaction, mouseButton);
        if (target == null) {
            return;
        }
        // shouldInspect also checks inspect mode, so players not inspecting stop here.
        if (!helper.shouldInspect(playerRef, target)) {
            return;
        }
        helper.sendLookup(playerRef, store, target, "", InspectMode.BLOCK);
    }

    /**
     * Tries sources in order: the block position in the packet's world interaction, then the
     * camera manager's last right-button press or release position matching the button state, then
     * its last target block. Returns null when no camera manager exists or all sources are empty.
     */
    private static Vector3i resolveTarget(PlayerRef playerRef,
                                          MouseInteraction interaction,
                                          MouseButtonEvent mouseButton) {
        WorldInteraction wi = interaction.worldInteraction;
        if (wi != null) {
            BlockPosition pos = wi.blockPosition;
            if (pos != null) {
                return new Vector3i(pos.x, pos.y, pos.z);
            }
        }

        CameraManager cameraManager = playerRef.getComponent(CameraManager.getComponentType());
        if (cameraManager == null) {
            return null;
        }

        Vector3i target = null;
        MouseButtonState state = mouseButton.state;
        if (state == MouseButtonState.Pressed) {
            target = cameraManager.getLastMouseButtonPressedPosition(MouseButtonType.Right);
        } else if (state == MouseButtonState.Released) {
            target = cameraManager.getLastMouseButtonReleasedPosition(MouseButtonType.Right);
        }
        if (target == null) {
            target = cameraManager.getLastTargetBlock();
        }
        return target;
    }
}
