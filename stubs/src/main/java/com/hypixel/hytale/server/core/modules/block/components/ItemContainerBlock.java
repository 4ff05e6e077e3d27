/*
 * Stand-in for the Hytale server API (not the real server): the item container of a container
 * block such as a chest (27 slots).
 */
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class ItemContainerBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE = new ComponentType<>(ItemContainerBlock.class);

    private final ItemContainer itemContainer;

    public ItemContainerBlock() {
        this(new ItemContainer(27));
    }

    private ItemContainerBlock(ItemContainer itemContainer) {
        this.itemContainer = itemContainer;
    }

    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() {
        return TYPE;
    }

    public ItemContainer getItemContainer() {
        return itemContainer;
    }

    public ItemContainerBlock copy() {
        return new ItemContainerBlock(itemContainer.copy());
    }
}
