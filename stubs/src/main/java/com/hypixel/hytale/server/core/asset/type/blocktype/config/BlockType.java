/*
 * Stand-in for the Hytale server API (not the real server): a block type. The stand-in registers a
 * small fixed set: Empty (air, index 0), a few solid blocks, a chest that holds items, an oak door
 * with an "Open" interaction state, a flower (which needs a block below it) and Unknown for keys
 * no asset has.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

import java.util.Map;
import java.util.TreeMap;

public final class BlockType {
    private static final AssetMap<BlockType> ASSETS = new AssetMap<>();

    public static final BlockType EMPTY = register("Empty", false);

    static {
        register("Rock_Stone", false);
        register("Soil_Dirt", false);
        register("Soil_Grass", false);
        register("Wood_Oak_Planks", false);
        register("Furniture_Chest", true);
        register("Furniture_Oak_Door", false).addState("Open");
        register("Plant_Flower", false);
        register("Unknown", false);
    }

    private final String id;
    private final boolean container;
    private final BlockType base;
    private final String state;
    private final Map<String, BlockType> states = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private BlockType(String id, boolean container, BlockType base, String state) {
        this.id = id;
        this.container = container;
        this.base = base;
        this.state = state;
    }

    private static BlockType register(String id, boolean container) {
        BlockType type = new BlockType(id, container, null, null);
        ASSETS.register(id, type);
        return type;
    }

    private BlockType addState(String stateName) {
        BlockType variant = new BlockType(id + "_State_Definitions_" + stateName, container, this, stateName);
        ASSETS.register(variant.id, variant);
        states.put(stateName, variant);
        return this;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return ASSETS;
    }

    /** The numeric id of a key, or that of Unknown when no block type has the key. */
    public static int getBlockIdOrUnknown(String key, String requester) {
        int index = ASSETS.getIndex(key);
        return index >= 0 ? index : ASSETS.getIndex("Unknown");
    }

    public String getId() {
        return id;
    }

    /** Whether blocks of this type carry an item container. */
    public boolean isContainer() {
        return container;
    }

    /** The interaction state of this variant; null for a base type. */
    public String getCurrentInteractionState() {
        return state;
    }

    /** The variant of this block for a state; the base type for its default state "Closed". */
    public BlockType getBlockForState(String stateName) {
        BlockType owner = base == null ? this : base;
        if ("Closed".equalsIgnoreCase(stateName)) {
            return owner;
        }
        return owner.states.get(stateName);
    }

    @Override
    public String toString() {
        return "BlockType{id=" + id + "}";
    }
}
