package app.drive;

import android.util.Pair;

import com.belrebex.framework.CloudDriveRequest;
import com.belrebex.framework.RunnableTask;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import callables.CachedResultCall;
import listing.FileListCall;
import strings.PathUtils;

/**
 * Cloud folder node. fileId is null until the folder is found or created. childrenByName caches
 * files by path and foldersByName caches subfolders by name.
 */
public final class DriveFolder extends DriveNode
{
    public final DriveSession service2;
    public String fileId;
    public final HashMap childrenByName;
    public final HashMap foldersByName;

    public DriveFolder(DriveSession service, DriveNode parent, String name)
    {
        // Construct with no file ID yet.
        super(service, parent, name);
        this.service2 = service;
        
        this.fileId = null;
        this.childrenByName = new HashMap(10);
        this.foldersByName = new HashMap(10);
    }

    public DriveFolder(DriveSession service, String fileId, DriveNode parent, String name)
    {
        super(service, parent, name);
        this.service2 = service;

        this.fileId = fileId;
        this.childrenByName = new HashMap(10);
        this.foldersByName = new HashMap(10);
    }

    @Override
    public final void forgetFile(String folderPath, String fileName)
    {
        // Remove the cached entry for this path.
        String newPath = PathUtils.join(folderPath, fileName);
        // Drops the cached entry so the next lookup of this path queries Drive again.
        this.childrenByName.remove(newPath);
    }

    @Override
    public final void addChild(DriveNode newNode /*DriveFolder*/)
    {
        // Copies the identity of newNode into this node rather than storing a child. newNode must
        // be a DriveFolder.
        this.fileId = ((DriveFolder)newNode).fileId;
        this.name = newNode.name;
        this.parent = newNode.parent;
    }

    @Override
    public final Task listChildren(String parentPath, String name, boolean recurse)
    {
        // Clear old status.
        this.status.set(ResultCode.Success);

        // Without a file ID the folder cannot be queried, so status becomes Missing and a
        // CloudDriveRequest task is returned instead.
        if (this.fileId == null)
        {
            this.status.set(ResultCode.Missing);
            return this.service2.submit(new CloudDriveRequest(3));
        }

        final ChildrenListContinuation pathCont = new ChildrenListContinuation(this, recurse, name, parentPath);
        HashMap cache = this.childrenByName;

        // Check depending on whether we're looking for a file.
        if (name != null && !name.isEmpty())
        {
            // The cache key is parentPath + name with nothing added between them.
            String fullPath = parentPath + name;
            SyncFile cachedEntry = (SyncFile)cache.get(fullPath);

            if (cachedEntry != null)
            {
                // Deliver the cached entry.
                return this.service2.submit(new CachedResultCall(parentPath, name, cachedEntry)).continueWithTask(pathCont);
            }

            // Must list folder before proceeding.
        }
        else if (!cache.isEmpty())
        {
            // Deliver cache collection directly.
            return this.service2.submit(new EntriesCall(this, 0)).continueWithTask(pathCont);
        }

        // Query cloud for filtered set.
        ArrayList<String> queries = new ArrayList<>();

        // The name filter is added only when the cache already holds entries. With an empty cache,
        // all non-folder children are listed.
        if (name != null && !name.isEmpty())
        {
            // Find only children of appropriate name.
            if (!cache.isEmpty())
            {
                // Escape the name for the Drive query.
                String queryName = "name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "'";
                queries.add(queryName);
            }
        }

        // Skip folders.
        queries.add("mimeType != 'application/vnd.google-apps.folder'");

        Callable call = new FileListCall(this, queries, name);
        Task task = this.service2.submit(call).continueWithTask(pathCont);
        return task;
    }    
    
    @Override
    public final RunnableTask getFolder(String name)
    {
        // Get target info.
        String parentId = this.fileId;
        Pair lookupKey = new Pair(name, parentId);

        // Clear old status.
        this.status.set(ResultCode.Success);

        // Same rule as listChildren: no file ID means Missing and no query.
        if (parentId == null)
        {
            this.status.set(ResultCode.Missing);
            return this.service2.submit(new CloudDriveRequest(1));
        }

        HashMap cache = this.foldersByName;

        // Check depending on whether a folder name is given.
        if (name == null || name.isEmpty())
        {
            if (!cache.isEmpty())
            {
                // Deliver cache collection directly.
                return this.service2.submit(new EntriesCall(this, 1));
            }

            // Must list folder before proceeding.
        }
        else
        {
            DriveNode cachedEntry = (DriveNode)cache.get(name);
            if (cachedEntry != null)
            {
                return this.service2.submit(new CachedResultCall(name, cachedEntry));
            }

            // Must list folder before proceeding.
        }

        // Query cloud for filtered set.
        ArrayList<String> queries = new ArrayList<>();

        // Only FolderLookupCall is submitted; the query call is handed to it.
        FolderQueryCall queryCall = new FolderQueryCall(this, lookupKey, name, queries);
        FolderLookupCall lookupCall = new FolderLookupCall(this, lookupKey, queryCall, name, queries);
        return this.service2.submit(lookupCall);
    }    
    
    @Override
    public final boolean isFolder()
    {
        // A node counts as a folder only once it has a non-empty file ID.
        return (this.fileId != null && !this.fileId.isEmpty());
    }

    public final void collectFiles(ArrayList<String> queries, FileCallback callback) throws IOException
    {
        // Collect the untrashed file entries in this folder that match the queries.
        String pageToken = null;

        StringBuilder queryString = new StringBuilder();
        for (String query : queries)
        {
            // Each query is parenthesised and joined with "and". For example, ["name = 'a'"] gives
            // (name = 'a') and (trashed = false) and ('ID' in parents).
            queryString.append("(").append(query).append(") and ");
        }
        queryString.append("(trashed = false) and ('");
        queryString.append(this.fileId).append("' in parents)");

        // The first request sends a null token. Paging stops when Drive returns no next token.
        do
        {
            // Get one page of entries.
            FileList result = this.service2.drive.files().list()
                .setSpaces("drive")
                .setOrderBy("modifiedTime desc")
                .setFields("nextPageToken,files(id,name,appProperties)")
                .setPageToken(pageToken)
                .setQ(queryString.toString())
                .execute();

            // Collect the files found.
            List<File> files = result.getFiles();
            // A page may carry no file list.
            if (files != null)
            {
                for (File file : files)
                {
                    // Pass each file to the callback.
                    callback.onFile(file);
                }
            }

            // Move to next page.
            pageToken = result.getNextPageToken();
        }
        while (pageToken != null);
    }        
}
