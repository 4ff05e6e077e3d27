/*
 * Sends a single block update packet to one player so their client shows a block; nothing here
 * changes the world. The location and vector overloads only unwrap coordinates into the int
 * version. Every overload returns false when nothing was sent.
 */
package net.coreprotect.hytale;

import com.hypixel.hytale.protocol.packets.world.ServerSetBlock;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import net.coreprotect.platform.PlatformLocation;

import org.joml.Vector3i;

public final class BlockChangeSender {
    private BlockChangeSender() {
    }

    public static boolean sendBlockChange(PlayerRef player, PlatformLocation location, String itemId) {
        if (location == null) {
            return false;
        }

        return sendBlockChange(player, location.x(), location.y(), location.z(), itemId);
    }

    public static boolean sendBlockChange(PlayerRef player, Vector3i vector, String itemId) {
        if (vector == null) {
            return false;
        }

        return sendBlockChange(player, vector.x(), vector.y(), vector.z(), itemId);
    }

    public static boolean sendBlockChange(PlayerRef player, int x, int y, int z, String itemId) {
        if (player == null || itemId == null || itemId.isBlank()) {
            return false;
        }

        PacketHandler packetHandler = player.getPacketHandler();
        if (packetHandler == null) {
            return false;
        }

        // An item id with no matching block resolves to the unknown-block id instead of failing,
        // so a packet is still sent.
        int blockId = BlockType.getBlockIdOrUnknown(itemId, "CoreProtect");
        ServerSetBlock packet = new ServerSetBlock(x, y, z, blockId, (short) 0, (byte) 0);
        // A true result only means the packet was handed to the handler, not that the client
        // applied it.
        packetHandler.write(packet);
        return true;
    }
}
