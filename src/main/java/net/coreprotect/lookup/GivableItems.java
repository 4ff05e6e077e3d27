/*
 * Keeps a bounded, insertion-ordered registry of items under increasing numeric ids, so an item
 * can be stored once and looked up later from a "#<digits>" argument. register checks and stores
 * an entry, evicting the oldest once the cap is passed. get and clear work on the same map under
 * the class lock. parseId only parses text and never touches the map.
 */
package net.coreprotect.lookup;

import java.util.LinkedHashMap;
import java.util.List;

import net.coreprotect.hytale.container.HytaleItemData;

public final class GivableItems {
    private static final int MAX_ITEMS = 10_000;
    private static final LinkedHashMap<Long, Item> ITEMS = new LinkedHashMap<>();
    private static long nextId;

    private GivableItems() {
    }

    public record Item(String type, String data, int amount) {
    }

    public enum Result {
        GIVEN,
        INVENTORY_FULL,
        INVALID_ITEM,
        NO_PERMISSION,
        UNAVAILABLE
    }

    public static synchronized Long register(String type, String data, int amount) {
        // Checking nextId against Long.MAX_VALUE keeps ++nextId from wrapping to a negative id.
        // clear never resets nextId, so ids are never reused.
        if (type == null || type.isBlank() || amount <= 0 || nextId == Long.MAX_VALUE) {
            return null;
        }
        try {
            // Data the check rejects with IllegalArgumentException yields null instead of
            // propagating.
            HytaleItemData.validate(data);
        } catch (IllegalArgumentException exception) {
            return null;
        }
        long id = ++nextId;
        ITEMS.put(id, new Item(type, data, amount));
        // The map keeps insertion order, so the first key is the oldest id; the 10,001st
        // registration evicts the first one and the size stays at 10,000.
        if (ITEMS.size() > MAX_ITEMS) {
            ITEMS.remove(ITEMS.keySet().iterator().next());
        }
        return id;
    }

    public static synchronized Item get(long id) {
        return ITEMS.get(id);
    }

    public static synchronized void clear() {
        ITEMS.clear();
    }

    public static Long parseId(List<String> args) {
        if (args == null || args.size() != 1) {
            return null;
        }
        String value = args.get(0);
        // Only ASCII digits may follow '#', so "#+5" and "#-1" are refused before Long.parseLong,
        // which would accept a sign.
        if (value == null || value.length() < 2 || value.charAt(0) != '#') {
            return null;
        }
        for (int index = 1; index < value.length(); index++) {
            if (value.charAt(index) < '0' || value.charAt(index) > '9') {
                return null;
            }
        }
        try {
            // Too many digits, as in "#99999999999999999999", pass the digit loop but overflow
            // here and return null.
            long id = Long.parseLong(value.substring(1));
            // "#42" gives 42, "#007" gives 7, and "#0" gives null.
            return id > 0 ? id : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

}
