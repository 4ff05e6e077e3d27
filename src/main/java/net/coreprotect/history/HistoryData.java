/*
 * Writes history metadata as one line of space-separated key=value fields and parses it back into
 * a record. encode fixes the field order as type, uuid, amount, item_data, and decode tolerates
 * missing, unknown or malformed fields.
 */
package net.coreprotect.history;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/** Key/value metadata for history rows. */
public record HistoryData(String type, UUID entityId, int amount, String itemData) {
    public static String encode(String type, UUID entityId, int amount, String itemData) {
        // Type must be a single whitespace-free token because decode splits on whitespace. A zero
        // amount and null or blank uuid or item data are left out, so ("pig", null, 0, null) gives
        // "type=pig".
        if (type == null || type.isBlank() || type.chars().anyMatch(Character::isWhitespace) || amount < 0) {
            throw new IllegalArgumentException("Invalid history type or amount");
        }
        StringBuilder data = new StringBuilder("type=").append(type);
        if (entityId != null) {
            data.append(" uuid=").append(entityId);
        }
        if (amount > 0) {
            data.append(" amount=").append(amount);
        }
        if (itemData != null && !itemData.isBlank()) {
            // URL-safe Base64 without padding keeps item data free of spaces and '=', so it stays
            // a single field.
            data.append(" item_data=")
                    .append(Base64.getUrlEncoder()
                            .withoutPadding()
                            .encodeToString(itemData.getBytes(StandardCharsets.UTF_8)));
        }
        return data.toString();
    }

    public static HistoryData decode(String encoded) {
        String type = null;
        UUID entityId = null;
        int amount = 0;
        String itemData = null;
        // Null input yields a record with null fields and amount 0. When a key repeats, the last
        // value wins.
        for (String field : encoded == null ? new String[0] : encoded.split("\\s+")) {
            int separator = field.indexOf('=');
            // Fields with no '=' or with an empty key are skipped.
            if (separator < 1) {
                continue;
            }
            String key = field.substring(0, separator);
            String value = field.substring(separator + 1);
            // Bad UUIDs, bad numbers and bad Base64 all raise IllegalArgumentException
            // (NumberFormatException included). Such fields keep their defaults, except item_data,
            // which gets a fixed placeholder text.
            try {
                switch (key) {
                    case "type" -> type = value;
                    case "uuid" -> entityId = UUID.fromString(value);
                    // Negative amounts are clamped to 0, matching encode's rule.
                    case "amount" -> amount = Math.max(0, Integer.parseInt(value));
                    case "item_data" ->
                        itemData = new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
                    default -> {}
                }
            } catch (IllegalArgumentException ignored) {
                if (field.startsWith("item_data=")) {
                    itemData = "invalid recorded item metadata";
                }
            }
        }
        return new HistoryData(type, entityId, amount, itemData);
    }
}
