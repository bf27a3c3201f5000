// Stand-in for Play Asset Delivery (asset-delivery, not served by a public registry): hears pack
// state updates on the main thread.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
