/*
 * Holds the arguments for one asset pack load so it can run later; run passes every field
 * unchanged to the static FeralAssetPacksHandler.loadAssetPackData.
 */
package com.belrebex.framework;

public final class AssetPackFetchRunnable implements Runnable {

    public final FeralAssetPacksHandler handler;
    public final String assetPackName;
    public final boolean isDlc;
    public final String signaturePath;
    public final String packPath;
    public final long signatureOffset;
    public final long packOffset;
    public final long signatureLength;
    public final long packLength;

    /**
     * The argument order groups both offsets before both lengths: signature offset, pack offset,
     * signature length, pack length. Callers must follow that order, not the field order.
     */
    public AssetPackFetchRunnable(FeralAssetPacksHandler handler, String assetPackName, boolean isDlc, String signaturePath, String packPath, long signatureOffset, long packOffset, long signatureLength, long packLength) {
        this.handler = handler;
        this.assetPackName = assetPackName;
        this.isDlc = isDlc;
        this.signaturePath = signaturePath;
        this.packPath = packPath;
        this.signatureOffset = signatureOffset;
        this.packOffset = packOffset;
        this.signatureLength = signatureLength;
        this.packLength = packLength;
    }

    @Override
    public final void run() {
        FeralAssetPacksHandler.loadAssetPackData(handler, assetPackName, isDlc, signaturePath, packPath, signatureOffset, packOffset, signatureLength, packLength);
    }
}
