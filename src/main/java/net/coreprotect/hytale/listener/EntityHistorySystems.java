/*
 * Turns entity-store events for NPCs into history log entries. register() adds four ECS systems,
 * and each one reacts to one kind of event and passes its work to logNpc or log. logNpc checks
 * enabled() and that the entity has an NPC component. log then finds a floored block position and
 * the UUID and hands a LogEntry to the plugin runtime, dropping the record when either is missing
 * or the type is blank. All systems share the active flag, which clear() turns off, so no further
 * entries are written once it has run.
 */
package net.coreprotect.hytale.listener;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.coreprotect.CoreProtectHytale;
import net.coreprotect.config.CoreProtectConfig;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.history.HistoryData;
import net.coreprotect.hytale.container.ContainerItemKey;

import org.joml.Vector3d;

/** Logs NPC lifecycle, death, interaction and inventory changes. */
public final class EntityHistorySystems {

    private final CoreProtectHytale plugin;
    /**
     * Volatile so the false written by clear() under the instance lock is seen by the systems'
     * unlocked reads. It starts true and nothing here sets it back.
     */
    private volatile boolean active = true;

    public EntityHistorySystems(CoreProtectHytale plugin) {
        this.plugin = plugin;
    }

    public void register() {
        ComponentRegistryProxy<EntityStore> registry = plugin.getEntityStoreRegistry();
        registry.registerSystem(new Lifecycle());
        registry.registerSystem(new Death());
        registry.registerSystem(new Interaction());
        registry.registerSystem(new Inventory());
    }

    public synchronized void clear() {
        active = false;
    }

    /**
     * True only while clear() has not run, a config is loaded and entity tracking is on. It is
     * checked on every event, so config changes apply without registering the systems again.
     */
    private boolean enabled() {
        CoreProtectConfig config = plugin.runtime().config();
        return active && config != null && config.entityTrackingEnabled();
    }

    /**
     * Shared filter for the lifecycle, death and inventory systems. It matches only NPC entities
     * that also carry a UUID and a transform, the two things log needs to build an entry.
     */
    private static Query<EntityStore> npcQuery() {
        return Query.and(
                NPCEntity.getComponentType(),
                UUIDComponent.getComponentType(),
                TransformComponent.getComponentType());
    }

    /**
     * Names who caused an event. A missing or stale ref gives "#server", a live entity without a
     * PlayerRef gives "#entity", and otherwise the player is resolved through BlockLoggingSupport.
     */
    static String actor(Ref<EntityStore> ref, Store<EntityStore> store) {
        if (ref == null || !ref.isValid()) {
            return "#server";
        }
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        return player == null ? "#entity" : BlockLoggingSupport.resolveActor(player);
    }

