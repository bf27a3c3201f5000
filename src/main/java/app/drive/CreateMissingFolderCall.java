/*
 * Creates one Drive folder for a DriveFolder node and writes the new Drive id back onto the node,
 * so the node can then be a parent for later creations and queries. The node's shared status holds
 * Success or the classified error of this attempt, for callers to read after the task ends. The
 * parent's fileId is read only when call runs, so the parent's own creation must have finished by
 * then.
 */
package app.drive;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class CreateMissingFolderCall implements Callable
{
    /**
     * The node being created; call writes both its status and its fileId.
     */
    public final DriveFolder folder;
    
    public CreateMissingFolderCall(DriveFolder folder)
    {
        this.folder = folder;
    }
    
    @Override
    public final Object call() throws IOException
    {
        final DriveFolder folder = this.folder;
        AtomicReference<ResultCode> status = folder.status;
        DriveSession service = folder.service2;
        // Status is reset before the request, so an earlier failure on this node does not linger;
        // only the catch below changes it.
        status.set(ResultCode.Success);

        final File file = new File();
        file.setName(folder.name);
        // This MIME type makes Drive create a folder rather than an empty file.
        file.setMimeType("application/vnd.google-apps.folder");

        // With no parent, no parents list is sent. Otherwise the parent must be a DriveFolder.
        if (folder.parent != null)
        {
            ArrayList<String> parents = new ArrayList<>();
            // A ClassCastException from a non-DriveFolder parent is thrown before the try, so it
            // leaves status at Success.
            parents.add(((DriveFolder) folder.parent).fileId);
            file.setParents(parents);
        }

        try
        {
            file.toPrettyString();
            // execute sends the request synchronously on the calling thread and throws an
            // IOException on an HTTP error, which the catch below classifies.
            File newFolder = service.drive.files().create(file).execute();
            if (newFolder == null)
            {
                // This throw is inside the try, so the catch records its classification in status
                // as well.
                throw new IOException("Folder creation returned null");
            }
            else
            {
                // Later queries and child creation use this ID as their parent.
                folder.fileId = newFolder.getId();
            }
            return null;
        }
        catch (IOException e)
        {
            // Status records the reason before the exception is rethrown, so the task still fails.
            ResultCode result = DriveSession.classifyError(e);
            status.set(result);
            throw e;
        }
    }
}
