/*
 * Helpers that turn player references, items, stores and raycast results into the strings and
 * coordinates written to log entries. Every helper absorbs nulls and exceptions and answers with a
 * fallback such as "unknown" or null instead of throwing, so callers check results rather than
 * catch. It also writes item state in the format HytaleItemData reads back, and works out which
 * face of a block a hit point lies on.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.entity.entities.player.CameraManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.util.Locale;
import java.util.UUID;

import net.coreprotect.hytale.BlockComponentAccess;
import net.coreprotect.hytale.BlockTypeKeyResolver;
import net.coreprotect.hytale.WorldIdentity;
import net.coreprotect.inspect.InspectManager;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.joml.Vector3d;
import org.joml.Vector3i;

final class BlockLoggingSupport {
    /**
     * Tolerance for a hit point to count as lying on a block face: 0.0005 from a face qualifies,
     * 0.002 does not.
     */
    private static final double FACE_EPSILON = 0.001;

    private BlockLoggingSupport() {
    }

    /**
     * Display name for log entries: the username first, then the UUID text, else "unknown".
     * resolveIdentity uses the opposite order.
     */
    static String resolveActor(PlayerRef playerRef) {
        if (playerRef == null) {
            return "unknown";
        }
        String username = playerRef.getUsername();
        if (username != null && !username.isBlank()) {
            return username;
        }
        try {
            UUID uuid = playerRef.getUuid();
            return uuid == null ? "unknown" : uuid.toString();
        }
        catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Prefers the UUID; a UUID lookup that is null or throws falls through to the username. The
     * result is the key passed to InspectManager.isInspecting.
     */
    static String resolveIdentity(PlayerRef playerRef) {
        if (playerRef == null) {
            return "unknown";
        }
        try {
            UUID uuid = playerRef.getUuid();
            if (uuid != null) {
                return uuid.toString();
            }
        }
        catch (Exception e) {
            // Ignored
        }
        String username = playerRef.getUsername();
        return username == null || username.isBlank() ? "unknown" : username;
    }

    static boolean isInspecting(InspectManager inspectManager, PlayerRef playerRef) {
        if (inspectManager == null || playerRef == null) {
            return false;
        }
        return inspectManager.isInspecting(resolveIdentity(playerRef));
    }

    /**
     * Treats null and blank as no block, and after trimming and lower-casing also the names air,
     * cave_air, empty, unknown and null. So " AIR " counts as empty.
     */
    static boolean isEmptyBlockType(String type) {
        if (type == null) {
            return true;
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return true;
        }
        return normalized.equals("air")
            || normalized.equals("cave_air")
            || normalized.equals("empty")
            || normalized.equals("unknown")
            || normalized.equals("null");
    }

    static String resolveWorldName(Store<EntityStore> store, PlayerRef playerRef) {
        return WorldIdentity.resolve(store, playerRef);
    }

    static String resolvePlacedType(ItemStack item) {
        if (item == null) {
            return "unknown";
        }
        String blockKey = item.getBlockKey();
        if (blockKey != null && !blockKey.isBlank()) {
            return blockKey;
        }
        String itemId = item.getItemId();
        if (itemId != null && !itemId.isBlank()) {
            return itemId;
        }
        return "unknown";
    }

    /**
     * Returns null when there is nothing to store, plain metadata JSON when only metadata is
     * present, and the "__cp" wrapper whenever durability is recorded. For example, max 100 with
     * current 100 records no durability, while max 100 with current 40 gives a __cp document with
     * d 40.0 and md 100.0, plus m if metadata exists.
     */
    static String resolveItemData(ItemStack item) {
        if (item == null || ItemStack.isEmpty(item)) {
            return null;
        }
        BsonDocument metadata = null;
        try {
            metadata = item.getMetadata();
            if (metadata != null && metadata.isEmpty()) {
                metadata = null;
            }
        }
        catch (Exception ignored) {
            metadata = null;
        }

        Double durability = null;
        Double maxDurability = null;
        try {
            double max = item.getMaxDurability();
            double current = item.getDurability();
            // Durability is recorded only when it differs from a positive, finite maximum, so
            // undamaged items keep the plain format.
            if (Double.isFinite(max) && max > 0.0 && Double.isFinite(current) && Double.compare(current, max) != 0) {
                maxDurability = max;
                durability = current;
            }
        }
        catch (Exception ignored) {
        }

        boolean needsWrapper = durability != null;
        if (!needsWrapper) {
            if (metadata == null) {
                return null;
            }
            String json = metadata.toJson();
            return json == null || json.isBlank() ? null : json;
        }

        BsonDocument payload = new BsonDocument();
        BsonDocument core = new BsonDocument();
        if (metadata != null) {
            core.put("m", metadata);
        }
        if (durability != null && maxDurability != null) {
            core.put("d", new BsonDouble(durability));
            core.put("md", new BsonDouble(maxDurability));
        }
        payload.put("__cp", core);
        return payload.toJson();
    }

    /**
     * Looks up the block currently at target in the store's world and maps it to a key. Any
     * missing link, blank key or exception gives "unknown".
     */
    static String resolveBlockType(Store<EntityStore> store, Vector3i target) {
        if (store == null || target == null) {
            return "unknown";
        }
        try {
            EntityStore entityStore = store.getExternalData();
            if (entityStore == null) {
                return "unknown";
            }
            World world = entityStore.getWorld();
            if (world == null) {
                return "unknown";
            }
            String key = BlockTypeKeyResolver.fromBlockType(
                BlockComponentAccess.getBlockType(world, target.x(), target.y(), target.z()));
            return key == null || key.isBlank() ? "unknown" : key;
        }
        catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Matches by a case-insensitive substring of the enum name, so any constant whose name
     * contains use or interact qualifies.
     */
    static boolean isUseAction(InteractionType actionType) {
        if (actionType == null) {
            return false;
        }
        String normalized = actionType.name().toLowerCase(Locale.ROOT);
        return normalized.contains("use") || normalized.contains("interact");
    }

    static boolean isPickupAction(InteractionType actionType) {
        return actionType == InteractionType.Pick || actionType == InteractionType.Pickup;
    }

    /**
     * Floors rather than truncates, so negative coordinates map to the block that contains them: x
     * = -0.5 gives -1, where an int cast would give 0.
     */
    static Vector3i resolvePlayerBlockPosition(PlayerRef playerRef) {
        if (playerRef == null) {
            return null;
        }
        try {
            Vector3d pos = playerRef.getTransform().getPosition();
            int x = (int) Math.floor(pos.x());
            int y = (int) Math.floor(pos.y());
            int z = (int) Math.floor(pos.z());
            return new Vector3i(x, y, z);
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses the camera's last targeted block when available, and otherwise the block the player
     * stands in. It returns null only when both fail.
     */
    static Vector3i resolveTargetBlock(PlayerRef playerRef) {
        if (playerRef == null) {
            return null;
        }
        try {
            CameraManager cameraManager = playerRef.getComponent(CameraManager.getComponentType());
            if (cameraManager != null) {
                Vector3i target = cameraManager.getLastTargetBlock();
                if (target != null) {
                    return target;
                }
            }
        }
        catch (Exception ignored) {
        }
        return resolvePlayerBlockPosition(playerRef);
    }

    /**
     * Unlike resolveTargetBlock, this has no fallback; it returns null when there is no camera
     * component or no target.
     */
    static Vector3i resolveCameraTargetBlock(PlayerRef playerRef) {
        if (playerRef == null) {
            return null;
        }
        try {
            CameraManager cameraManager = playerRef.getComponent(CameraManager.getComponentType());
            return cameraManager == null ? null : cameraManager.getLastTargetBlock();
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Passes the same 8.0 as resolveRaycastTargetLocation, so the block and the hit point come
     * from matching lookups. Returns null when an input is missing or the lookup throws.
     */
    static Vector3i resolveRaycastTargetBlock(Store<EntityStore> store, PlayerRef playerRef) {
        if (store == null || playerRef == null) {
            return null;
        }
        try {
            return TargetUtil.getTargetBlock(playerRef.getReference(), 8.0, store);
        }
        catch (Exception ignored) {
            return null;
        }
    }

    static Vector3d resolveRaycastTargetLocation(Store<EntityStore> store, PlayerRef playerRef) {
        if (store == null || playerRef == null) {
            return null;
        }
        try {
            return TargetUtil.getTargetLocation(playerRef.getReference(), 8.0, store);
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Converts the hit into block-local coordinates and returns the unit vector toward the face it
     * lies on. For target (10, 64, 5) and hit (10.5, 65.0, 5.3), local is (0.5, 1.0, 0.3); y lies
     * 0 from its top face, so the result is (0, 1, 0). Returns null when no face is within
     * FACE_EPSILON.
     */
    static Vector3i resolveFaceOffset(Vector3i target, Vector3d hit) {
        if (target == null || hit == null) {
            return null;
        }
        double localX = hit.x() - target.x();
        double localY = hit.y() - target.y();
        double localZ = hit.z() - target.z();

        FaceHit faceHit = selectFace(localX, localY, localZ);
        if (faceHit == null) {
            return null;
        }
        return switch (faceHit.axis) {
            case 0 -> new Vector3i(faceHit.direction, 0, 0);
            case 1 -> new Vector3i(0, faceHit.direction, 0);
            case 2 -> new Vector3i(0, 0, faceHit.direction);
            default -> null;
        };
    }

    private static FaceHit selectFace(double localX, double localY, double localZ) {
        FaceHit best = null;
        best = selectFaceAxis(best, 0, localX);
        best = selectFaceAxis(best, 1, localY);
        best = selectFaceAxis(best, 2, localZ);
        if (best == null || best.distance > FACE_EPSILON) {
            return null;
        }
        return best;
    }

    /**
     * On a tie the earlier axis is kept, because only a strictly smaller distance replaces it, so
     * x beats y and y beats z. Within one axis, a hit equally near both faces gets direction -1.
     */
    private static FaceHit selectFaceAxis(FaceHit current, int axis, double local) {
        double distMin = Math.abs(local);
        double distMax = Math.abs(1.0 - local);
        double distance = Math.min(distMin, distMax);
        if (current != null && distance >= current.distance) {
            return current;
        }
        int direction = distMax < distMin ? 1 : -1;
        return new FaceHit(axis, direction, distance);
    }

    private record FaceHit(int axis, int direction, double distance) {
    }

    /**
     * The world's stored rotation wins when it is positive; otherwise the supplied tuple's index
     * is used. Zero or negative from both yields null, so index 0 is never returned.
     */
    static Integer resolveRotationIndex(World world, Vector3i target, RotationTuple rotation) {
        Integer index = null;
        if (world != null && target != null) {
            index = BlockComponentAccess.getRotationIndex(world, target.x(), target.y(), target.z());
        }
        if ((index == null || index.intValue() <= 0) && rotation != null) {
            index = rotation.index();
        }
        if (index == null || index.intValue() <= 0) {
            return null;
        }
        return index;
    }

    /**
     * Produces "rotation=3" for 3, and null for null or non-positive values, following the same
     * rule as resolveRotationIndex.
     */
    static String formatRotationToken(Integer rotationIndex) {
        if (rotationIndex == null || rotationIndex.intValue() <= 0) {
            return null;
        }
        return "rotation=" + rotationIndex;
    }
}
