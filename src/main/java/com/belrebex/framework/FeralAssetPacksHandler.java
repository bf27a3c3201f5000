/*
 * Runs on-demand asset pack delivery for the game. It tracks requested packs, listens for download
 * state changes, shows progress and error dialogs, and hands installed pack files to native code.
 * loadBundle first tries loadInstalledPack, and it tracks and fetches a pack only when the pack is
 * neither installed nor loaded. On a COMPLETED update, onStateUpdate calls loadInstalledPack
 * again, which queues a load job on dispatcher. loadAssetPackData records a successful native load
 * and calls markAssetCompleted, which drops the pack from pendingAssets and closes the progress
 * dialog once none remain. The shared lists and the dialog reference are guarded by lock.
 */
package com.belrebex.framework;

import android.content.res.Resources;
import android.os.Handler;

import androidx.annotation.Keep;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import tasks.BackgroundPurchaseCheck;

public class FeralAssetPacksHandler implements AssetPackStateUpdateListener {
    public final FeralGameActivity activity;
    /**
     * Pack names passed to native code once, in the constructor, as the set of available assets.
     */
    public final List assetNames;

    // Tracking state - lock protected
    public final Object lock;
    /**
     * Packs requested but not yet finished. trackAsset adds to it and markAssetCompleted removes
     * from it, and an empty list is what lets the progress dialog close.
     */
    public final ArrayList pendingAssets;
    /**
     * Packs whose native load succeeded. loadInstalledPack and loadAssetPackData check it so that
     * a pack is loaded natively at most once.
     */
    public final ArrayList loadedAssets;
    /**
     * Every pack passed to trackAsset, in request order. Its index is the slot used in
     * bytesPerAsset, percentPerAsset and totalBytesPerAsset, and its order sets the order of names
     * in the progress title.
     */
    public final ArrayList requestedAssets;
    /**
     * Parallel to requestedAssets: the latest downloaded bytes per pack, overwritten with that
     * pack's total when it completes.
     */
    public final ArrayList bytesPerAsset;
    /**
     * Parallel to requestedAssets: the latest transfer percentage (0 to 100) per pack, which
     * onStateUpdate averages into progress.
     */
    public final ArrayList percentPerAsset;
    public final ArrayList bytesHistory;
    public final ArrayList statusPerAsset;
    /**
     * Parallel to requestedAssets: the latest total download size per pack, summed only while
     * knownTotalBytes is zero.
     */
    public final ArrayList totalBytesPerAsset;
    /**
     * Runs each AssetPackFetchRunnable queued by loadInstalledPack and cancelLoadBundle.
     */
    public final TaskExecutor dispatcher;
    /**
     * Set once the Wi-Fi confirmation dialog is requested, so repeated WAITING_FOR_WIFI updates
     * ask only once. loadBundle clears it for each new fetch.
     */
    public boolean confirmationShown;
    /**
     * Non-null only while the progress dialog is open. onStateUpdate refreshes it, and
     * stopWaitingForProgress dismisses and clears it.
     */
    public FeralCommonDialog progressDialog;
    /**
     * Set when a missing-core-pack dialog is shown; while it is non-null, showErrorDialog does
     * nothing.
     */
    public FeralCommonDialog errorDialog;
    /**
     * Handler bound to the activity's main looper, used here to run timeoutRunnable later.
     */
    public final Handler mainHandler;
    public final BackgroundPurchaseCheck timeoutRunnable;

    // When non-zero, used as the total instead of summing the per-asset totals.
    public long knownTotalBytes = 0;

    /**
     * Sum of downloaded bytes computed by the last onStateUpdate.
     */
    public long bytesDownloaded = 0;
    public long lastUpdateTime = 0;
    /**
     * Progress from the last onStateUpdate on a 0 to 100 scale. For tracked packs it is the mean
     * of the per-pack percentages; otherwise it is the single pack's percentage.
     */
    public float progress = 0.f;
    public float lastProgress = 0.f;

    private static native void nativeAvailableAssets(String[] assetNames);
    private static native boolean nativeLoadAssetPackData(String name, boolean isDlc, String signaturePath,
                                                  String packPath, long signatureOffset, long packOffset,
                                                  long signatureLength, long packLength);
    private static native void nativeLoadAssetProgress(String name, int androidStatus, long progressBytes, long totalBytes, double p, int errorCode);
    private static native void nativeProgressAssetCompleted(String name);

