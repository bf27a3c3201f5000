/*
 * Continuation that manages a lock file on the cloud drive and signals a waiting thread through
 * the lock object's monitor. The default mode looks at a listing result: only when it is empty
 * does it write the lock contents to a local temporary file and upload it as feral.lock. Otherwise
 * it wakes the waiter at once. Mode 0 reads the first line of a downloaded lock file into a
 * StringBuilder, deletes the local copy and wakes the waiter. onBillingResult reuses the same
 * fields for an acknowledge request.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public final class CloudLockContinuation implements Continuation {
    public final int mode;
    /**
     * The meaning of owner, data, extra and lock depends on the use. In the drive modes they are
     * the drive, a file or lock text, a builder or folder, and the monitor. For acknowledgement
     * they are the request, the SKU, the purchase key and the purchase.
     */
    public final Object owner;
    public final Object data;
    public final Object extra;
    public final Object lock;

    public CloudLockContinuation(Object owner, Object data, Object extra, Object lock, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.data = data;
        this.extra = extra;
        this.lock = lock;
    }

    /**
     * The acknowledge result is handed to the services' task runner as a PurchaseResultTask. The
     * developer payload stored in extra serves as the purchase key there.
     */
    public void onBillingResult(billing.BillingStatus result) {
        AcknowledgePurchaseRequest acknowledgePurchaseRequest = (AcknowledgePurchaseRequest) this.owner;
        TaskExecutor taskExecutor = acknowledgePurchaseRequest.services.mTaskRunner;
        FeralBillingClientAPI$Purchase purchase = (FeralBillingClientAPI$Purchase) this.lock;
        FeralGoogleBillingServices services = acknowledgePurchaseRequest.services;
        String sku = (String) this.data;
        String purchaseKey = (String) this.extra;
        taskExecutor.execute(new PurchaseResultTask(services, result, sku, purchaseKey, purchase));
    }

    @Override
    public Object then(Task task) {
        switch (this.mode) {
            case 0: {
                FeralCloudDrive feralCloudDrive = (FeralCloudDrive) this.owner;
                File lockFile = (File) this.data;
                StringBuilder sb = (StringBuilder) this.extra;
                feralCloudDrive.getClass();
                // When the download failed, nothing is read and the builder is left unchanged; the
                // local file is still deleted and the waiter is still woken.
                if (task.isSuccessful()) {
                    try {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(lockFile));
                        try {
                            String readLine = bufferedReader.readLine();
                            if (readLine != null) {
                                sb.append(readLine);
                            }
                            bufferedReader.close();
                        } catch (Throwable th) {
                            try {
                                bufferedReader.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        feralCloudDrive.activity.finish();
                    }
                }
                lockFile.delete();
                // notify must be called while holding the monitor, and it wakes at most one thread
                // waiting on lock. This runs whether or not the read succeeded.
                synchronized (this.lock) {
                    this.lock.notify();
                }
                return null;
            }
            default: {
                FeralCloudDrive feralCloudDrive = (FeralCloudDrive) this.owner;
                String lockContents = (String) this.data;
                app.drive.DriveNode folderRef = (app.drive.DriveNode) this.extra;
                feralCloudDrive.getClass();
                ArrayList result = (ArrayList) task.getResult();
                boolean successful = task.isSuccessful();
                Task nextTask = null;
                // Only a successful, non-null and empty result leads to creating and uploading the
                // lock file. A failed task, a null list or any entry wakes the waiter immediately
                // and returns null.
                if (successful && result != null && result.isEmpty()) {
                    // The temporary file lives in the app's external files directory, under a name
                    // that joins the root folder name with feral.lock.tmp.
                    File file = new File(feralCloudDrive.activity.getExternalFilesDir(null), strings.PathUtils.concat(new StringBuilder(), feralCloudDrive.rootFolderName, "feral.lock.tmp"));
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        feralCloudDrive.activity.finish();
                    }
                    try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                        bufferedWriter.write(lockContents);
                    } catch (IOException e) {
                        e.printStackTrace();
                        feralCloudDrive.activity.finish();
                    }
                    app.drive.DriveSession driveClient = feralCloudDrive.cloudClient;
                    // The local file's last-modified time, in milliseconds as a decimal string,
                    // becomes the uploaded file's modified time.
                    String modifiedTime = Long.toString(file.lastModified());
                    driveClient.getClass();
                    app.drive.SyncFile lockHandle = new app.drive.SyncFile(driveClient, folderRef, "feral.lock", "feral.lock", "feral.lock", modifiedTime);
                    com.google.api.services.drive.model.File metadata = lockHandle.toDriveFile(true);
                    FileContent content = new FileContent(null, file);
                    app.drive.CreateFileCall uploadCall = new app.drive.CreateFileCall(lockHandle, metadata, content);
                    // The upload continues into an ActionDispatcher in mode 5, which receives the
                    // temporary file and the lock. That chained task is what this continuation
                    // returns.
                    nextTask = lockHandle.service.submit(uploadCall).continueWithTask(new ActionDispatcher(5, file, this.lock));
                } else {
                    synchronized (this.lock) {
                        this.lock.notify();
                    }
                }
                return nextTask;
            }
        }
    }
}
