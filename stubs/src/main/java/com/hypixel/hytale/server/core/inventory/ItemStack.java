/*
 * Stand-in for the Hytale server API (not the real server): an amount of one item, with optional
 * metadata and durability. Items are the block types (each places its block) and a few tools and
 * materials; the with* methods return changed copies.
 */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.Objects;
import java.util.Set;

import org.bson.BsonDocument;

public final class ItemStack {
    private static final Set<String> TOOLS_AND_MATERIALS =
            Set.of("Weapon_Sword_Iron", "Tool_Pickaxe_Iron", "Ingredient_Stick", "Container_Bucket",
                    "Container_Bucket_Filled_Water", "Container_Bucket_Filled_Lava");

    private final String itemId;
    private final int quantity;
    private final BsonDocument metadata;
    private final double durability;
    private final double maxDurability;

    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, null, 0.0, 0.0);
    }

    private ItemStack(String itemId, int quantity, BsonDocument metadata, double durability, double maxDurability) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.metadata = metadata;
        this.durability = durability;
        this.maxDurability = maxDurability;
    }

    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.quantity <= 0 || stack.itemId == null || stack.itemId.equals("Empty");
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    /** The key of the block this item places, or null when it places none. */
    public String getBlockKey() {
        BlockType type = BlockType.getAssetMap().getAsset(itemId);
        return type == null || type == BlockType.EMPTY ? null : type.getId();
    }

    public BsonDocument getMetadata() {
        return metadata;
    }

    public double getDurability() {
        return durability;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    public boolean isValid() {
        return quantity > 0 && (getBlockKey() != null || TOOLS_AND_MATERIALS.contains(itemId));
    }

    public boolean isStackableWith(ItemStack other) {
        return other != null && Objects.equals(itemId, other.itemId) && Objects.equals(metadata, other.metadata)
                && durability == other.durability && maxDurability == other.maxDurability;
    }

    public ItemStack withQuantity(int newQuantity) {
        return new ItemStack(itemId, newQuantity, metadata, durability, maxDurability);
    }

    public ItemStack withMetadata(BsonDocument newMetadata) {
        return new ItemStack(itemId, quantity, newMetadata, durability, maxDurability);
    }

    public ItemStack withDurability(double newDurability) {
        return new ItemStack(itemId, quantity, metadata, newDurability, maxDurability);
    }

    public ItemStack withMaxDurability(double newMaxDurability) {
        return new ItemStack(itemId, quantity, metadata, durability, newMaxDurability);
    }

    @Override
    public String toString() {
        return quantity + " x " + itemId;
    }
}