    /**
     * Only these four names count as core. Core packs cannot be cancelled, remove the cancel
     * button from the progress dialog, and are the only packs that raise the error dialog.
     */
    public static boolean isCorePack(String pack) {
        return pack.equals("data_core") || pack.equals("data_support1") || pack.equals("data_support2") || pack.equals("data_support3");
    }

    /**
     * All lists and the lock are built before registerListener, so a state update that arrives
     * right after registration finds them ready.
     */
    public FeralAssetPacksHandler(FeralGameActivity activity, List assetNames) {
        this.activity = activity;
        this.assetNames = assetNames;
        pendingAssets = new ArrayList<>();
        loadedAssets = new ArrayList<>();
        requestedAssets = new ArrayList<>();
        bytesPerAsset = new ArrayList<>();
        percentPerAsset = new ArrayList<>();
        bytesHistory = new ArrayList<>();
        statusPerAsset = new ArrayList<>();
        totalBytesPerAsset = new ArrayList<>();
        dispatcher = new TaskExecutor(null);
        confirmationShown = false;
        lock = new Object();

        // toArray with a zero-length array allocates a String[] of the right size for the native
        // call.
        nativeAvailableAssets((String[])assetNames.toArray(new String[0]));

        AssetPackManager instance = AssetPackManagerFactory.getInstance(activity);
        instance.registerListener(this);

        mainHandler = new Handler(activity.getMainLooper());

        timeoutRunnable = new BackgroundPurchaseCheck(this, 4);

        // postDelayed takes milliseconds, so timeoutRunnable runs once on the main thread 20
        // seconds after construction.
        mainHandler.postDelayed(timeoutRunnable, 20000);
    }

    /**
     * Removes a finished pack from pendingAssets, sets its byte count to its total so the summed
     * bytes reach the full size, and reports completion to native code. Names that are not pending
     * are ignored. The progress dialog closes only when the last pending pack finishes.
     */
    public final void markAssetCompleted(String name) {
        synchronized (lock) {
            boolean allCompleted = false;

            if (name == null) {
                // A null name only closes the progress dialog.
                allCompleted = true;
            } else if (pendingAssets.contains(name)) {
                pendingAssets.remove(name);
                // Both lookups use requestedAssets.indexOf, which returns the first matching slot.
                // For example, with requested [a, b] and b finishing, totalBytesPerAsset[1] is
                // copied into bytesPerAsset[1].
                bytesPerAsset.set(requestedAssets.indexOf(name), totalBytesPerAsset.get(requestedAssets.indexOf(name)));
                allCompleted = pendingAssets.isEmpty();
                nativeProgressAssetCompleted(name);
            }

            if (allCompleted && progressDialog != null) {
                stopWaitingForProgress();
            }
        }
    }

    /**
     * Appends one slot to every per-pack list so they stay index-aligned with requestedAssets. It
     * does not take lock itself, so callers must hold it, as loadBundle does.
     */
    public final void trackAsset(String assetName) {
        pendingAssets.add(assetName);
        requestedAssets.add(assetName);
        bytesPerAsset.add((long)0);
        percentPerAsset.add(0);
        bytesHistory.add(0L);
        statusPerAsset.add(0);
        totalBytesPerAsset.add(0L);
    }

    /**
     * Shows the exit-or-retry dialog only for a core pack that is still pending, and only when no
     * error dialog exists yet. The pending check is read under lock, but the dialog work runs
     * outside it.
     */
    public final void showErrorDialog(String packName) {
        boolean pending;
        synchronized (lock) {
            pending = pendingAssets.contains(packName);
        }
        if (errorDialog != null || !isCorePack(packName) || !pending) {
            return;
        }

        Resources resources = activity.getResources();

        // The progress dialog is dismissed first, so only the error dialog remains on screen.
        stopWaitingForProgress();

        ActionDispatcher handler = new ActionDispatcher(0, this, packName);

        String title = resources.getString(R.string.asset_pack_missing_title);
        String description = resources.getString(R.string.asset_pack_missing_description);
        String buttonOne = resources.getString(R.string.exit_game);
        String buttonTwo = resources.getString(R.string.retry_button);

        errorDialog = FeralCommonDialog.showChoiceDialog(activity, handler, title, description, buttonOne, buttonTwo);
    }

