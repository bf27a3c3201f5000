/*
 * Mirrors folders under the app's external files directory with folders on a cloud drive and
 * reports progress and the outcome to the native engine through native callbacks. startSync admits
 * one run at a time through syncRunning and hands off to the drive executor. startSyncInternal
 * then resets the queues, resolves the root and source folders (returning through listeners that
 * re-enter it via syncFiles or checkSourcesReady), and lists every source. processListing sorts
 * each remote file into the download, upload or missing-local queue. processDownloads moves
 * finished downloads into place and starts the uploads, and finishSync ends the run. The lock
 * methods block their caller on a monitor for at most LOCK_WAIT_MS.
 */
package com.belrebex.framework;

import app.drive.DownloadFileCall;
import app.drive.DriveSession;
import app.drive.SyncFile;
import app.drive.DriveFolder;
import app.drive.DriveNode;
import app.drive.ResultCode;
import app.drive.UpdateFileCall;
import tasks.FileLookupContinuation;

import androidx.annotation.Keep;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

public class FeralCloudDrive {

    /**
     * True from the moment startSyncInternal rebuilds sources (parking the registered map in
     * sourcesBackup) until processDownloads swaps the maps back. While it is true, a re-entered
     * startSyncInternal reuses the expanded map instead of expanding it again.
     */
    public boolean mapsPendingSwap = false;

    /**
     * Continues a run after the root folder lookup. A null rootFolder means the lookup failed, so
     * the run ends as failed and syncRunning is released so that startSync can admit a new run.
     */
    public static void syncFiles(FeralCloudDrive drive, boolean uploadLocal) {
        if (drive.rootFolder == null) {
            // We are not able to access the folder
            drive.syncRunning.set(false);
            drive.nativeSyncCompleteCallback(false);
            return;
        }

        drive.startSyncInternal(uploadLocal);
    }

    /**
     * Continues a run after the source folders were resolved. If even one source still has no
     * folder, the run ends as failed instead of re-entering startSyncInternal, which would only
     * try to resolve that folder again.
     */
    public static void checkSourcesReady(FeralCloudDrive drive, final boolean uploadLocal) {
        boolean allReady = true;
        for (CloudDriveFileInfo info : drive.sources.values()) {
            if (info.folder == null) {
                allReady = false;
                break;
            }
        }

        if (allReady) {
            drive.startSyncInternal(uploadLocal);
        } else {
            drive.syncRunning.set(false);
            drive.nativeSyncCompleteCallback(false);
        }
    }

    /**
     * syncRunning is cleared before the engine is told the result. timestampSync is turned off
     * only after a success, so processListing keeps using its equal-timestamp rule until one whole
     * run succeeds.
     */
    public static void finishSync(FeralCloudDrive drive) {
        drive.syncRunning.set(false);
        AtomicBoolean syncFailed = drive.syncFailed;
        drive.nativeSyncCompleteCallback(!syncFailed.get());
        if (!syncFailed.get()) {
            drive.timestampSync = false;
        }
    }

