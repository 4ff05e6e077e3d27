/*
 * Stand-in for the Hytale server API (not the real server): which entities a system covers.
 */
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;

public interface Query<ECS> {
    boolean test(Ref<ECS> ref);

    @SafeVarargs
    static <ECS> Query<ECS> and(Query<ECS>... queries) {
        return ref -> {
            for (Query<ECS> query : queries) {
                if (!query.test(ref)) {
                    return false;
                }
            }
            return true;
        };
    }

    static <ECS> Query<ECS> not(Query<ECS> query) {
        return ref -> !query.test(ref);
    }

    static <ECS> Query<ECS> any() {
        return ref -> true;
    }
}
