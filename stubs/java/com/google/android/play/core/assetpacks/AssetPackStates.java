// Stand-in for Play Asset Delivery (asset-delivery, not served by a public registry): the answer to
// a fetch.
package com.google.android.play.core.assetpacks;

public final class AssetPackStates {
    private final long totalBytes;

    AssetPackStates(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long totalBytes() {
        return totalBytes;
    }
}
