/*
 * Receives a Drive API File metadata object through onFile.
 */
package app.drive;

import com.google.api.services.drive.model.File;

public interface FileCallback {
    void onFile(File file);
}
