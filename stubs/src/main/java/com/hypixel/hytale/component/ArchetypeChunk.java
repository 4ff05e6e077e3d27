/*
 * Stand-in for the Hytale server API (not the real server): the entities that one system call
 * covers; an index selects one of them.
 */
package com.hypixel.hytale.component;

import java.util.List;

public final class ArchetypeChunk<ECS> {
    private final List<Ref<ECS>> refs;

    public ArchetypeChunk(List<Ref<ECS>> refs) {
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }

    public <T extends Component<ECS>> T getComponent(int index, ComponentType<ECS, T> type) {
        Ref<ECS> ref = refs.get(index);
        return ref.getStore().getComponent(ref, type);
    }
}