    /**
     * Called for each pack state change. Under lock it refreshes the tracked pack's slots,
     * recomputes progress and the byte totals, and refreshes any open progress dialog. After
     * releasing the lock it forwards the raw state to native code and acts on the status.
     */
    @Override
    public final void onStateUpdate(AssetPackState assetPackState) {
        synchronized (lock) {
            Resources resources = activity.getResources();

            long currentDownloaded = 0;
            long currentTotal = 0;
            progress = 0.f;

            // Packs not requested through loadBundle are reported on their own values rather than
            // on the aggregate.
            if (requestedAssets.contains(assetPackState.name())) {
                int idx = requestedAssets.indexOf(assetPackState.name());
                bytesPerAsset.set(idx, assetPackState.bytesDownloaded());
                percentPerAsset.set(idx, assetPackState.transferProgressPercentage());
                totalBytesPerAsset.set(idx, assetPackState.totalBytesToDownload());

                for (long bytesItem : (ArrayList<Long>) bytesPerAsset) {
                    currentDownloaded += bytesItem;
                }

                for (int percent : (ArrayList<Integer>) percentPerAsset) {
                    progress += percent;
                }
                // Mean percentage over all requested packs; for example, two packs at 40 and 80
                // percent give a progress of 60.
                progress /= requestedAssets.size();

                // A non-zero knownTotalBytes replaces the sum. For example, per-pack totals of 500
                // and 700 give 1200 only while knownTotalBytes is 0.
                if (knownTotalBytes != 0) {
                    currentTotal = knownTotalBytes;
                } else {
                    for (long packTotal : (ArrayList<Long>) totalBytesPerAsset) {
                        currentTotal += packTotal;
                    }
                }
            } else {
                currentDownloaded = assetPackState.bytesDownloaded();
                currentTotal = assetPackState.totalBytesToDownload();

                progress = assetPackState.transferProgressPercentage();
            }

            bytesDownloaded = currentDownloaded;

            if (progressDialog != null) {
                float progressVal = 0.f;
                String titleString;
                String descString;

                // While packs are pending, the dialog shows the aggregate byte ratio. For example,
                // 300 of 1200 bytes gives a progressVal of 0.25 and a percent text of 25.
                if (!pendingAssets.isEmpty()) {
                    progressVal = (float)currentDownloaded / (float)currentTotal;
                    titleString = resources.getString(R.string.asset_pack_description_downloading);
                    descString = resources.getString(R.string.asset_pack_description_info)
                        .replace("#{percent_complete}", Integer.toString((int)(progressVal * 100.f)))
                        .replace("#{bytes_complete}", Utilities.formatByteSize(activity, currentDownloaded))
                        .replace("#{bytes_total}", Utilities.formatByteSize(activity, currentTotal));
                } else {
                    // With nothing pending, the text follows this update's status. DOWNLOADING
                    // uses the byte ratio, TRANSFERRING and COMPLETED use the percentage scaled to
                    // 0..1, and any other status leaves progressVal at 0.
                    int packStatus = assetPackState.status();

                    switch (packStatus) {
                    case AssetPackStatus.DOWNLOADING: {
                        progressVal = (float)currentDownloaded / (float)currentTotal;
                        titleString = resources.getString(R.string.asset_pack_description_downloading);
                        descString = resources.getString(R.string.asset_pack_description_info)
                            .replace("#{percent_complete}", Integer.toString((int)(progressVal * 100.f)))
                            .replace("#{bytes_complete}", Utilities.formatByteSize(activity, currentDownloaded))
                            .replace("#{bytes_total}", Utilities.formatByteSize(activity, currentTotal));
                        break;
                    }
                    case AssetPackStatus.TRANSFERRING:
                    case AssetPackStatus.COMPLETED: {
                        progressVal = assetPackState.transferProgressPercentage() / 100.f;
                        titleString = resources.getString(R.string.asset_pack_description_transferring);
                        descString = resources.getString(R.string.asset_pack_description_transferring_info);
                        break;
                    }
                    default: {
                        titleString = resources.getString(R.string.asset_pack_description_downloading);
                        descString = resources.getString(R.string.asset_pack_description_downloading_info);
                        break;
                    }
                    }
                }

                // Unless exactly one pack is pending, the title lists every requested pack joined
                // by commas; for example, [a, b, c] gives "a, b, c". With exactly one pending
                // pack, or nothing requested, the title names this update's pack.
                if (!requestedAssets.isEmpty() && pendingAssets.size() != 1) {
                    StringBuilder assetNameBuilder = new StringBuilder();
                    for (int i = 0; i < requestedAssets.size() - 1; i++) {
                        assetNameBuilder.append(requestedAssets.get(i)).append(", ");
                    }
                    assetNameBuilder.append(requestedAssets.get(requestedAssets.size() - 1));
                    String joinedAssetNames = assetNameBuilder.toString();
                    titleString = titleString.replace("#{resource_name}", joinedAssetNames);
                } else {
                    titleString = titleString.replace("#{resource_name}", assetPackState.name());
                }

                progressDialog.updateDialog(titleString, descString, progressVal, 0);
            }
        }

        // Native code receives every update, tracked or not, after the lock is released, with the
        // percentage scaled to 0..1 (45 becomes 0.45).
        nativeLoadAssetProgress(assetPackState.name(), assetPackState.status(), assetPackState.bytesDownloaded(),
            assetPackState.totalBytesToDownload(), assetPackState.transferProgressPercentage() / 100.0, assetPackState.errorCode());

        String packName = assetPackState.name();
        boolean requestLocation = false;

        switch (assetPackState.status()) {
        // Failure statuses go through showErrorDialog, which itself ignores non-core packs and
        // packs that are no longer pending.
        case AssetPackStatus.UNKNOWN:
        case AssetPackStatus.CANCELED:
        case AssetPackStatus.FAILED: {
            showErrorDialog(packName);
            break;
        }
        // Loading is deferred until after the switch; loadInstalledPack queues nothing when the
        // pack is already loaded.
        case AssetPackStatus.COMPLETED: {
            requestLocation = true;
            break;
        }
        case AssetPackStatus.PENDING: {
            break;
        }
        // The confirmation dialog is requested at most once per fetch, because loadBundle resets
        // confirmationShown.
        case AssetPackStatus.WAITING_FOR_WIFI: {
            if (!confirmationShown) {
                AssetPackManager instance = AssetPackManagerFactory.getInstance(activity);
                instance.showConfirmationDialog(activity).addOnSuccessListener(new IntegerSuccessListener());

                confirmationShown = true;
            }
            break;
        }
        default:
            break;
        }

        if (requestLocation) {
            loadInstalledPack(packName);
        }
    }

