/*
 * Stand-in for the Hytale server API (not the real server): the registered assets of one kind, by
 * key and by numeric index.
 */
package com.hypixel.hytale.server.core.asset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AssetMap<T> {
    private final List<T> byIndex = new ArrayList<>();
    private final Map<String, Integer> indexByKey = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public synchronized int register(String key, T asset) {
        byIndex.add(asset);
        indexByKey.put(key, byIndex.size() - 1);
        return byIndex.size() - 1;
    }

    public synchronized T getAsset(int index) {
        return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }

    public synchronized T getAsset(String key) {
        Integer index = key == null ? null : indexByKey.get(key);
        return index == null ? null : byIndex.get(index);
    }

    /** The index of a key, or -1 when no asset has it. */
    public synchronized int getIndex(String key) {
        Integer index = key == null ? null : indexByKey.get(key);
        return index == null ? -1 : index;
    }

    public synchronized List<T> values() {
        return List.copyOf(byIndex);
    }
}
