/*
 * Stand-in for the Hytale server API (not the real server): writes a block into its section. A
 * container block gets an empty item container; any other block drops the container that stood
 * there.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockOperations {
    private BlockOperations() {
    }

    /** Returns whether the block changed. */
    public static boolean setBlock(ChunkStore chunkStore, Ref<ChunkStore> section, int x, int y, int z, int blockId,
            BlockType blockType, int rotation, int settings, int filler) {
        BlockSection blocks = section.getStore().getComponent(section, BlockSection.getComponentType());
        BlockComponentSection components = section.getStore().getComponent(section, BlockComponentSection.getComponentType());
        BlockType before = BlockType.getAssetMap().getAsset(blocks.get(x & 31, y & 31, z & 31));
        boolean changed = blocks.set(x & 31, y & 31, z & 31, blockId, rotation);
        int index = ChunkUtil.indexBlock(x, y, z);
        if (!blockType.isContainer()) {
            components.putBlockHolder(index, null);
        } else if (before == null || !before.isContainer() || components.getBlockHolder(index) == null) {
            components.putBlockHolder(index, new Holder<ChunkStore>()
                    .addComponent(ItemContainerBlock.getComponentType(), new ItemContainerBlock()));
        }
        return changed;
    }

    /** Switches a block to the variant of its type for a state, keeping rotation and contents. */
    public static void setBlockInteractionState(ChunkStore chunkStore, Ref<ChunkStore> section, int x, int y, int z,
            BlockType blockType, String state, boolean notify) {
        BlockType variant = blockType.getBlockForState(state);
        if (variant == null) {
            throw new IllegalArgumentException("Unknown state " + state + " of " + blockType.getId());
        }
        BlockSection blocks = section.getStore().getComponent(section, BlockSection.getComponentType());
        blocks.set(x & 31, y & 31, z & 31, BlockType.getAssetMap().getIndex(variant.getId()),
                blocks.getRotationIndex(x & 31, y & 31, z & 31));
    }
}