    public final boolean isLoaded(String packName) {
        synchronized (lock) {
            return loadedAssets.contains(packName);
        }
    }

    /**
     * Returns true when the pack is already loaded or installed, queuing a load job only in the
     * installed case. Returns false when the pack is not installed. Locations are looked up under
     * lock, but the job is queued outside it.
     */
    public final boolean loadInstalledPack(String packName) {
        boolean isInstalled = false;
        boolean alreadyLoaded;
        AssetLocation loc_sig = null;
        AssetLocation loc_pack = null;
        AssetLocation loc_manifest = null;

        synchronized (lock) {
            alreadyLoaded = loadedAssets.contains(packName);
            if (!alreadyLoaded) {
                AssetPackManager instance = AssetPackManagerFactory.getInstance(activity);

                // getPackLocation returns null for a pack that is not installed, and that decides
                // isInstalled.
                if (instance.getPackLocation(packName) != null) {
                    loc_sig = instance.getAssetLocation(packName, packName + ".pack.sig");
                    loc_pack = instance.getAssetLocation(packName, packName + ".pack");
                    loc_manifest = instance.getAssetLocation(packName, packName + ".manifest");
                    isInstalled = true;
                }
            }
        }

        if (isInstalled) {
            // Locations are chosen in order of preference. First come the signature and pack
            // files, with the flag set to true. Next is a manifest on its own, with the flag false
            // and the manifest passed in the pack-path position. Last is a job with no file
            // locations.
            if (loc_sig != null && loc_pack != null) {
                String sigPath = loc_sig.path();
                String packPath = loc_pack.path();
                long sigOffset = loc_sig.offset();
                long packOffset = loc_pack.offset();
                long sigSize = loc_sig.size();
                long packSize = loc_pack.size();

                dispatcher.execute(new AssetPackFetchRunnable(this, packName, true, sigPath, packPath,
                    sigOffset, packOffset, sigSize, packSize));
            } else if (loc_manifest != null) {
                String manifestPath = loc_manifest.path();
                long manifestOffset = loc_manifest.offset();
                long manifestSize = loc_manifest.size();

                dispatcher.execute(new AssetPackFetchRunnable(this, packName, false, null, manifestPath,
                    0, manifestOffset, 0, manifestSize));
            } else {
                dispatcher.execute(new AssetPackFetchRunnable(this, packName, false, null, null,
                    0, 0, 0, 0));
            }
        } else {
            // Reached both when the pack is missing and when it is already loaded. In either case
            // any pending entry is completed, and untracked names are ignored.
            markAssetCompleted(packName);
        }

        return isInstalled || alreadyLoaded;
    }

