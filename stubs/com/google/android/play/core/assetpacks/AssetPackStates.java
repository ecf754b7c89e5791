package com.google.android.play.core.assetpacks;

import java.util.Map;

/**
 * Part of the Play Asset Delivery replacement (see AssetPackManager): the states of packs by name.
 */
public final class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = packStates;
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
