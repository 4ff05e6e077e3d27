/*
 * Stand-in for the Hytale server API (not the real server): run before or after every system of
 * a given class.
 */
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

public final class SystemDependency<ECS, T extends ISystem<ECS>> extends Dependency<ECS> {
    private final Order order;
    private final Class<T> systemClass;

    public SystemDependency(Order order, Class<T> systemClass) {
        this(order, systemClass, OrderPriority.NORMAL);
    }

    public SystemDependency(Order order, Class<T> systemClass, OrderPriority priority) {
        this.order = order;
        this.systemClass = systemClass;
    }

    public Order getOrder() {
        return order;
    }

    public Class<T> getSystemClass() {
        return systemClass;
    }
}