    /**
     * Loads pack data natively at most once, and a pack joins loadedAssets only if the native call
     * returns true. markAssetCompleted runs even when the native load fails, so a failed pack
     * still leaves pendingAssets and does not keep the progress dialog open.
     */
    public static void loadAssetPackData(FeralAssetPacksHandler handler, String packName, boolean isDlc,
                                  String signaturePath, String packPath, long signatureOffset, long packOffset,
                                  long signatureLength, long packLength) {
        synchronized (handler.lock) {
            if (!handler.loadedAssets.contains(packName)) {
                if (nativeLoadAssetPackData(packName, isDlc, signaturePath, packPath,
                        signatureOffset, packOffset, signatureLength, packLength)) {
                    handler.loadedAssets.add(packName);
                }
            }
            handler.markAssetCompleted(packName);
        }
    }

    /**
     * Leaves core packs and packs that are not pending untouched. Otherwise it cancels the
     * download and queues a job with no file locations for that pack.
     */
    @Keep
    public void cancelLoadBundle(String packName) {
        synchronized (lock) {
            if (packName != null && !packName.isEmpty()) {
                if (!isCorePack(packName)) {
                    if (pendingAssets.contains(packName)) {
                        AssetPackManagerFactory.getInstance(activity).cancel(Collections.singletonList(packName));
                        dispatcher.execute(new AssetPackFetchRunnable(this, packName, false, null, null,
                            0, 0, 0, 0));
                    }
                }
            }
        }
    }

    /**
     * Returns true when the pack is already loaded or installed locally. Otherwise it tracks the
     * pack, starts a fetch whose completion goes to TaskCompleteListener, and returns false. Null,
     * empty or already pending names return false without doing anything.
     */
    @Keep
    public boolean loadBundle(String packName) {
        boolean result = false;

        synchronized (lock) {
            if (packName == null || packName.isEmpty()) return result;
            if (pendingAssets.contains(packName)) return result;

            // loadInstalledPack enters lock again, which Java monitors allow for the thread
            // already holding it.
            result = loadInstalledPack(packName);
            if (!result) {
                // Reset so that a Wi-Fi wait during this fetch can show the confirmation dialog
                // again.
                confirmationShown = false;
                trackAsset(packName);

                AssetPackManager managerInstance = AssetPackManagerFactory.getInstance(activity);
                managerInstance.fetch(Collections.singletonList(packName))
                    .addOnCompleteListener(new TaskCompleteListener(this, packName));
            }
        }

        return result;
    }

    /**
     * Opens the progress dialog when packs are pending and no dialog is open. With nothing
     * pending, it closes any open dialog through markAssetCompleted(null).
     */
    @Keep
    public void waitForProgress() {
        synchronized (lock) {
            if (!pendingAssets.isEmpty()) {
                if (progressDialog == null) {
                    boolean hasCorePack = false;
                    Iterator iterator = pendingAssets.iterator();

                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        String pack = (String)iterator.next();
                        if (isCorePack(pack)) {
                            hasCorePack = true;
                            break;
                        }
                    }
                    Resources resources = activity.getResources();
                    String cancelText = resources.getString(R.string.cancel);

                    // The cancel button text is passed as null whenever any pending pack is a core
                    // pack.
                    progressDialog = FeralCommonDialog.createDialog(0, activity, new TaskResultHandler(this, 0), -1.f, null,
                        resources.getString(R.string.asset_pack_waiting_info), null, hasCorePack ? null : cancelText, 1);
                }
            } else {
                markAssetCompleted(null);
            }
        }
    }

    /**
     * Does nothing when no progress dialog is open; otherwise it dismisses the dialog and clears
     * the field so that waitForProgress can create a new one.
     */
    @Keep
    public void stopWaitingForProgress() {
        synchronized (lock) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
