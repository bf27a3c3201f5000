// Stand-in for Play Asset Delivery (asset-delivery, not served by a public registry): an installed
// pack's location (callers only test it against null).
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
    AssetPackLocation() {}
}
