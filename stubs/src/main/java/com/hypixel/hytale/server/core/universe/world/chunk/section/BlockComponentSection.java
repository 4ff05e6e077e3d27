/*
 * Stand-in for the Hytale server API (not the real server): the stored component holders of the
 * block entities (such as chests) of one section, by packed block index. The stand-in keeps no
 * live block entities, so getBlockReference is always null and callers use the holder.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockComponentSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockComponentSection> TYPE =
            new ComponentType<>(BlockComponentSection.class);

    private final Map<Integer, Holder<ChunkStore>> holders = new ConcurrentHashMap<>();

    public static ComponentType<ChunkStore, BlockComponentSection> getComponentType() {
        return TYPE;
    }

    public Ref<ChunkStore> getBlockReference(int index) {
        return null;
    }

    public Holder<ChunkStore> getBlockHolder(int index) {
        return holders.get(index);
    }

    /** A copy of the block's holder whose item container is a copy too. */
    public Holder<ChunkStore> copyBlockHolder(int index) {
        Holder<ChunkStore> holder = holders.get(index);
        if (holder == null) {
            return null;
        }
        Holder<ChunkStore> copy = new Holder<>();
        ItemContainerBlock container = holder.getComponent(ItemContainerBlock.getComponentType());
        if (container != null) {
            copy.addComponent(ItemContainerBlock.getComponentType(), container.copy());
        }
        return copy;
    }

    public void putBlockHolder(int index, Holder<ChunkStore> holder) {
        if (holder == null) {
            holders.remove(index);
        } else {
            holders.put(index, holder);
        }
    }
}
