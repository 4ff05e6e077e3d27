/*
 * Stand-in for the Hytale server API (not the real server): the entities of one world of one
 * kind (entities or chunks), with the owner object as external data. The host side adds and
 * removes entities and components, fires entity events and ticks; each of these runs the
 * registered systems whose query matches, as the server would. Systems run in registration
 * order, moved only as far as their BEFORE/AFTER dependencies demand.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Store<ECS> {
    private final ECS externalData;
    private final List<ISystem<ECS>> systems;
    private final List<Ref<ECS>> entities = new CopyOnWriteArrayList<>();
    private final CommandBuffer<ECS> commandBuffer = new CommandBuffer<>(this);

    public Store(ECS externalData, List<ISystem<ECS>> systems) {
        this.externalData = externalData;
        this.systems = systems;
    }

    public ECS getExternalData() {
        return externalData;
    }

    public <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return ref == null || !ref.valid ? null : type.cast(ref.components.get(type));
    }

    public List<Ref<ECS>> getEntities() {
        return List.copyOf(entities);
    }

    public Ref<ECS> addEntity(Holder<ECS> holder, AddReason reason) {
        Ref<ECS> ref = new Ref<>(this);
        ref.components.putAll(holder.components);
        entities.add(ref);
        for (ISystem<ECS> system : orderedSystems()) {
            if (system instanceof RefSystem<ECS> refSystem && refSystem.getQuery().test(ref)) {
                refSystem.onEntityAdded(ref, reason, this, commandBuffer);
            }
        }
        return ref;
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        for (ISystem<ECS> system : orderedSystems()) {
            if (system instanceof RefSystem<ECS> refSystem && refSystem.getQuery().test(ref)) {
                refSystem.onEntityRemove(ref, reason, this, commandBuffer);
            }
        }
        entities.remove(ref);
        ref.valid = false;
    }

    public <T extends Component<ECS>> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        T old = getComponent(ref, type);
        ref.components.put(type, component);
        for (ISystem<ECS> system : orderedSystems()) {
            if (system instanceof RefChangeSystem<ECS, ?> change && change.componentType() == type
                    && change.getQuery().test(ref)) {
                change.changed(ref, old, component, this, commandBuffer);
            }
        }
    }

    public void invoke(Ref<ECS> ref, Object event) {
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(List.of(ref));
        for (ISystem<ECS> system : orderedSystems()) {
            if (system instanceof EntityEventSystem<ECS, ?> handler && handler.getEventType().isInstance(event)
                    && handler.getQuery().test(ref)) {
                handler.dispatch(0, chunk, this, commandBuffer, event);
            }
        }
    }

    public void tick(float deltaTime) {
        for (ISystem<ECS> system : orderedSystems()) {
            if (system instanceof EntityTickingSystem<ECS> ticking) {
                List<Ref<ECS>> matching = entities.stream().filter(ref -> ref.valid && ticking.getQuery().test(ref)).toList();
                ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(matching);
                for (int index = 0; index < matching.size(); index++) {
                    ticking.tick(deltaTime, index, chunk, this, commandBuffer);
                }
            }
        }
    }

    private List<ISystem<ECS>> orderedSystems() {
        List<ISystem<ECS>> pending = new ArrayList<>(systems);
        List<ISystem<ECS>> ordered = new ArrayList<>();
        while (!pending.isEmpty()) {
            ISystem<ECS> next = pending.stream()
                    .filter(candidate -> pending.stream().noneMatch(other -> other != candidate && runsBefore(other, candidate)))
                    .findFirst()
                    .orElse(pending.get(0));
            pending.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    private static <ECS> boolean runsBefore(ISystem<ECS> first, ISystem<ECS> second) {
        return demands(second, first, Order.AFTER) || demands(first, second, Order.BEFORE);
    }

    private static <ECS> boolean demands(ISystem<ECS> owner, ISystem<ECS> other, Order order) {
        for (Dependency<ECS> dependency : owner.getDependencies()) {
            if (dependency instanceof SystemDependency<?, ?> system && system.getOrder() == order
                    && system.getSystemClass().isInstance(other)) {
                return true;
            }
        }
        return false;
    }
}
