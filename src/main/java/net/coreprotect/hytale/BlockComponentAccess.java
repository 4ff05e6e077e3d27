/*
 * Reads and changes blocks in a world through the chunk-section components of its chunk store.
 * Every call first resolves the loaded section holding the block, then reads the wanted component
 * from that section's store, and an unloaded section yields null. Read helpers swallow exceptions
 * and return null. setBlock reports problems by throwing, and markNeedsSaving and setTicking let
 * exceptions propagate.
 */
package net.coreprotect.hytale;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockComponentAccess {
    private BlockComponentAccess() {
    }

    /**
     * Returns null for a missing world, an unloaded section, or any failure during the lookup.
     */
    public static BlockType getBlockType(World world, int x, int y, int z) {
        if (world == null) {
            return null;
        }
        try {
            BlockSection blocks = getSectionComponent(world, x, y, z, BlockSection.getComponentType());
            // Masking with 31 gives the block's local coordinate inside its 32-wide section, also
            // for negatives: x = -1 gives 31 and x = 33 gives 1.
            return blocks == null ? null : BlockType.getAssetMap().getAsset(blocks.get(x & 31, y & 31, z & 31));
        }
        catch (Exception ignored) {
            return null;
        }
    }

    public static String getInteractionState(World world, int x, int y, int z) {
        BlockType blockType = getBlockType(world, x, y, z);
        if (blockType == null) {
            return null;
        }
        try {
            String state = blockType.getCurrentInteractionState();
            // Blank states are reported as null, so callers have one "no state" value.
            return state == null || state.isBlank() ? null : state;
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Does nothing for a blank state, an unreadable block type or an unloaded section, and gives
     * no sign that it skipped.
     */
    public static void setInteractionState(World world, int x, int y, int z, String state) {
        if (world == null || state == null || state.isBlank()) {
            return;
        }
        try {
            BlockType blockType = getBlockType(world, x, y, z);
            if (blockType == null) {
                return;
            }
            Ref<ChunkStore> section = getSectionReference(world, x, y, z);
            if (section != null) {
                BlockOperations.setBlockInteractionState(
                        world.getChunkStore(), section, x, y, z, blockType, state, false);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Reads the container from the holder returned by copyBlockComponentHolder, whereas
     * getLiveItemContainer reads the component on the block's live reference.
     */
    public static ItemContainer getItemContainer(World world, int x, int y, int z) {
        return getItemContainer(copyBlockComponentHolder(world, x, y, z));
    }

    public static ItemContainer getLiveItemContainer(World world, int x, int y, int z) {
        try {
            BlockComponentSection components = getSectionComponent(world, x, y, z,
                    BlockComponentSection.getComponentType());
            if (components == null) {
                return null;
            }
            // The block's section-wide index selects both its entity reference and its holder.
            int blockIndex = ChunkUtil.indexBlock(x, y, z);
            Ref<ChunkStore> blockRef = components.getBlockReference(blockIndex);
            // Without a valid live reference, the container comes from the block's holder instead.
            if (blockRef == null || !blockRef.isValid()) {
                return getItemContainer(components.getBlockHolder(blockIndex));
            }

            Store<ChunkStore> store = blockRef.getStore();
            ItemContainerBlock container = store.getComponent(blockRef, ItemContainerBlock.getComponentType());
            return container == null ? null : container.getItemContainer();
        }
        catch (Exception ignored) {
            return null;
        }
    }

    public static Integer getRotationIndex(World world, int x, int y, int z) {
        try {
            BlockSection blocks = getSectionComponent(world, x, y, z, BlockSection.getComponentType());
            // Null means an unloaded section or an error, so callers must not treat it as rotation
            // 0.
            return blocks == null ? null : blocks.getRotationIndex(x & 31, y & 31, z & 31);
        }
        catch (Exception ignored) {
            return null;
        }
    }

    public static Holder<ChunkStore> copyBlockComponentHolder(World world, int x, int y, int z) {
        try {
            BlockComponentSection components = getSectionComponent(world, x, y, z,
                    BlockComponentSection.getComponentType());
            return components == null ? null : components.copyBlockHolder(ChunkUtil.indexBlock(x, y, z));
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Unlike the getters, this reports failures by throwing: for an unloaded section, an unknown
     * type key or an unknown state. A blank type key places the empty block, a state of "default"
     * is ignored, and a null rotation is sent as 0.
     */
    public static boolean setBlock(World world, int x, int y, int z, String typeKey, Integer rotationIndex,
            String interactionState) {
        Ref<ChunkStore> section = getSectionReference(world, x, y, z);
        if (section == null) {
            throw new IllegalStateException("Block section is not loaded at " + x + "," + y + "," + z);
        }
        BlockType blockType = typeKey.isBlank() ? BlockType.EMPTY : BlockType.getAssetMap().getAsset(typeKey);
        if (blockType == null) {
            throw new IllegalArgumentException("Unknown block type: " + typeKey);
        }
        if (interactionState != null && !interactionState.isBlank()
                && !interactionState.equalsIgnoreCase("default")) {
            // The state variant replaces the base type, so its id is the one placed.
            BlockType stateType = blockType.getBlockForState(interactionState);
            if (stateType == null) {
                throw new IllegalArgumentException("Unknown block state: " + typeKey + "/" + interactionState);
            }
            blockType = stateType;
        }
        // The numeric id passed to BlockOperations is the type's asset map index, and a negative
        // index means the type is not registered.
        int blockId = BlockType.getAssetMap().getIndex(blockType.getId());
        if (blockId < 0) {
            throw new IllegalArgumentException("Unregistered block type: " + blockType.getId());
        }
        return BlockOperations.setBlock(world.getChunkStore(), section, x, y, z, blockId, blockType,
                rotationIndex == null ? 0 : rotationIndex.intValue(), 0, 0);
    }

    /**
     * Does nothing when the section is unloaded or has no ChunkSection component.
     */
    public static void markNeedsSaving(World world, int x, int y, int z) {
        ChunkSection section = getSectionComponent(world, x, y, z, ChunkSection.getComponentType());
        if (section != null) {
            section.markNeedsSaving();
        }
    }

    public static void setTicking(World world, int x, int y, int z) {
        BlockSection blocks = getSectionComponent(world, x, y, z, BlockSection.getComponentType());
        // The section is marked for saving only when setTicking returns true.
        if (blocks != null && blocks.setTicking(x & 31, y & 31, z & 31, true)) {
            markNeedsSaving(world, x, y, z);
        }
    }

    /**
     * Returns null for a null holder, a holder without an ItemContainerBlock component, or an
     * error.
     */
    public static ItemContainer getItemContainer(Holder<ChunkStore> holder) {
        if (holder == null) {
            return null;
        }

        try {
            ItemContainerBlock container = holder.getComponent(ItemContainerBlock.getComponentType());
            return container == null ? null : container.getItemContainer();
        }
        catch (Exception ignored) {
            return null;
        }
    }

    private static <T extends Component<ChunkStore>> T getSectionComponent(
            World world, int x, int y, int z, ComponentType<ChunkStore, T> componentType) {
        Ref<ChunkStore> section = getSectionReference(world, x, y, z);
        return section == null ? null : section.getStore().getComponent(section, componentType);
    }

    /**
     * A null world, a missing chunk store or an invalid reference all give null, so callers see
     * one "not loaded" result.
     */
    private static Ref<ChunkStore> getSectionReference(World world, int x, int y, int z) {
        ChunkStore chunkStore = world == null ? null : world.getChunkStore();
        if (chunkStore == null) {
            return null;
        }
        Ref<ChunkStore> chunk = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        return chunk == null || !chunk.isValid() ? null : chunk;
    }
}
