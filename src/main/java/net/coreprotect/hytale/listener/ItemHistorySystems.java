/*
 * Logs item-entity history as item_drop, item_pickup and item_destroy rows through
 * EntityHistorySystems, always under the user #server. Lifecycle logs a drop when an item entity
 * spawns, and a pickup or destroy when the entity is removed. BeforePickup snapshots each item
 * stack every tick just ahead of the player pickup system. AfterPickup compares that snapshot once
 * pickup has run, to log partial pickups from entities that stay alive. All three systems share
 * the snapshot map, which is guarded by this instance's monitor.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.OrderPriority;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemMergeSystem;
import com.hypixel.hytale.server.core.modules.entity.item.PickupItemComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerItemEntityPickupSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;

/** Item history from item entity lifecycle: drop, destroy, and pickup. */
public final class ItemHistorySystems {
    /**
     * Cap on stored snapshots; once it is exceeded, the earliest-inserted key is evicted.
     */
    private static final int MAX_TRACKED = 100_000;

    private final CoreProtectHytale plugin;
    /**
     * Volatile because enabled() also reads it outside the lock, from Lifecycle callbacks.
     */
    private volatile boolean active = true;
    private final EntityHistorySystems history;
    /**
     * Stack snapshots taken before pickup, keyed by store and UUID. Insertion order drives
     * eviction. Touch this map only while holding this instance's lock.
     */
    private final Map<Key, ItemStack> beforePickup = new LinkedHashMap<>();

    public ItemHistorySystems(CoreProtectHytale plugin, EntityHistorySystems history) {
        this.plugin = plugin;
        this.history = history;
    }

    public void register() {
        ComponentRegistryProxy<EntityStore> registry = plugin.getEntityStoreRegistry();
        registry.registerSystem(new Lifecycle());
        registry.registerSystem(new BeforePickup());
        registry.registerSystem(new AfterPickup());
    }

    /**
     * Clearing is permanent: nothing here sets active back to true, so all logging and
     * snapshotting stop.
     */
    public synchronized void clear() {
        active = false;
        beforePickup.clear();
    }

    private boolean enabled() {
        CoreProtectConfig config = plugin.runtime().config();
        // Both the runtime switch and the config flag must allow item logging; a null config
        // disables it.
        return active && config != null && config.itemTransactionsEnabled();
    }

    /**
     * Matches item entities that have a UUID and a transform and do not carry PickupItemComponent.
     */
    private static Query<EntityStore> itemQuery() {
        return Query.and(ItemComponent.getComponentType(),
            UUIDComponent.getComponentType(),
            TransformComponent.getComponentType(),
            Query.not(PickupItemComponent.getComponentType()));
    }

    private void log(Ref<EntityStore> ref, Store<EntityStore> store, String action, ItemStack stack, int amount) {
        // Zero or negative amounts are dropped, so a pickup that did not shrink the stack logs
        // nothing.
        if (!enabled() || ItemStack.isEmpty(stack) || amount <= 0) {
            return;
        }
        history.log(ref, store, action, "#server", stack.getItemId(), amount,
            BlockLoggingSupport.resolveItemData(stack));
    }

    private Key key(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Pairing the store with the UUID keeps separate snapshots for the same UUID in two
        // stores.
        return new Key(store, EntityHistorySystems.uuid(ref, store));
    }

