package com.google.android.play.core.assetpacks;

/**
 * Part of the Play Asset Delivery replacement (see AssetPackManager): told of each state change.
 */
public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
