package com.belrebex.framework;

public final class AssetPackFetchRunnable implements Runnable {

    public final FeralAssetPacksHandler handler;
    public final String assetPackName;
    public final boolean waitForCompletion;
    public final String sessionId;
    public final String folderName;
    public final long startBytes;
    public final long totalBytes;
    public final long timeoutMillis;
    public final long retryDelayMillis;

    public AssetPackFetchRunnable(FeralAssetPacksHandler handler, String assetPackName, boolean waitForCompletion, String sessionId, String folderName, long startBytes, long totalBytes, long timeoutMillis, long retryDelayMillis) {
        this.handler = handler;
        this.assetPackName = assetPackName;
        this.waitForCompletion = waitForCompletion;
        this.sessionId = sessionId;
        this.folderName = folderName;
        this.startBytes = startBytes;
        this.totalBytes = totalBytes;
        this.timeoutMillis = timeoutMillis;
        this.retryDelayMillis = retryDelayMillis;
    }

    @Override
    public final void run() {
        long startBytes = this.startBytes;
        long totalBytes = this.totalBytes;
        FeralAssetPacksHandler.loadAssetPackData(handler, assetPackName, waitForCompletion, sessionId, folderName, startBytes, totalBytes, timeoutMillis, retryDelayMillis);
    }
}
