package com.google.android.play.core.assetpacks;

import android.content.Context;

/**
 * Part of the Play Asset Delivery replacement (see AssetPackManager).
 */
public final class AssetPackManagerFactory {
    private AssetPackManagerFactory() {}

    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context);
    }
}
