/*
 * Stand-in for the Hytale server API (not the real server): what every system registered on a
 * store's registry has in common.
 */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public interface ISystem<ECS> {
    Query<ECS> getQuery();

    default Set<Dependency<ECS>> getDependencies() {
        return Set.of();
    }
}
