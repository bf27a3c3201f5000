/*
 * localDir is built from remotePath, not localPath. For example, baseDir /files with remotePath
 * saves gives /files/saves.
 */
package com.belrebex.framework;

import app.drive.DriveNode;

import java.io.File;

/**
 * One sync source: localPath is its key in FeralCloudDrive.sources, localDir the folder under the
 * external files directory, folder the Drive folder once resolved (null before).
 */
public final class CloudDriveFileInfo {
    public final String remotePath, localPath;
    public final File localDir;
    public final boolean recursive;
    /**
     * Left mutable so the folder lookup can fill it in after construction.
     */
    public DriveNode folder;

    public CloudDriveFileInfo(String remotePath, String localPath, File baseDir, boolean recursive) {
        this.remotePath = remotePath;
        this.localPath = localPath;
        this.localDir = new File(baseDir, remotePath);
        this.recursive = recursive;
    }
}
