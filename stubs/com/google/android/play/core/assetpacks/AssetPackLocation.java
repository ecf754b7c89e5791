package com.google.android.play.core.assetpacks;

/**
 * Part of the Play Asset Delivery replacement (see AssetPackManager): where an installed pack's
 * files lie.
 */
public final class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
