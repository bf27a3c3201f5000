/*
 * One class serves two roles, chosen by how it is constructed. As an HttpRequestInitializer its
 * owner must be a Credential. As a Task Continuation its owner must be the DriveFolder whose
 * delete was chained, and then logs only on failure and returns null either way.
 */
package app.drive;

import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

/**
 * Kind 4: initialises each Drive request with the credential (its Authorization header). Kind 5:
 * logs a failed delete of a duplicate folder.
 */
public final class DriveCallback implements HttpRequestInitializer, Continuation {
    public final Object owner;
    public final int kind;

    public DriveCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void initialize(HttpRequest request) throws IOException {
        ((Credential) owner).initialize(request);
    }

    @Override
    public final Object then(Task task) {
        if (!task.isSuccessful()) {
            DriveFolder folder = (DriveFolder) owner;
            // The status printed here is the one DeleteFolderCall set before it rethrew.
            Log.w("FeralCloudDrive", "Deleting folder " + folder.name + " failed: " + folder.status.get());
        }
        return null;
    }
}
