/*
 * Adapts a Hytale CommandSender to PlatformSender. Player-only features apply only when the sender
 * is a PlayerRef. Other senders get fallbacks: a null location, the interface's default world
 * name, and UNAVAILABLE from giveItem. giveItem does its work on the world's executor and reports
 * the outcome through a CompletableFuture instead of blocking.
 */
package net.coreprotect.hytale;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.coreprotect.hytale.container.HytaleItemData;
import net.coreprotect.lookup.GivableItems;
import net.coreprotect.platform.PlatformLocation;
import net.coreprotect.platform.PlatformSender;

import org.joml.Vector3d;

public final class HytalePlatformSender implements PlatformSender {
    private final CommandSender sender;

    public HytalePlatformSender(CommandSender sender) {
        this.sender = Objects.requireNonNull(sender, "sender");
    }

    @Override
    public String name() {
        return sender.getUsername();
    }

    @Override
    public CompletableFuture<GivableItems.Result> giveItem(long itemId) {
        CompletableFuture<GivableItems.Result> result = new CompletableFuture<>();
        PlayerRef playerRef = playerRef();
        Ref<EntityStore> reference = playerRef == null ? null : playerRef.getReference();
        if (reference == null || !reference.isValid()) {
            return CompletableFuture.completedFuture(GivableItems.Result.UNAVAILABLE);
        }

        Store<EntityStore> store = reference.getStore();
        try {
            // If scheduling itself throws, the outer catch completes the future exceptionally.
            store.getExternalData().getWorld().execute(() -> {
                try {
                    // Checked on the world thread with a default of false, so a sender without an
                    // explicit grant gets NO_PERMISSION.
                    if (!hasPermission("coreprotect.give", false)) {
                        result.complete(GivableItems.Result.NO_PERMISSION);
                        return;
                    }
                    // Rechecked because the entity may become invalid, or the player's reference
                    // may be replaced, between scheduling and running. The comparison is by
                    // identity.
                    if (!reference.isValid() || playerRef.getReference() != reference) {
                        result.complete(GivableItems.Result.UNAVAILABLE);
                        return;
                    }
                    Player player = store.getComponent(reference, Player.getComponentType());
                    if (player == null) {
                        result.complete(GivableItems.Result.UNAVAILABLE);
                        return;
                    }
                    GivableItems.Item item = GivableItems.get(itemId);
                    if (item == null) {
                        result.complete(GivableItems.Result.INVALID_ITEM);
                        return;
                    }
                    // An IllegalArgumentException from here down is reported as INVALID_ITEM, not
                    // as an exceptional completion.
                    HytaleItemData.validate(item.data());
                    ItemStack stack = HytaleItemData.createItemStack(item.type(), item.amount(), item.data());
                    if (ItemStack.isEmpty(stack) || !stack.isValid()) {
                        result.complete(GivableItems.Result.INVALID_ITEM);
                        return;
                    }
                    CombinedItemContainer inventory = InventoryComponent.getCombined(store, reference,
                        InventoryComponent.STORAGE_HOTBAR_BACKPACK);
                    ItemStackTransaction transaction = inventory.addItemStack(stack, true, false, true);
                    // A transaction that does not succeed is reported as INVENTORY_FULL.
                    result.complete(transaction.succeeded() ? GivableItems.Result.GIVEN : GivableItems.Result.INVENTORY_FULL);
                }
                catch (IllegalArgumentException e) {
                    result.complete(GivableItems.Result.INVALID_ITEM);
                }
                catch (Exception e) {
                    result.completeExceptionally(e);
                }
            });
        }
        catch (Exception e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    @Override
    public boolean hasPermission(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public boolean hasPermission(String permission, boolean defaultValue) {
        return sender.hasPermission(permission, defaultValue);
    }

    @Override
    public void sendMessage(String message) {
        sender.sendMessage(HytaleMessageAdapter.toMessage(message));
    }

    /**
     * A null message sends an empty adapted message rather than passing null to the sender.
     */
    public void sendMessage(Message message) {
        if (message == null) {
            sender.sendMessage(HytaleMessageAdapter.toMessage(""));
            return;
        }
        sender.sendMessage(message);
    }

    @Override
    public String identity() {
        // Uses the UUID string when there is one. A null UUID or any exception falls back to the
        // username.
        try {
            UUID uuid = sender.getUuid();
            if (uuid != null) {
                return uuid.toString();
            }
        }
        catch (Exception ignored) {
            // Fall back to username if UUID is unavailable.
        }
        return name();
    }

    @Override
    public String worldName() {
        PlayerRef ref = playerRef();
        if (ref != null) {
            // Any failure here, including a null reference, falls through to the interface
            // default.
            try {
                Store<EntityStore> store = ref.getReference().getStore();
                String resolved = WorldIdentity.resolveOrNull(store, ref);
                if (resolved != null && !resolved.isBlank()) {
                    return resolved;
                }
            } catch (Exception ignored) {
                // Ignore and fall through to default.
            }
        }
        return PlatformSender.super.worldName();
    }

    @Override
    public PlatformLocation location() {
        PlayerRef ref = playerRef();
        if (ref == null) {
            return null;
        }
        try {
            Vector3d pos = ref.getTransform().getPosition();
            // floor, not a plain cast, so negative coordinates round down: -0.5 becomes -1, not 0.
            int x = (int) Math.floor(pos.x());
            int y = (int) Math.floor(pos.y());
            int z = (int) Math.floor(pos.z());
            // worldName runs its own lookup again. Any exception in this block makes location
            // return null.
            return new PlatformLocation(worldName(), x, y, z);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public boolean isPlayer() {
        return playerRef() != null;
    }

    private PlayerRef playerRef() {
        // Only PlayerRef senders count as players. Every other sender gives null, and isPlayer
        // relies on that.
        if (sender instanceof PlayerRef playerRef) {
            return playerRef;
        }
        return null;
    }
}
