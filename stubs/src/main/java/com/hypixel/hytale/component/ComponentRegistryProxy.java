/*
 * Stand-in for the Hytale server API (not the real server): one plug-in's door to the systems of
 * one kind of store. What it registers joins the systems the stores run; unregisterAll takes them
 * out again when the host stops the plug-in.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComponentRegistryProxy<ECS> {
    private final List<ISystem<ECS>> target;
    private final List<ISystem<ECS>> registered = new CopyOnWriteArrayList<>();

    public ComponentRegistryProxy(List<ISystem<ECS>> target) {
        this.target = target;
    }

    public void registerSystem(ISystem<ECS> system) {
        registered.add(system);
        target.add(system);
    }

    public void unregisterAll() {
        target.removeAll(registered);
        registered.clear();
    }
}
