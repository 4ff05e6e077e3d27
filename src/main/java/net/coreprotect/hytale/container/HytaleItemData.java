/*
 * Reads the item-data strings recorded with items. Each is either plain BSON metadata JSON or a
 * "__cp" wrapper holding metadata "m", durability "d" and maximum durability "md". validate throws
 * when a wrapper is malformed, while createItemStack accepts any input and applies only the parts
 * that parse.
 */
package net.coreprotect.hytale.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public final class HytaleItemData {
    private HytaleItemData() {}

    /**
     * Null or blank data and documents without a "__cp" key pass silently. Anything else must
     * parse, and any RuntimeException from parsing or from reading a key of the wrong BSON type is
     * rethrown as IllegalArgumentException. That includes the durability error thrown inside the
     * try.
     */
    public static void validate(String itemData) {
        if (itemData == null || itemData.isBlank()) {
            return;
        }
        try {
            BsonDocument document = BsonDocument.parse(itemData);
            if (!document.containsKey("__cp")) {
                return;
            }
            BsonDocument core = document.getDocument("__cp");
            if (core.containsKey("m")) {
                // The result is discarded; the call only throws when "m" exists but is not a
                // document.
                core.getDocument("m");
            }
            for (String key : new String[] { "d", "md" }) {
                if (!core.containsKey(key)) {
                    continue;
                }
                double value = core.getNumber(key).doubleValue();
                // Both values must be finite and non-negative, and "md" must also be non-zero; d=0
                // is accepted, but md=0 is rejected.
                if (!Double.isFinite(value) || value < 0.0 || (key.equals("md") && value == 0.0)) {
                    throw new IllegalArgumentException("Invalid item durability");
                }
            }
        }
        catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid recorded item data", exception);
        }
    }

    public static ItemStack createItemStack(String type, int amount, String itemData) {
        ItemData data = parseItemData(itemData);
        ItemStack stack = new ItemStack(type, amount);
        if (data == null) {
            return stack;
        }
        // Each part is applied only if usable. Empty metadata is skipped, and a non-positive
        // maximum or a negative durability is ignored, so {"__cp":{"d":-1}} yields a plain stack.
        if (data.metadata() != null && !data.metadata().isEmpty()) {
            stack = stack.withMetadata(data.metadata());
        }
        if (data.maxDurability() != null && data.maxDurability() > 0.0) {
            stack = stack.withMaxDurability(data.maxDurability());
        }
        if (data.durability() != null && data.durability() >= 0.0) {
            stack = stack.withDurability(data.durability());
        }
        return stack;
    }

    /**
     * Never throws and never returns null. Blank, unparsable or null-parsed input gives an
     * all-null ItemData, and a top-level document without a "__cp" document is taken as the
     * metadata itself.
     */
    private static ItemData parseItemData(String itemData) {
        if (itemData == null || itemData.isBlank()) {
            return new ItemData(null, null, null);
        }
        try {
            BsonDocument doc = BsonDocument.parse(itemData);
            if (doc == null) {
                return new ItemData(null, null, null);
            }
            if (doc.containsKey("__cp") && doc.get("__cp").isDocument()) {
                BsonDocument core = doc.getDocument("__cp");
                BsonDocument metadata = readDocument(core, "m");
                Double durability = readDouble(core, "d");
                Double maxDurability = readDouble(core, "md");
                return new ItemData(metadata, durability, maxDurability);
            }
            return new ItemData(doc, null, null);
        }
        catch (Exception ignored) {
            return new ItemData(null, null, null);
        }
    }

    /**
     * Returns null unless the key holds a finite BSON number, so a string or NaN value is silently
     * dropped.
     */
    private static Double readDouble(BsonDocument doc, String key) {
        if (doc == null || key == null || !doc.containsKey(key)) {
            return null;
        }
        BsonValue value = doc.get(key);
        if (value == null || !value.isNumber()) {
            return null;
        }
        double number = value.asNumber().doubleValue();
        if (!Double.isFinite(number)) {
            return null;
        }
        return number;
    }

    private static BsonDocument readDocument(BsonDocument doc, String key) {
        if (doc == null || key == null || !doc.containsKey(key)) {
            return null;
        }
        try {
            return doc.getDocument(key);
        }
        catch (Exception ignored) {
            return null;
        }
    }

    private record ItemData(BsonDocument metadata, Double durability, Double maxDurability) {}
}
