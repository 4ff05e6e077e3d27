/*
 * Stand-in for the Hytale server API (not the real server): a fluid type. Index 0 is no fluid;
 * water and lava each have a source type ("<name>_Source") and a flowing type.
 */
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.server.core.asset.AssetMap;

public final class Fluid {
    private static final AssetMap<Fluid> ASSETS = new AssetMap<>();

    static {
        for (String id : new String[] {"Empty", "Water", "Water_Source", "Lava", "Lava_Source"}) {
            ASSETS.register(id, new Fluid(id));
        }
    }

    private final String id;

    private Fluid(String id) {
        this.id = id;
    }

    public static AssetMap<Fluid> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public boolean isUnknown() {
        return ASSETS.getIndex(id) <= 0;
    }

    /** Levels run from 1 up to this; a source holds the maximum and each step of flow loses one. */
    public int getMaxFluidLevel() {
        return 4;
    }
}
