/*
 * Deletes the Drive file whose id the node holds, with a blocking request on the calling thread.
 * Afterwards the node's shared status holds Success or the classified reason for the failure. A
 * null return means the delete went through.
 */
package app.drive;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class DeleteFolderCall implements Callable
{
    /**
     * Supplies both the Drive id to delete and the status to set.
     */
    public final DriveFolder folder;
    
    public DeleteFolderCall(DriveFolder folder)
    {
        this.folder = folder;
    }
    
    @Override
    public final Object call() throws IOException
    {
        final DriveFolder folder = this.folder;
        AtomicReference status = folder.status;
        DriveSession service = folder.service2;
        // Reset first; only an IOException below changes the status.
        status.set(ResultCode.Success);

        try
        {
            service.drive.files().delete(folder.fileId).execute();
            return null;
        }
        catch (IOException e)
        {
            // Classify, then rethrow, so the task fails while status holds the reason.
            ResultCode result = DriveSession.classifyError(e);
            status.set(result);
            throw e;
        }
    }
}
