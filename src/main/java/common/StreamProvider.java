/*
 * One class serves several small roles, picked by kind. The two-value kinds use only first and
 * second. Kind 7 uses owner as the FeralCloudDrive, arg as the CloudDriveTask and append as the
 * open mode, and its openOutputStream gives the stream a download writes to.
 */
package common;

import com.belrebex.framework.CloudDriveTask;
import com.belrebex.framework.FeralCloudDrive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Kinds 17 and 18 are billing's two-value builders (first, second; no behaviour). Kind 7 opens the
 * "<path>.tmp" file a Drive download of a CloudDriveTask is written to.
 */
public final class StreamProvider {
    public Object first, second;
    public final int kind;
    public final Object owner, arg;
    public final boolean append;

    /**
     * Used by the two-value kinds; owner and arg stay null, so openOutputStream must not be called
     * on such an instance.
     */
    public StreamProvider(int kind) {
        this(null, kind, null, false);
    }

    public StreamProvider(Object owner, int kind, Object arg, boolean append) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
        this.append = append;
    }

    public OutputStream openOutputStream() throws IOException {
        FeralCloudDrive drive = (FeralCloudDrive) this.owner;
        // The path is the external files dir plus the task's remote path plus .tmp; e.g. remote
        // path saves/slot1 becomes saves/slot1.tmp under that directory.
        File file = new File(drive.activity.getExternalFilesDir(null), drive.getRemotePath((CloudDriveTask) this.arg) + ".tmp");
        File parent = file.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked; if the folders still do not exist, opening the
            // stream throws an IOException to the caller.
            parent.mkdirs();
        }
        // With append false, any earlier temp file is truncated, so a repeated download starts
        // from zero bytes.
        return new FileOutputStream(file, this.append);
    }
}
