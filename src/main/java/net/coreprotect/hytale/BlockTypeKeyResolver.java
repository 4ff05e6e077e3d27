/*
 * Turns block-type objects and raw type strings into stable keys and display names without
 * depending on any block-type class at compile time. Every lookup uses reflection on public fields
 * and public no-argument methods, and any reflective failure becomes null so the next fallback is
 * tried. fromBlockType tries the name field, the item field, getBlockTypeKey, and then an "id="
 * entry parsed from toString. fromBlockTypeBase prefers ids cleaned by normalizeBaseType, which
 * drops namespace prefixes and state-definition suffixes. toDisplayName lowercases and strips
 * further for user-facing text.
 */
package net.coreprotect.hytale;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public final class BlockTypeKeyResolver {

    private BlockTypeKeyResolver() {
    }

    /**
     * Never returns null: a null input gives "unknown", and if no "id=" entry is found the final
     * fallback is the raw toString text itself.
     */
    public static String fromBlockType(Object blockType) {
        if (blockType == null) {
            return "unknown";
        }

        String name = readFieldString(blockType, "name");
        if (name != null && !name.isBlank()) {
            return name;
        }

        String item = readFieldString(blockType, "item");
        if (item != null && !item.isBlank()) {
            return item;
        }

        String key = invokeStringMethod(blockType, "getBlockTypeKey");
        if (key != null && !key.isBlank()) {
            return key;
        }

        // Example: a toString of "BlockType{id=Rock_Stone, ...}" yields "Rock_Stone".
        String parsed = extractBlockTypeId(blockType.toString());
        return parsed == null ? blockType.toString() : parsed;
    }

    /**
     * Returns a base type with any state-definition suffix removed and the case kept, and never
     * returns null. Each candidate passes through normalizeBaseType, which returns null for
     * missing or "unknown" values, so the chain moves on with a null check.
     */
    public static String fromBlockTypeBase(Object blockType) {
        if (blockType == null) {
            return "unknown";
        }

        String directId = invokeStringMethod(blockType, "getId");
        if (directId != null && !directId.isBlank()) {
            // When the direct id carries a state-definition marker, the owning item's id is tried
            // first. If the item gives nothing, the direct id is still stripped on the next step.
            if (containsStateDefinitions(directId)) {
                String itemId = readItemId(blockType);
                String normalizedItem = normalizeBaseType(itemId);
                if (normalizedItem != null) {
                    return normalizedItem;
                }
            }
            String normalized = normalizeBaseType(directId);
            if (normalized != null) {
                return normalized;
            }
        }

        // Reached when getId is missing or blank, or when its normalized form is empty or
        // "unknown".
        String itemId = readItemId(blockType);
        String normalizedItem = normalizeBaseType(itemId);
        if (normalizedItem != null) {
            return normalizedItem;
        }

        // fromBlockType may return toString text or "unknown". normalizeBaseType maps "unknown" to
        // null, so the explicit "unknown" keeps the result non-null.
        String raw = fromBlockType(blockType);
        String normalized = normalizeBaseType(raw);
        return normalized == null ? "unknown" : normalized;
    }

    /**
     * Returns null for null, blank or "unknown" in any case, so callers can treat these as absent.
     * Otherwise it returns the "id=" value if present, else the trimmed input unchanged.
     */
    public static String fromRawType(String rawType) {
        if (rawType == null) {
            return null;
        }
        String trimmed = rawType.trim();
        if (trimmed.isEmpty() || trimmed.equalsIgnoreCase("unknown")) {
            return null;
        }
        String parsed = extractBlockTypeId(trimmed);
        return parsed == null ? trimmed : parsed;
    }

    /**
     * Example: "#ns:Block_Oak_Door_Left_State_Definitions" becomes
     * "#ns:block_oak_door_left_state_definitions", then "block_oak_door_left" after the symbol,
     * namespace and suffix cuts, then "oak_door_left", then "oak_door". Prefixes are stripped once
     * each, in the listed order, so "item_block_x" ends as "block_x".
     */
    public static String toDisplayName(String rawType) {
        if (rawType == null) {
            return "unknown";
        }
        String trimmed = rawType.trim();
        if (trimmed.isEmpty()) {
            return "unknown";
        }
        String lower = trimmed.toLowerCase(Locale.ROOT).replace(' ', '_');

        lower = stripLeadingSymbols(lower);

        int colon = lower.indexOf(':');
        // A colon in the last position is left alone, so "name:" is not cut to an empty string.
        if (colon >= 0 && colon < lower.length() - 1) {
            lower = lower.substring(colon + 1);
        }

        int stateIndex = indexOfStateDefinitions(lower);
        if (stateIndex > 0) {
            lower = lower.substring(0, stateIndex);
        }

        lower = stripPrefix(lower, "furniture_");
        lower = stripPrefix(lower, "block_");
        lower = stripPrefix(lower, "item_");
        lower = stripPrefix(lower, "prop_");
        lower = stripPrefix(lower, "entity_");

        lower = simplifyDoorName(lower);
        lower = trimTrailingUnderscores(lower);

        // Input made only of symbols, prefixes or underscores collapses to "" here and is reported
        // as "unknown".
        return lower.isEmpty() ? "unknown" : lower;
    }

    /**
     * getField sees only public fields, inherited ones included. A missing field, a non-String
     * value or any access error gives null.
     */
    private static String readFieldString(Object target, String fieldName) {
        try {
            Field field = target.getClass().getField(fieldName);
            Object value = field.get(target);
            if (!(value instanceof String)) {
                return null;
            }
            return (String) value;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * If getItem fails or returns null, both later calls throw inside their own try blocks and
     * return null, so a null item needs no separate check.
     */
    private static String readItemId(Object blockType) {
        Object item = invokeObjectMethod(blockType, "getItem");
        String itemId = invokeStringMethod(item, "getId");
        if (itemId != null && !itemId.isBlank()) {
            return itemId;
        }
        return invokeStringMethod(item, "getItemKey");
    }

    /**
     * Only public no-argument methods are found. A null target, a missing method, a thrown
     * exception or a non-String result all give null.
     */
    private static String invokeStringMethod(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            if (!(value instanceof String)) {
                return null;
            }
            return (String) value;
        }
        catch (Exception e) {
            return null;
        }
    }

    private static Object invokeObjectMethod(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        }
        catch (Exception e) {
            return null;
        }
    }

    // Reads the value of an "id=" entry from a toString() dump, ending at ',' or '}'.
    private static String extractBlockTypeId(String raw) {
        if (raw == null) {
            return null;
        }
        int idIndex = raw.indexOf("id=");
        if (idIndex < 0) {
            return null;
        }
        int start = idIndex + 3;
        int end = raw.indexOf(',', start);
        if (end < 0) {
            end = raw.indexOf('}', start);
        }
        if (end < 0) {
            end = raw.length();
        }
        // "{id=}" gives start == end and returns null. A whitespace-only value is trimmed to empty
        // and also returns null.
        if (start >= end) {
            return null;
        }
        String id = raw.substring(start, end).trim();
        return id.isEmpty() ? null : id;
    }

    /**
     * Returns null when the value is missing, blank or "unknown", both before and after stripping.
     * Example: "hytale:Rock_Stone_State_Definitions" becomes "Rock_Stone", with the original case
     * kept.
     */
    private static String normalizeBaseType(String rawType) {
        if (rawType == null) {
            return null;
        }
        String trimmed = rawType.trim();
        if (trimmed.isEmpty() || trimmed.equalsIgnoreCase("unknown")) {
            return null;
        }
        String stripped = stripStateDefinitions(trimmed);
        if (stripped == null) {
            return null;
        }
        String normalized = stripped.trim();
        if (normalized.isEmpty() || normalized.equalsIgnoreCase("unknown")) {
            return null;
        }
        return normalized;
    }

    /**
     * Uses the same "index > 0" rule as the cutting code, so a string that starts with the marker
     * does not count.
     */
    private static boolean containsStateDefinitions(String rawType) {
        if (rawType == null) {
            return false;
        }
        String lower = rawType.toLowerCase(Locale.ROOT);
        return indexOfStateDefinitions(lower) > 0;
    }

    /**
     * Skips leading characters that are not ASCII letters, digits or underscore. A string made
     * only of symbols becomes empty.
     */
    private static String stripLeadingSymbols(String value) {
        int index = 0;
        while (index < value.length()) {
            char c = value.charAt(index);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_';
            if (ok) {
                break;
            }
            index++;
        }
        return index == 0 ? value : value.substring(index);
    }

    // Index where a "state_definition(s)" suffix begins, including a preceding underscore; -1 if none.
    private static int indexOfStateDefinitions(String value) {
        String needle = "state_definitions";
        int idx = value.indexOf(needle);
        if (idx < 0) {
            // The singular form is searched only when the plural form is absent.
            idx = value.indexOf("state_definition");
        }
        // A match at position 0 counts as no match, so a name that is only the suffix is never cut
        // away.
        if (idx <= 0) {
            return -1;
        }
        if (idx > 0 && value.charAt(idx - 1) == '_') {
            return idx - 1;
        }
        return idx;
    }

    /**
     * The suffix position is found on a lowercase copy, but the cut is made on the original, so
     * case is kept.
     */
    private static String stripStateDefinitions(String rawType) {
        if (rawType == null) {
            return null;
        }
        String trimmed = rawType.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        String normalized = stripLeadingSymbols(trimmed);
        int colon = normalized.indexOf(':');
        if (colon >= 0 && colon < normalized.length() - 1) {
            normalized = normalized.substring(colon + 1);
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        int stateIndex = indexOfStateDefinitions(lower);
        if (stateIndex > 0) {
            normalized = normalized.substring(0, stateIndex);
        }
        normalized = trimTrailingUnderscores(normalized);
        // If stripping leaves nothing, the trimmed input is returned instead of an empty string.
        return normalized.isEmpty() ? trimmed : normalized;
    }

    /**
     * The match is case-sensitive. toDisplayName lowercases its input before calling this.
     */
    private static String stripPrefix(String value, String prefix) {
        if (value.startsWith(prefix)) {
            return value.substring(prefix.length());
        }
        return value;
    }

    /**
     * "a__" becomes "a" and "___" becomes "". The same instance is returned when there is nothing
     * to trim.
     */
    private static String trimTrailingUnderscores(String value) {
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == '_') {
            end--;
        }
        return end == value.length() ? value : value.substring(0, end);
    }

    // Cuts door variants down to "<material>_door" or plain "door".
    private static String simplifyDoorName(String value) {
        int index = value.indexOf("_door_");
        if (index >= 0) {
            return value.substring(0, index + 5);
        }
        if (value.startsWith("door_")) {
            return "door";
        }
        return value;
    }
}