    public final class Lifecycle extends RefSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return itemQuery();
        }

        @Override
        public void onEntityAdded(Ref<EntityStore> ref, AddReason reason, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
            // Only SPAWN counts as a drop; entities added for any other reason are not logged.
            if (reason == AddReason.SPAWN) {
                ItemStack stack = store.getComponent(ref, ItemComponent.getComponentType()).getItemStack();
                log(ref, store, "item_drop", stack, ItemStack.isEmpty(stack) ? 0 : stack.getQuantity());
            }
        }

        @Override
        public void onEntityRemove(Ref<EntityStore> ref, RemoveReason reason, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
            ItemStack before;
            // The snapshot is removed before the reason check, so no entry outlives its entity
            // whatever the removal reason.
            synchronized (ItemHistorySystems.this) {
                before = beforePickup.remove(key(ref, store));
            }
            if (reason != RemoveReason.REMOVE) {
                return;
            }
            ItemComponent component = store.getComponent(ref, ItemComponent.getComponentType());
            ItemStack stack = component.getItemStack();
            // The pre-pickup snapshot is preferred because it holds the quantity before pickup.
            // The current stack is used only when no snapshot exists.
            if (component.isRemovedByPlayerPickup()) {
                ItemStack picked = ItemStack.isEmpty(before) ? stack : before;
                log(ref, store, "item_pickup", picked, ItemStack.isEmpty(picked) ? 0 : picked.getQuantity());
            } else {
                log(ref, store, "item_destroy", stack, ItemStack.isEmpty(stack) ? 0 : stack.getQuantity());
            }
        }
    }

    public final class BeforePickup extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return itemQuery();
        }

        @Override
        public boolean isParallel(int start, int count) {
            // Runs serially, since every tick writes to the shared snapshot map.
            return false;
        }

        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            // Ordering after ItemMergeSystem and just before PlayerItemEntityPickupSystem means
            // the snapshot shows merged stacks exactly as the pickup system sees them.
            return Set.of(
                new SystemDependency(Order.BEFORE, PlayerItemEntityPickupSystem.class, OrderPriority.CLOSEST),
                new SystemDependency(Order.AFTER, ItemMergeSystem.class));
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            synchronized (ItemHistorySystems.this) {
                if (!enabled()) {
                    // While logging is disabled, each ticking entity's snapshot is dropped rather
                    // than kept.
                    beforePickup.remove(key(ref, store));
                    return;
                }
                ItemStack stack = chunk.getComponent(index, ItemComponent.getComponentType()).getItemStack();
                if (!ItemStack.isEmpty(stack)) {
                    beforePickup.put(key(ref, store), stack);
                    // Eviction takes the first key in insertion order. Re-putting an existing key
                    // does not move it, so the entity tracked longest is the one evicted.
                    if (beforePickup.size() > MAX_TRACKED) {
                        beforePickup.remove(beforePickup.keySet().iterator().next());
                    }
                }
            }
        }
    }

    public final class AfterPickup extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return itemQuery();
        }

        @Override
        public boolean isParallel(int start, int count) {
            return false;
        }

        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            // Runs right after the pickup system, so the current stack shows what a partial pickup
            // left behind.
            return Set.of(new SystemDependency(Order.AFTER, PlayerItemEntityPickupSystem.class, OrderPriority.CLOSEST));
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            ItemComponent component = chunk.getComponent(index, ItemComponent.getComponentType());
            // A fully picked-up entity keeps its snapshot so that Lifecycle.onEntityRemove can log
            // it.
            if (component.isRemovedByPlayerPickup()) {
                return;
            }
            ItemStack before;
            synchronized (ItemHistorySystems.this) {
                // Taking the snapshot out here counts each partial pickup once; the next
                // BeforePickup tick stores a fresh one.
                before = beforePickup.remove(key(ref, store));
            }
            ItemStack after = component.getItemStack();
            if (component.isRemovedByPlayerPickup() || ItemStack.isEmpty(before) || ItemStack.isEmpty(after)) {
                return;
            }
            // Stacks that cannot stack with each other are not compared.
            if (!before.isStackableWith(after)) {
                return;
            }
            // Logs how much the stack shrank. For example, a snapshot of 10 with 4 left logs a
            // pickup of 6. An unchanged or grown stack gives zero or less, and log skips it.
            log(ref, store, "item_pickup", before, before.getQuantity() - after.getQuantity());
        }
    }

    /**
     * Record equality on store and UUID lets this serve as the snapshot map key.
     */
    private record Key(Store<EntityStore> store, UUID uuid) {
    }
}