    /**
     * Works through each queued download, whose transfer left a ".tmp" file beside the target.
     * That temp file is unpacked or moved into place, and any missing temp file or failed step
     * sets syncFailed. Only when nothing failed, here or earlier in the run, are the queued
     * uploads started and the source maps restored.
     */
    public static void processDownloads(FeralCloudDrive drive) {
        // Move the downloaded temp files into place.
        for(int i=0; i < drive.downloadQueue.size(); i++) {
            // Null entries in the queue are skipped rather than treated as failures.
            if(drive.downloadQueue.get(i) == null) {
                continue;
            }
            CloudDriveTask downloadTask = drive.downloadQueue.get(i);
            // Both paths come from getRemotePath, so the temp file sits next to its target. For
            // example, "Documents/saves/slot1" gets the temp file "Documents/saves/slot1.tmp"
            // under the external files directory.
            File curFile = new File(drive.activity.getExternalFilesDir(null), drive.getRemotePath(downloadTask));
            File tempFile = new File(drive.activity.getExternalFilesDir(null), drive.getRemotePath(downloadTask) + ".tmp");

            if (tempFile.exists()) {
                File destDir = curFile.getParentFile();
                if (destDir == null || (!destDir.exists() && !destDir.mkdirs())) {
                    drive.syncFailed.set(true);
                } else {
                    // The old target is removed before the move or unzip, so the new content
                    // replaces it and is not blocked by it.
                    curFile.delete();
                    // A download starting with a zip signature is an archive to unpack
                    boolean zip = false;
                    if (tempFile.exists() && !tempFile.isDirectory() && tempFile.canRead()) {
                        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "r")) {
                            // readInt reads four bytes in big-endian order. A temp file shorter
                            // than four bytes throws an IOException here, leaves zip false and is
                            // handled as a plain move.
                            int sig = raf.readInt();
                            if (sig == 0x504B0304 || sig == 0x504B0506 || sig == 0x504B0708) {
                                zip = true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    boolean rename = false;
                    if (zip) {
                        if (destDir.exists() || destDir.mkdirs()) {
                            try {
                                FileInputStream stream = new FileInputStream(tempFile);
                                // An archive is extracted into the parent directory of curFile, so
                                // the names of its entries, not curFile, decide which files
                                // appear.
                                rename = Utilities.Files.unzip(stream, destDir);
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        rename = Utilities.Files.moveFile(tempFile, curFile);
                    }

                    if (rename) {
                        // The file's modification time is set to the remote lastSync value, so the
                        // next listing sees lm equal to slt and does not download it again. If
                        // lastSync is null or "0", the current time is used instead.
                        long dt = 0, lastSync = 0;
                        // Mark downloaded file as not modified so we don't re-sync it:
                        String ds = downloadTask.handle.lastSync;
                        if (ds != null) {
                            lastSync = Long.parseLong(ds);
                        }
                        if (lastSync != 0) {
                            dt = lastSync;
                        } else {
                            dt = System.currentTimeMillis();
                        }
                        curFile.setLastModified(dt);

                    } else {
                        drive.syncFailed.set(true);
                    }
                }
                // The temp file is deleted whenever it existed, whether the move or unzip
                // succeeded or not.
                tempFile.delete();
            } else {
                drive.syncFailed.set(true);
            }
        }
        if(drive.syncFailed.get()) {
            drive.syncRunning.set(false);
            drive.nativeSyncCompleteCallback(false);
        }
        else {
            List uploadTasks = new ArrayList<>();
            List tasklist = new ArrayList<>();
            // uploadQueue is a synchronized list, and iterating one requires holding its monitor
            // by hand. Each entry is removed whether or not prepareUpload produced a task. A null
            // task marks the run as failed, but the other uploads still go ahead.
            synchronized (drive.uploadQueue) {
                ListIterator<CloudDriveTask> iter = drive.uploadQueue.listIterator();
                while (iter.hasNext()) {
                    CloudDriveTask t = iter.next();
                    Task task = drive.prepareUpload(t);
                    if (task != null)
                        uploadTasks.add(task);
                    else
                        drive.syncFailed.set(true);

                    iter.remove();
                }
            }

            // tasklist is handed over empty. The run continues in ActionDispatcher once every
            // upload task has completed.
            drive.cloudClient.collectAll(uploadTasks)
                .continueWith(new ActionDispatcher(6, drive, tasklist));

            // The maps are swapped back so that sources holds the registered, unexpanded map
            // again, and the expanded map is cleared for reuse. On the failure branch above, this
            // swap is skipped and mapsPendingSwap stays true.
            if (drive.mapsPendingSwap) {
                // Swap the source maps back and clear the backup.
                HashMap<String, CloudDriveFileInfo> stalePointerOfOldStuff = drive.sourcesBackup;
                drive.sourcesBackup = drive.sources;
                drive.sources = stalePointerOfOldStuff;
                drive.sourcesBackup.clear();
                drive.mapsPendingSwap = false;
            }
        }
    }

    /**
     * Handles the listing of one source as soon as it completes. A listing is used only when both
     * the task and the folder's status report success; otherwise the run is marked failed.
     */
    public static void processListing(FeralCloudDrive drive, CloudDriveFileInfo curSrc, HashSet<String> ambiguousNamesSet, boolean uploadLocal, Task<ArrayList<SyncFile>> task) {
        final ResultCode resultCode = curSrc.folder.status.get();
        if(resultCode != ResultCode.Success || !task.isSuccessful()) {
            drive.syncFailed.set(true);
            if (resultCode == ResultCode.Missing) {
                // Remote folder no longer exists, reset cache:
                DriveFolder folder = (DriveFolder) curSrc.folder;
                folder.childrenByName.clear();
                folder.foldersByName.clear();
            }
        }

        final ArrayList<SyncFile> result = task.getResult();
        if (task.isSuccessful() && result != null && resultCode == ResultCode.Success) {
            ArrayList<String> remoteNames = new ArrayList<>();
            final int nf = result.size();
            if (nf != 0) {
                // The count includes lock files and entries that are skipped later. An empty
                // listing is not reported.
                drive.nativeSetCloudFileCount(nf);
            }

            for (final SyncFile handle : result) {
                if (handle.name.equals("feral.lock")) { // ignore lockfiles
                    continue;
                }
                String remoteName = handle.name;
                // Recursive sources identify each file by its path from the listing, and flat
                // sources by its bare name. ambiguousNamesSet is shared by every listing in one
                // startSyncInternal run, so the first listing to report a path claims it and any
                // later duplicates are skipped.
                String localName = curSrc.recursive ? handle.getPath() : remoteName;
                if (curSrc.recursive && ambiguousNamesSet.contains(handle.getPath())) {
                    // If multiple files in a recursive sync use the same file name we cannot sync them
                    continue;
                }

                remoteNames.add(localName);
                ambiguousNamesSet.add(handle.getPath());
                CloudDriveTask newTask = new CloudDriveTask();
                newTask.remoteName = remoteName;
                newTask.source = curSrc;
                // localName is the bare remote name even for recursive sources. getRemotePath uses
                // the handle's path in that case.
                newTask.localName = remoteName;
                newTask.handle = handle;

                final File file = new File(drive.activity.getExternalFilesDir(null), drive.getRemotePath(newTask));
                // Canonical paths are compared, so a name containing ".." that would resolve
                // outside the external files directory is skipped.
                if (!isInsideDir(drive.activity.getExternalFilesDir(null), file)) {
                    continue;
                }

                long lm = file.lastModified();
                long slt = 0;
                String sltStr = handle.lastSync;
                if(sltStr != null) {
                    slt = Long.parseLong(sltStr);
                }

                // In upload mode after the first successful run, a local file newer than lastSync
                // is queued for upload, an absent one is queued as missing locally, and anything
                // else is left alone. Every other case downloads unless the local copy is current.
                // Example: with slt=1000 and timestampSync off, lm=1000 is skipped and lm=900 is
                // downloaded. With timestampSync on, a download is skipped only when slt is
                // nonzero and equals lm exactly.
                if(uploadLocal && !drive.timestampSync) {
                    if (file.exists() && lm > slt) {
                        drive.uploadQueue.add(newTask);
                    } else if (!file.exists()) {
                        drive.missingLocalQueue.add(newTask);
                    }

                }
                else {
                    if (file.exists()) {
                        if (drive.timestampSync) {
                            if (slt != 0 && slt == lm) {
                                continue;
                            }
                        } else {
                            if (slt <= lm) {
                                continue;
                            }
                        }
                    }

                    drive.downloadQueue.add(newTask);
                }
            }
            // Files that exist locally but were not listed remotely are uploaded in upload mode.
            // Otherwise, during timestamp mode, they are deleted so that the local folder matches
            // the remote one. Only the top level of localDir is scanned, and subdirectories are
            // ignored.
            if (drive.timestampSync || uploadLocal) {
                // Handle local files that are not present on the cloud
                if (curSrc.localDir != null && curSrc.localDir.isDirectory()) {
                    File[] localFiles = curSrc.localDir.listFiles();
                    if (localFiles != null) {
                        for (File f : localFiles) {
                            if (f.getName().equals("feral.lock")) { // ignore lockfiles
                                continue;
                            }
                            // For recursive sources the relative path is rebuilt from localPath
                            // (for example "Documents/saves" plus "slot1") and looked up among the
                            // paths claimed by every listing.
                            boolean foundRemote = remoteNames.contains(f.getName());
                            if (curSrc.recursive) {
                                String rpath = f.getName();
                                if (!curSrc.localPath.isEmpty()) {
                                    rpath = curSrc.localPath + "/" + rpath;
                                }
                                foundRemote = ambiguousNamesSet.contains(rpath);
                            }

                            if (f.exists() && !f.isDirectory() && !foundRemote) {
                                //Don't delete temp files.
                                if (f.getName().contains(".tmp")) {
                                    continue;
                                }
                                if (uploadLocal) {
                                    CloudDriveTask newTask = new CloudDriveTask();
                                    newTask.remoteName = f.getName();
                                    newTask.source = curSrc;
                                    newTask.localName = f.getName();
                                    newTask.handle = null;
                                    // A null handle makes uploadArchive look the name up in the
                                    // folder first instead of updating a known remote file.
                                    drive.uploadQueue.add(newTask);
                                } else {
                                    if (!f.delete()) {
                                        f.getName();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * getCanonicalPath resolves ".." and symbolic links. The separator is appended so that
     * "/x/files2" is not treated as inside "/x/files", and the base directory itself does not
     * count as inside. A null base falls back to the current directory, and an IOException counts
     * as outside.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private native void nativeSetCloudFileCount(int count);
    private native void nativeSyncCompleteCallback(boolean noError);

    /**
     * The root source is not registered here; ensureRootSource adds it on the first sync. The
     * upload and missing-local queues are wrapped as synchronized lists, while the download queue
     * is a plain list.
     */
    public FeralCloudDrive(FeralGameActivity activity) {
        this.activity = activity;
        cloudClient = new DriveSession(activity, true);
        packageName = currentPackage = activity.getPackageName();
        syncRunning = new AtomicBoolean(false);
        sources = new HashMap<>(1);
        sourcesBackup = new HashMap<>();
        downloadQueue = new ArrayList<>();
        uploadQueue = Collections.synchronizedList(new ArrayList<>());
        missingLocalQueue = Collections.synchronizedList(new ArrayList<>());
        rootFolderName = "Documents";
        useRootPrefix = true;
    }

    /**
     * Maps each folder key to its source. During a run it holds the expanded map, and between runs
     * it holds the sources registered through addSource.
     */
    public HashMap<String, CloudDriveFileInfo> sources;
    public HashMap<String, CloudDriveFileInfo> sourcesBackup;
    public final ArrayList<CloudDriveTask> downloadQueue;
    public final List<CloudDriveTask> uploadQueue;
    public final List<CloudDriveTask> missingLocalQueue;
    public String rootFolderName, currentPackage;
    /**
     * timestampSync starts true and is cleared by finishSync after the first successful run.
     */
    public boolean useRootPrefix, useAppFolderRoot = false, rootRegistered = false, timestampSync = true;
    public final AtomicBoolean syncFailed = new AtomicBoolean(false);
    public final String packageName;
    public DriveNode rootFolder;
    public final AtomicBoolean syncRunning;
    public final FeralGameActivity activity;
    public final DriveSession cloudClient;

    /**
     * Can be entered several times within one run. Each time it resets the failure flag and all
     * queues, then does the first stage that is still pending: fetching the root, resolving the
     * source folders, or listing the sources.
     */
    public final void startSyncInternal(boolean uploadLocal) {
        syncFailed.set(false);
        uploadQueue.clear();
        downloadQueue.clear();
        missingLocalQueue.clear();

        ensureRootSource();

        if (rootFolder == null) {
            fetchRootSource().addOnCompleteListener(new SyncCompletionListener(this, uploadLocal, 0));
            return;
        }

        // Expands the registered sources once per run. Each recursive source is added together
        // with one source per local subdirectory below it, and every other source is copied as it
        // is.
        if (!mapsPendingSwap) {
            HashMap<String, CloudDriveFileInfo> forReuse = sourcesBackup;
            sourcesBackup = sources;
            sources = forReuse;
            forReuse.clear(); // Wipes old data.

            for (String k : sourcesBackup.keySet()) {
                CloudDriveFileInfo v = sourcesBackup.get(k);
                if (v.recursive) {
                    addSourceRecursive(k, v);
                } else {
                    sources.put(k, v);
                }
            }
            mapsPendingSwap = true;
        }

        // Resolve any unresolved source folders
        List unresolvedTasks = new ArrayList<>();
        for (CloudDriveFileInfo src : sources.values()) {
            if (src.folder == null) {
                // A source with an empty localPath is the root itself and takes rootFolder
                // directly.
                if (!src.localPath.isEmpty()) {
                    Task resolveTask = fetchSource(src.localPath, src.recursive).continueWith(new TaskResultHandler(src, 2));
                    unresolvedTasks.add(resolveTask);
                }
                else {
                    src.folder = rootFolder;
                }
            }
        }

        if (!unresolvedTasks.isEmpty()) {
            cloudClient.collectAll(unresolvedTasks)
                .addOnCompleteListener(new SyncCompletionListener(this, uploadLocal, 1));
            return;
        }

        // All sources are already resolved: list each source
        List listingTasks = new ArrayList<>();
        HashSet<String> ambiguousNames = new HashSet<>();
        for (CloudDriveFileInfo curSrc : sources.values()) {
            if (curSrc.folder == null) {
                continue;
            }

            // Remove junk files left by a prior iteration
            if (curSrc.localDir != null && curSrc.localDir.isDirectory()) {
                File[] tmpFiles = curSrc.localDir.listFiles();
                if (tmpFiles != null) {
                    for (File tmpFile : tmpFiles) {
                        if (tmpFile.exists() && !tmpFile.isDirectory()
                                && (tmpFile.getName().endsWith(".tmp") || tmpFile.getName().endsWith(".etag"))
                                && !tmpFile.delete()) {
                            tmpFile.getName();
                        }
                    }
                }
            }

            // processListing runs for each source as its own listing completes. The
            // CloudDriveContinuation runs only after all of them have completed.
            Task<ArrayList<SyncFile>> task = curSrc.folder.listChildren(curSrc.localPath, null, curSrc.recursive);
            task.addOnCompleteListener(l -> processListing(this, curSrc, ambiguousNames, uploadLocal, l));
            listingTasks.add(task);
        }

        cloudClient.collectAll(listingTasks).continueWith(new CloudDriveContinuation(this, 0));
    }

    /**
     * Walks the local directory tree depth first and adds one source per subdirectory. Example:
     * key "Documents" with a local "saves" folder adds the key "Documents/saves" with the remote
     * path "Documents/saves". An existing key stops the walk at that point, so the same key is
     * never added twice.
     */
    public final void addSourceRecursive(String k, CloudDriveFileInfo v) {
        if (sources.containsKey(k)) {
            return;
        }
        sources.put(k, v);
        if (v.localDir.exists()) {
            for (File subFile : v.localDir.listFiles()) {
                if (subFile.exists() && subFile.isDirectory()) {
                    String subRemote = subFile.getName();
                    if (!v.remotePath.isEmpty()) {
                        subRemote = v.remotePath + "/" + subRemote;
                    }
                    String newK = subFile.getName();
                    if (!k.isEmpty()) {
                        newK = k + "/" + newK;
                    }
                    addSourceRecursive(newK, new CloudDriveFileInfo(subRemote, newK, activity.getExternalFilesDir(null), v.recursive));
                }
            }
        } else {
            Objects.toString(v.localDir);
        }
    }

    /**
     * Registers the root source only once. With useRootPrefix on, its key becomes rootFolderName
     * rather than "".
     */
    public final void ensureRootSource() {
        if (!rootRegistered) {
            currentPackage.equals(packageName);
            addSource("", false);
            rootRegistered = true;
        }
    }

    /**
     * Zips the single local file into the ".tmp" file beside it, keeps the local file's
     * modification time on the archive, and passes it to uploadArchive. If MD5 is unavailable, a
     * GMT timestamp becomes the archive comment and no digest is used. It returns null when the
     * local file is missing, a stale temp file cannot be deleted, or zipping fails.
     */
    public final Task prepareUpload(CloudDriveTask task) {
        final File file = new File(activity.getExternalFilesDir(null), getRemotePath(task));
        if (!file.exists()) {
            return null;
        }

        //Don't make redundant tmp files
        File zipFile = new File(activity.getExternalFilesDir(null), getRemotePath(task) + ".tmp");
        if (zipFile.exists()) {
            if (!zipFile.delete()) {
                return null;
            }
        }

        MessageDigest md5Digest = null;
        String zipComment = null;
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            final DateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
            timeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            zipComment = timeFormatter.format(new Date());
        }

        if (Utilities.Files.zipFiles(zipFile, new String[]{file.getAbsolutePath()}, null, zipComment, md5Digest)) {
            long lastModified = file.lastModified();
            zipFile.setLastModified(lastModified);
            return uploadArchive(task);
        } else {
            return null;
        }
    }

    /**
     * Example with rootFolderName "Documents": when useRootPrefix is on, "saves" becomes the key
     * and remote path "Documents/saves", and "" becomes "Documents". When it is off, "saves" keeps
     * the key "saves" with the remote path "Documents/saves". An existing key is left unchanged.
     * useAppFolderRoot is set only when the key ends up as "".
     */
    @Keep
    public final void addSource(String source, boolean local) {
        String folderName = source;
        if (useRootPrefix) {
            if (!folderName.isEmpty()) {
                folderName = rootFolderName + "/" + folderName;
            }
            else {
                folderName = rootFolderName;
            }
        }

        if (!sources.containsKey(folderName)) {
            String remotePath = folderName;

            if (!useRootPrefix) {
                remotePath = rootFolderName;
                if (!folderName.isEmpty()) {
                    remotePath = remotePath + "/" + folderName;
                }
            }

            if (folderName.isEmpty()) {
                useAppFolderRoot = local;
            }

            CloudDriveFileInfo d = new CloudDriveFileInfo(remotePath, folderName, activity.getExternalFilesDir(null), local);
            sources.put(folderName, d);
        }
    }

    /**
     * Gives the path of a task relative to the external files directory, which mirrors the remote
     * layout. A recursive task with a handle uses the handle's path, adding rootFolderName when
     * useRootPrefix is off. Every other task gives source remotePath + "/" + localName, for
     * example "Documents/saves/slot1".
     */
    public final String getRemotePath(CloudDriveTask task) {
        if (task.source.recursive) {
            if (task.handle != null) {
                String remotePath = task.handle.getPath();
                if (!useRootPrefix) {
                    remotePath = rootFolderName + "/" + remotePath;
                }
                return remotePath;
            }
        }
        return task.source.remotePath + "/" + task.localName;
    }

    /**
     * A missing handle counts as Missing. After a failed transfer its temp file is deleted, so
     * processDownloads also finds nothing to move and marks the failure.
     */
    public final void checkTransferResult(CloudDriveTask task) {
        ResultCode resultCode = task.handle != null ? task.handle.getStatus() : ResultCode.Missing;
        if (resultCode != ResultCode.Success) {
            syncFailed.set(true);
            File tempFile = new File(activity.getExternalFilesDir(null), getRemotePath(task) + ".tmp");
            if (tempFile.exists() && !tempFile.isDirectory()) {
                tempFile.delete();
            }
            if (resultCode == ResultCode.Missing) {
                // Remote folder no longer exists, reset cache:
                DriveNode folder = task.source.folder;
                if (folder != null) {
                    DriveFolder driveFolder = (DriveFolder) folder;
                    driveFolder.childrenByName.clear();
                    driveFolder.foldersByName.clear();
                }
            }
        }
    }

    /**
     * Uploads the ".tmp" archive. If the source still needs resolving, the upload waits on that
     * lookup first. An existing remote file is updated in place, with its etag set to the archive
     * comment and lastSync set to the archive's modification time. A new file is first looked up
     * by name in the source folder. The failed flag is shared by the listeners, and the cleanup
     * listener also receives the archive file.
     */
    public final Task uploadArchive(CloudDriveTask task) {
        final File zipFile = new File(activity.getExternalFilesDir(null), getRemotePath(task) + ".tmp");
        if (zipFile.canRead()) {
            Task sourceTask = resolveSource(task);
            if (sourceTask != null)
                return sourceTask.continueWithTask(new CloudDriveTransferContinuation(this, task, 0));

            final AtomicBoolean failed = new AtomicBoolean(false);
            String comment = "";
            //Get zip comment
            try (ZipFile archive = new ZipFile(zipFile)) {
                comment = archive.getComment();
            } catch (IOException e) {
                e.printStackTrace();
            }

            final String localComment = comment;
            final long lastModified = zipFile.lastModified();

            Task uploadTask;
            if (task.handle != null) {
                task.handle.getPath();
                // Both values are set before toDriveFile so the update carries them.
                task.handle.etag = localComment;
                task.handle.lastSync = Long.toString(lastModified);
                SyncFile handle = task.handle;
                com.google.api.services.drive.model.File metadata = handle.toDriveFile(false);
                final FileContent fileContent = new FileContent(null, zipFile);
                UpdateFileCall updateCall = new UpdateFileCall(handle, metadata, fileContent);
                RunnableTask updateTask = handle.service.submit(updateCall);
                uploadTask = updateTask;
                updateTask.addOnCompleteListener(new CloudDriveUploadListener(this, task, failed, 0));
            } else {
                DriveNode folder = task.source.folder;
                String localPath = task.source.localPath;
                uploadTask = folder.listChildren(localPath, task.remoteName, task.source.recursive)
                    .continueWithTask(new CloudDriveFileUploadContinuation(this, task, localComment, lastModified, zipFile, failed, folder, localPath));
            }

            return uploadTask.addOnCompleteListener(new CloudDriveCleanupListener(this, failed, task, zipFile));
        } else {
            // An unreadable archive fails the run, and the null result reaches processDownloads
            // through prepareUpload.
            syncFailed.set(true);
            return null;
        }
    }

    /**
     * Downloads one file, resolving its source first if needed. A known handle is downloaded
     * directly; without one, the name is looked up in the source folder first. Both paths finish
     * through a CloudDriveUploadListener sharing the same failed flag.
     */
    public final Task syncFile(CloudDriveTask task) {
        final Task sourceListing = resolveSource(task);
        if (sourceListing != null) {
            return sourceListing.continueWithTask(new CloudDriveTransferContinuation(this, task, 1));
        }

        final AtomicBoolean failed = new AtomicBoolean(false);
        Task downloadTask;

        if (task.handle != null) {
            task.handle.getPath();
            SyncFile handle = task.handle;
            DownloadFileCall downloadCall = new DownloadFileCall(handle, new common.StreamProvider(this, 7, task, false));
            RunnableTask fetchTask = handle.service.submit(downloadCall);
            downloadTask = fetchTask;
            fetchTask.addOnCompleteListener(new CloudDriveUploadListener(this, task, failed, 1));
        } else {
            CloudDriveFileInfo source = task.source;
            downloadTask = source.folder.listChildren(source.localPath, task.remoteName, source.recursive)
                .continueWithTask(new FileLookupContinuation(this, 1, task, failed));
        }

        return downloadTask.addOnCompleteListener(new CloudDriveUploadListener(this, failed, task));
    }

    /**
     * Looks up the folder named after currentPackage with no parent. In app-folder mode it
     * resolves the path; otherwise it searches for the folder. The result is handled by the
     * attached continuation.
     */
    public final Task fetchRootSource() {
        DriveNode rootRef = new DriveFolder(cloudClient, null, currentPackage);
        if (useAppFolderRoot) {
            return rootRef.resolvePath().continueWith(new CloudDriveContinuation(this, 1));
        }
        return rootRef.findFolder().continueWith(new ActionDispatcher(4, this, rootRef));
    }

    /**
     * If the root is not known yet, it is fetched first and the lookup is retried through
     * CloudDriveRetryContinuation; otherwise the folder is resolved under the root.
     */
    public final Task fetchSource(String localPath, boolean recursive) {
        DriveNode root = rootFolder;
        if (root == null) {
            return fetchRootSource().continueWithTask(new CloudDriveRetryContinuation(this, localPath, recursive));
        }

        return new DriveFolder(cloudClient, root, localPath).resolvePath();
    }

    /**
     * Returns null when nothing needs to be waited for, and the caller then transfers at once.
     * Otherwise it returns the folder or root lookup that the caller must chain onto.
     */
    public final Task resolveSource(CloudDriveTask task) {
        if (task.source.folder == null) {
            if (task.source.localPath.isEmpty()) {
                task.source.folder = rootFolder;
            } else {
                return fetchSource(task.source.localPath, task.source.recursive).continueWith(new TaskResultHandler(task.source, 2));
            }
        } else {
            if (rootFolder == null) {
                return fetchRootSource();
            }
        }
        return null;
    }

    /**
     * Engine entry: starts a sync on the drive thread unless one is running. Without Drive the
     * engine hears the failure at once.
     */
    @Keep
    public final void startSync(boolean uploadLocal) {
        // Only the caller that flips the flag from false to true goes on; every other call returns
        // while a run is active.
        if (!syncRunning.compareAndSet(false, true)) {
            return;
        }
        if (!isCloudAvailable()) {
            syncRunning.set(false);
            nativeSyncCompleteCallback(false);
            return;
        }
        // The rest of the run starts on the drive session's executor, not on the calling thread.
        new TaskExecutor(cloudClient.executor).execute(new DeferredAction(this, 0, uploadLocal));
    }

    /**
     * Engine entry: creates "feral.lock" holding contents in the package folder unless a lock
     * exists, and waits for it.
     */
    @Keep
    public final void acquireLock(String contents) {
        final Object lockObj = new Object();
        runLockStep(lockObj, t -> rootFolder.listChildren("feral.lock", "feral.lock", false)
                .continueWithTask(new CloudLockContinuation(this, contents, rootFolder, lockObj, 1)));
    }

    /** Engine entry: the first line of the cloud lock, or "" when there is none. */
    @Keep
    public final String readLock() {
        final Object lockObj = new Object();
        final StringBuilder contents = new StringBuilder();
        final CloudDriveTask lockTask = new CloudDriveTask();
        lockTask.source = new CloudDriveFileInfo(rootFolderName, rootFolderName, activity.getExternalFilesDir(null), false);
        lockTask.localName = "feral.lock";
        // The downloaded lock lands in rootFolderName + "/feral.lock.tmp", the temp path that
        // getRemotePath gives this task.
        File lockFile = new File(activity.getExternalFilesDir(null), getRemotePath(lockTask) + ".tmp");
        runLockStep(lockObj, t -> rootFolder.listChildren("feral.lock", "feral.lock", false)
                .continueWithTask(found -> {
                    // Only the first match of the lock lookup is downloaded.
                    SyncFile handle = (SyncFile) ((ArrayList) found.getResult()).get(0);
                    return handle.service.submit(new DownloadFileCall(handle, new common.StreamProvider(this, 7, lockTask, false)));
                })
                .continueWith(new CloudLockContinuation(this, lockFile, contents, lockObj, 0)));
        // contents is filled by the continuation before it notifies. If the wait times out or the
        // drive is unavailable, whatever has been appended so far is returned, possibly "".
        return contents.toString();
    }

    /** Engine entry: deletes the cloud lock and waits for it. */
    @Keep
    public final void releaseLock() {
        Object lockObj = new Object();
        runLockStep(lockObj, new ActionDispatcher(3, this, lockObj));
    }

    /**
     * Runs step on the drive thread once the package folder is known (fetched first when needed)
     * and waits until the step notifies lockObj. A step that fails before notifying ends the wait
     * after LOCK_WAIT_MS.
     */
    private void runLockStep(Object lockObj, Continuation step) {
        // The monitor is taken before the step is scheduled, so the step's notify cannot come
        // before wait begins; wait releases the monitor while it blocks. If the drive is
        // unavailable, nothing is scheduled and the method returns without waiting.
        synchronized (lockObj) {
            if (!isCloudAvailable()) {
                return;
            }
            // When the root is already known, a collection of no tasks is used, so the step is
            // chained without fetching the root again.
            Task root = rootFolder != null ? cloudClient.collectAll(new ArrayList()) : fetchRootSource();
            root.continueWithTask(step);
            try {
                lockObj.wait(LOCK_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static final long LOCK_WAIT_MS = 60000;

    public final boolean isCloudAvailable() {
        if (cloudClient == null) {
            return false;
        }
        if (cloudClient.ensureDrive()) {
            return true;
        } else {
            return false;
        }
    }
}
