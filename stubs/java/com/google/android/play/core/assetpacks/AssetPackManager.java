// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery, not served by a public
// registry). Folder-backed: a pack is the folder of that name under the source folder (system
// property feral.assetpacks.src, default <files dir>/assetpacks-src); fetch copies it into
// <files dir>/assetpacks/<pack>/assets on a worker thread and posts each state update to the
// listeners on the main looper. A missing source folder gives FAILED.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AssetPackManager {
    /** AssetPackErrorCode.PACK_UNAVAILABLE and INTERNAL_ERROR. */
    private static final int PACK_UNAVAILABLE = -2;
    private static final int INTERNAL_ERROR = -100;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "asset-pack-transfer");
        thread.setDaemon(true);
        return thread;
    });

    final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> statuses = new HashMap<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    private File sourceFolder(String pack) {
        String source = System.getProperty("feral.assetpacks.src", new File(context.getFilesDir(), "assetpacks-src").getPath());
        return new File(source, pack);
    }

    private File installFolder(String pack) {
        return new File(new File(context.getFilesDir(), "assetpacks"), pack);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static boolean inProgress(Integer status) {
        return status != null && (status == AssetPackStatus.PENDING || status == AssetPackStatus.DOWNLOADING
                || status == AssetPackStatus.TRANSFERRING || status == AssetPackStatus.WAITING_FOR_WIFI);
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Answers at once with the bytes the packs hold in the source folder; the transfer follows. */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        long total = 0;
        for (String pack : packNames) {
            total += sizeOf(sourceFolder(pack));
            synchronized (this) {
                if (inProgress(statuses.get(pack))) {
                    continue;
                }
                statuses.put(pack, AssetPackStatus.PENDING);
            }
            post(pack, AssetPackStatus.PENDING, 0, 0, 0, 0);
            worker.execute(() -> transfer(pack));
        }
        // The states here carry only the byte total. Source folders of packs skipped as already in
        // progress count toward it too, while the real answer also maps each pack to its state.
        return Tasks.forResult(new AssetPackStates(total));
    }

    /** Packs still in progress end as CANCELED; finished ones keep their state. */
    public void cancel(List<String> packNames) {
        for (String pack : packNames) {
            synchronized (this) {
                if (!inProgress(statuses.get(pack))) {
                    continue;
                }
                statuses.put(pack, AssetPackStatus.CANCELED);
            }
            post(pack, AssetPackStatus.CANCELED, 0, 0, 0, 0);
        }
    }

    public AssetPackLocation getPackLocation(String packName) {
        return installFolder(packName).isDirectory() ? new AssetPackLocation() : null;
    }

    public AssetLocation getAssetLocation(String packName, String assetPath) {
        File file = new File(new File(installFolder(packName), "assets"), assetPath);
        // The offset is always 0 here because each asset is a loose file, while the real service
        // can give an offset inside an APK.
        return file.isFile() ? new AssetLocation(file.getAbsolutePath(), 0, file.length()) : null;
    }

    /** No network is metered here, so the user's answer is always OK. */
    public Task<Integer> showConfirmationDialog(Activity activity) {
        return Tasks.forResult(Activity.RESULT_OK);
    }

    /** Moves the pack to status unless it was cancelled, and posts the update. */
    private boolean advance(String pack, int status, int errorCode, long bytes, long total, int percent) {
        synchronized (this) {
            if (statuses.get(pack) == AssetPackStatus.CANCELED) {
                return false;
            }
            statuses.put(pack, status);
        }
        post(pack, status, errorCode, bytes, total, percent);
        return true;
    }

    private void post(String pack, int status, int errorCode, long bytes, long total, int percent) {
        AssetPackState state = new AssetPackState(pack, status, errorCode, bytes, total, percent);
        mainHandler.post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
    }

    private void transfer(String pack) {
        File source = sourceFolder(pack);
        File install = installFolder(pack);
        if (install.isDirectory()) {
            long size = sizeOf(install);
            advance(pack, AssetPackStatus.COMPLETED, 0, size, size, 100);
            return;
        }
        if (!source.isDirectory()) {
            advance(pack, AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, 0, 0);
            return;
        }
        long total = sizeOf(source);
        // Download progress here jumps from no bytes to all bytes, and the percentage stays 0
        // until completion, where the real service reports gradual progress.
        if (!advance(pack, AssetPackStatus.DOWNLOADING, 0, 0, total, 0)
                || !advance(pack, AssetPackStatus.DOWNLOADING, 0, total, total, 0)
                || !advance(pack, AssetPackStatus.TRANSFERRING, 0, total, total, 0)) {
            return;
        }
        File staging = new File(install.getPath() + ".partial");
        deleteTree(staging);
        try {
            copy(source, new File(staging, "assets"));
        } catch (IOException e) {
            deleteTree(staging);
            advance(pack, AssetPackStatus.FAILED, INTERNAL_ERROR, total, total, 0);
            return;
        }
        synchronized (this) {
            if (statuses.get(pack) == AssetPackStatus.CANCELED) {
                deleteTree(staging);
                return;
            }
        }
        if (!staging.renameTo(install)) {
            deleteTree(staging);
            advance(pack, AssetPackStatus.FAILED, INTERNAL_ERROR, total, total, 0);
            return;
        }
        if (!advance(pack, AssetPackStatus.COMPLETED, 0, total, total, 100)) {
            // Cancelled while the files were moved into place: leave nothing installed.
            deleteTree(install);
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot make " + to);
            }
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
