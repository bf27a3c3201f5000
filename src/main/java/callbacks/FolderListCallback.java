/*
 * Turns each file from a folder listing into a DriveFolder child of parent, carrying the file's id
 * and name. The same node object goes into foldersByName and into matches. foldersByName is keyed
 * by name, so a second folder with the same name replaces the first there, while matches keeps
 * both.
 */
package callbacks;

import app.drive.DriveFolder;
import app.drive.FileCallback;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;

/**
 * Kind 11: records each listed subfolder in the parent's foldersByName and collects those named
 * folderName (all when it is null or empty).
 */
public final class FolderListCallback implements FileCallback {
    public final DriveFolder parent;
    public final String folderName;
    public final ArrayList matches;
    public final int kind;

    public FolderListCallback(DriveFolder parent, String folderName, ArrayList matches, int kind) {
        this.parent = parent;
        this.folderName = folderName;
        this.matches = matches;
        this.kind = kind;
    }

    @Override
    public final void onFile(File file) {
        DriveFolder folder = new DriveFolder(parent.service2, file.getId(), parent, file.getName());
        parent.foldersByName.put(file.getName(), folder);
        if (folderName == null || folderName.isEmpty() || folderName.equals(file.getName())) {
            matches.add(folder);
        }
    }
}
