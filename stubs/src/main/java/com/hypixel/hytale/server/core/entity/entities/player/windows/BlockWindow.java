/*
 * Stand-in for the Hytale server API (not the real server): a window opened on a block, such as a
 * chest; it shows the block's item container.
 */
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class BlockWindow extends Window implements ItemContainerWindow {
    private final int x;
    private final int y;
    private final int z;
    private final BlockType blockType;
    private final ItemContainer itemContainer;

    public BlockWindow(int x, int y, int z, BlockType blockType, ItemContainer itemContainer) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockType = blockType;
        this.itemContainer = itemContainer;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    @Override
    public ItemContainer getItemContainer() {
        return itemContainer;
    }
}