    /**
     * Floors each coordinate to the containing block, so x = -0.5 becomes -1 where a plain cast
     * would give 0. Returns null when the transform or vector is absent or any axis is NaN or
     * infinite, and log then skips the entry.
     */
    static Position position(Ref<EntityStore> ref, Store<EntityStore> store) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return null;
        }
        Vector3d vector = transform.getPosition();
        if (vector == null || !Double.isFinite(vector.x()) || !Double.isFinite(vector.y())
                || !Double.isFinite(vector.z())) {
            return null;
        }
        return new Position((int) Math.floor(vector.x()), (int) Math.floor(vector.y()), (int) Math.floor(vector.z()));
    }

    /**
     * Null when the entity has no UUID component, which also makes log skip the entry.
     */
    static UUID uuid(Ref<EntityStore> ref, Store<EntityStore> store) {
        UUIDComponent component = store.getComponent(ref, UUIDComponent.getComponentType());
        return component == null ? null : component.getUuid();
    }

    /**
     * Writes one history row stamped with the current time and the store's world name, packing
     * type, UUID, amount and item data through HistoryData.encode. It does not check enabled()
     * itself, so callers must do so first.
     */
    void log(
            Ref<EntityStore> ref,
            Store<EntityStore> store,
            String action,
            String actor,
            String type,
            int amount,
            String itemData) {
        Position position = position(ref, store);
        UUID uuid = uuid(ref, store);
        if (position == null || uuid == null || type == null || type.isBlank()) {
            return;
        }
        plugin.runtime().log(new LogEntry(System.currentTimeMillis(), actor, action,
                store.getExternalData().getWorld().getName(), position.x(), position.y(), position.z(),
                HistoryData.encode(type, uuid, amount, itemData)));
    }

    /**
     * Gate shared by the NPC systems: nothing is logged when tracking is off or the entity has no
     * NPC component. The NPC type id becomes the row's type, with amount 0 and no item data.
     */
    private void logNpc(Ref<EntityStore> ref, Store<EntityStore> store, String action, String actor) {
        if (!enabled()) {
            return;
        }
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (npc != null) {
            log(ref, store, action, actor, npc.getNPCTypeId(), 0, null);
        }
    }

    /**
     * Maps entity add and remove reasons to actions. A load or unload counts as movement and is
     * logged only when movement tracking is also on.
     */
    public final class Lifecycle extends RefSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return npcQuery();
        }

        @Override
        public void onEntityAdded(Ref<EntityStore> ref, AddReason reason, Store<EntityStore> store,
                CommandBuffer<EntityStore> buffer) {
            if (reason == AddReason.SPAWN) {
                logNpc(ref, store, "entity_spawn", "#server");
            } else if (reason == AddReason.LOAD && enabled()
                    && plugin.runtime().config().entityMovementEnabled()) {
                logNpc(ref, store, "entity_move", "#entity");
            }
        }

        @Override
        public void onEntityRemove(Ref<EntityStore> ref, RemoveReason reason, Store<EntityStore> store,
                CommandBuffer<EntityStore> buffer) {
            // A REMOVE of an entity that already has a DeathComponent is skipped, so a dead NPC is
            // not logged as removed as well; Death records it as entity_kill instead.
            if (reason == RemoveReason.REMOVE
                    && store.getComponent(ref, DeathComponent.getComponentType()) == null) {
                logNpc(ref, store, "entity_remove", "#server");
            } else if (reason == RemoveReason.UNLOAD && enabled()
                    && plugin.runtime().config().entityMovementEnabled()) {
                logNpc(ref, store, "entity_move", "#entity");
            }
        }
    }

    /**
     * Reacts when a DeathComponent is added to an NPC; set and removal of the component log
     * nothing.
     */
    public final class Death extends RefChangeSystem<EntityStore, DeathComponent> {
        @Override
        public Query<EntityStore> getQuery() {
            return npcQuery();
        }

        @Override
        public ComponentType<EntityStore, DeathComponent> componentType() {
            return DeathComponent.getComponentType();
        }

        @Override
        public void onComponentAdded(
                Ref<EntityStore> ref,
                DeathComponent death,
                Store<EntityStore> store,
                CommandBuffer<EntityStore> buffer) {
            // The killer is resolved only for an entity damage source. Missing death info or any
            // other kind of source is attributed to "#server".
            var damage = death.getDeathInfo();
            String actor = damage != null
                    && damage.getSource() instanceof Damage.EntitySource source
                            ? actor(source.getRef(), store)
                            : "#server";
            logNpc(ref, store, "entity_kill", actor);
        }

        @Override
        public void onComponentSet(
                Ref<EntityStore> ref,
                DeathComponent old,
                DeathComponent death,
                Store<EntityStore> store,
                CommandBuffer<EntityStore> buffer) {
        }

        @Override
        public void onComponentRemoved(
                Ref<EntityStore> ref,
                DeathComponent death,
                Store<EntityStore> store,
                CommandBuffer<EntityStore> buffer) {
        }
    }

    /**
     * Query.any() lets every entity's use event through. Only NPC targets get logged, because
     * logNpc ignores targets without an NPC component.
     */
    public final class Interaction extends EntityEventSystem<EntityStore, UseEntityEvent.Post> {
        public Interaction() {
            super(UseEntityEvent.Post.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Query.any();
        }

        @Override
        public void handle(
                int index,
                ArchetypeChunk<EntityStore> chunk,
                Store<EntityStore> store,
                CommandBuffer<EntityStore> buffer,
                UseEntityEvent.Post event) {
            Ref<EntityStore> target = event.getTargetEntity();
            if (target == null || !target.isValid()) {
                return;
            }
            // The owning entity of the interaction context is taken as the actor. With no context,
            // the entity the event was dispatched on is used.
            Ref<EntityStore> source = event.getContext() == null
                    ? chunk.getReferenceTo(index)
                    : event.getContext().getOwningEntity();
            logNpc(target, store, "entity_interaction", actor(source, store));
        }
    }

    /**
     * Logs net item changes in an NPC's inventory for successful transactions, and only when
     * item-transaction tracking is also on.
     */
    public final class Inventory extends EntityEventSystem<EntityStore, InventoryChangeEvent> {
        public Inventory() {
            super(InventoryChangeEvent.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return npcQuery();
        }

        @Override
        public void handle(
                int index,
                ArchetypeChunk<EntityStore> chunk,
                Store<EntityStore> store,
                CommandBuffer<EntityStore> buffer,
                InventoryChangeEvent event) {
            if (!enabled() || !plugin.runtime().config().itemTransactionsEnabled()
                    || event.getTransaction() == null || !event.getTransaction().succeeded()) {
                return;
            }
            // Holds a signed net count per item key. LinkedHashMap keeps first-seen order, so rows
            // are written in the order items first appeared in the transaction.
            Map<ContainerItemKey, Integer> deltas = new LinkedHashMap<>();
            for (SlotTransaction slot : ContainerTransactionSupport.collectSlotTransactionsForContainer(
                    event.getTransaction())) {
                if (slot == null || !slot.succeeded()) {
                    continue;
                }
                // Each slot subtracts what was there before and adds what is there after. For
                // example, 5 apples becoming 3 nets -2, and an apple replaced by a stone nets
                // apple -1 and stone +1.
                addDelta(deltas, slot.getSlotBefore(), -1);
                addDelta(deltas, slot.getSlotAfter(), 1);
            }
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            for (Map.Entry<ContainerItemKey, Integer> entry : deltas.entrySet()) {
                int amount = entry.getValue();
                // A net of zero, such as an item moved between two slots, writes no row. The sign
                // picks add or remove, and the magnitude becomes the amount.
                if (amount != 0) {
                    log(ref, store, amount > 0
                            ? "entity_container_add"
                            : "entity_container_remove",
                            "#entity", entry.getKey().itemType(), Math.abs(amount),
                            entry.getKey().itemData());
                }
            }
        }
    }

    /**
     * Empty stacks add nothing. A non-empty stack adds sign times quantity under a key of item id
     * plus resolved item data, so stacks with the same id but different data stay separate.
     */
    private static void addDelta(Map<ContainerItemKey, Integer> deltas, ItemStack stack, int sign) {
        if (ItemStack.isEmpty(stack)) {
            return;
        }
        deltas.merge(new ContainerItemKey(stack.getItemId(),
                BlockLoggingSupport.resolveItemData(stack)), sign * stack.getQuantity(), Integer::sum);
    }

    record Position(int x, int y, int z) {
    }
}
