// Stand-in for Play Asset Delivery (asset-delivery, not served by a public registry): hands out the
// application's one folder-backed manager.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
    private static AssetPackManager instance;

    private AssetPackManagerFactory() {}

    public static synchronized AssetPackManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new AssetPackManager(application);
        }
        return instance;
    }
}
