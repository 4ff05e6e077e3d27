/*
 * Stand-in for the Hytale server API (not the real server): a player's inventory sections
 * (hotbar, storage, backpack).
 */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.List;

public final class InventoryComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, InventoryComponent> TYPE = new ComponentType<>(InventoryComponent.class);

    public enum Section {
        HOTBAR,
        STORAGE,
        BACKPACK
    }

    public static final List<Section> STORAGE_HOTBAR_BACKPACK = List.of(Section.STORAGE, Section.HOTBAR, Section.BACKPACK);

    private final ItemContainer hotbar = new ItemContainer(9);
    private final ItemContainer storage = new ItemContainer(27);
    private final ItemContainer backpack = new ItemContainer(9);

    public static ComponentType<EntityStore, InventoryComponent> getComponentType() {
        return TYPE;
    }

    public ItemContainer getSection(Section section) {
        return switch (section) {
            case HOTBAR -> hotbar;
            case STORAGE -> storage;
            case BACKPACK -> backpack;
        };
    }

    /** The given sections of an entity's inventory as one container. */
    public static CombinedItemContainer getCombined(Store<EntityStore> store, Ref<EntityStore> ref, List<Section> sections) {
        InventoryComponent inventory = store.getComponent(ref, TYPE);
        return new CombinedItemContainer(Arrays.asList(sections.stream().map(inventory::getSection).toArray(ItemContainer[]::new)));
    }
}
