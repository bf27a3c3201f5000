/*
 * The fields are public and mutable, and each stays null until its step fills it in.
 */
package com.belrebex.framework;

import app.drive.SyncFile;

/**
 * One file transfer of a sync: the remote and local names, the source it belongs to and, once
 * known, the Drive file.
 */
public final class CloudDriveTask {
    public String remoteName, localName;
    public CloudDriveFileInfo source;
    public SyncFile handle;
}
