/*
 * Each kind maps to its own IOException message, and any kind outside 0 to 6 shares the last
 * message. All failures have the same exception class, so they can be told apart only by their
 * message. call never returns, so the Callable's result type plays no part.
 */
package com.belrebex.framework;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * A Drive step that cannot run; submitting it gives a task that fails at once with what failed.
 */
public final class CloudDriveRequest implements Callable {
    public final int kind;

    public CloudDriveRequest(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object call() throws IOException {
        switch (kind) {
            case 0:
                throw new IOException("Root folder could not be resolved");
            case 1:
                throw new IOException("Parent folder has no id or its lookup failed");
            case 2:
                throw new IOException("Listing the subfolders failed");
            case 3:
                throw new IOException("Folder has no id");
            case 4:
                throw new IOException("Listing the folder failed");
            case 5:
                throw new IOException("No root parent folder");
            case 6:
                throw new IOException("Folder lookup not started");
            default:
                throw new IOException("Path step could not be resolved");
        }
    }
}
