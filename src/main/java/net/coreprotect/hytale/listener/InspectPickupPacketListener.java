/*
 * Intercepts inbound interaction-chain packets from players in inspect mode. Any Use interaction
 * aimed at a block is pulled out of the packet, and those blocks are inspected instead. The packet
 * is rewritten in place to keep only the other chains. The inspections run later on the player's
 * world thread. There they resend the stored block to the player and choose a container or block
 * lookup from the block's type.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.io.adapter.PlayerPacketFilter;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.coreprotect.hytale.BlockChangeSender;
import net.coreprotect.hytale.BlockComponentAccess;
import net.coreprotect.hytale.BlockTypeKeyResolver;
import net.coreprotect.inspect.InspectMode;

import org.joml.Vector3i;

public final class InspectPickupPacketListener {
    private final InspectEcsHelper helper;
    /**
     * Null while disabled; enable registers the filter at most once until disable clears it.
     */
    private volatile PacketFilter inboundFilter;

    public InspectPickupPacketListener(InspectEcsHelper helper) {
        this.helper = Objects.requireNonNull(helper, "helper");
    }

    public void enable() {
        if (inboundFilter != null) {
            return;
        }
        inboundFilter = PacketAdapters.registerInbound((PlayerPacketFilter) this::onInboundPacket);
    }

    public void disable() {
        PacketFilter filter = inboundFilter;
        if (filter != null) {
            PacketAdapters.deregisterInbound(filter);
            inboundFilter = null;
        }
    }

    /**
     * Always returns false. The Use chains are removed by replacing chains.updates, not by the
     * return value. A packet with no Use chains on a block is left unchanged.
     */
    boolean onInboundPacket(PlayerRef playerRef, Packet packet) {
        if (playerRef == null) {
            return false;
        }
        if (!(packet instanceof SyncInteractionChains chains)) {
            return false;
        }
        if (chains.updates == null) {
            return false;
        }
        if (!helper.isInspecting(playerRef)) {
            return false;
        }

        // The player's entity reference and world are captured now, so the deferred task can check
        // they have not changed.
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return false;
        }
        Store<EntityStore> store = ref.getStore();
        EntityStore entityStore = store == null ? null : store.getExternalData();
        World world = entityStore == null ? null : entityStore.getWorld();
        if (world == null) {
            return false;
        }

        List<SyncInteractionChain> remaining = new ArrayList<>(chains.updates.length);
        List<Vector3i> targets = new ArrayList<>();

        // Null entries and non-Use chains stay in the packet in their original order. Only Use
        // chains that carry a block position are taken out as targets.
        for (SyncInteractionChain update : chains.updates) {
            BlockPosition target = update == null || update.data == null ? null : update.data.blockPosition;
            if (update == null || update.interactionType != InteractionType.Use || target == null) {
                remaining.add(update);
                continue;
            }
            targets.add(new Vector3i(target.x, target.y, target.z));
        }

        if (targets.isEmpty()) {
            return false;
        }

        world.execute(() -> {
            // Skips everything if the entity reference was invalidated or replaced, or the
            // player's store moved to another world, before the task ran.
            if (!ref.isValid() || playerRef.getReference() != ref || entityStore.getWorld() != world) {
                return;
            }
            for (Vector3i targetBlock : targets) {
                if (!helper.shouldInspect(playerRef, targetBlock)) {
                    continue;
                }
                BlockType blockType =
                        BlockComponentAccess.getBlockType(world, targetBlock.x(), targetBlock.y(), targetBlock.z());
                String blockKey = BlockTypeKeyResolver.fromBlockType(blockType);
                // Sends the block currently stored at the target back to this player, unless that
                // block is empty.
                if (!BlockLoggingSupport.isEmptyBlockType(blockKey)) {
                    BlockChangeSender.sendBlockChange(playerRef, targetBlock, blockKey);
                }
                // The block type already read is passed in, so container detection does not read
                // the world again. Only container lookups are narrowed to the block's lowercase
                // type.
                boolean container = helper.isContainerBlock(store, targetBlock, blockType);
                InspectMode mode = container ? InspectMode.CONTAINER : InspectMode.BLOCK;
                String type = container ? helper.resolveBlockTypeLower(store, targetBlock) : "";
                helper.sendLookup(playerRef, store, targetBlock, type, mode);
            }
        });

        // Replacing the array here, on the packet thread, happens before the world task runs. The
        // targets list was already built, so the task does not read the packet.
        chains.updates = remaining.toArray(SyncInteractionChain[]::new);
        return false;
    }
}
