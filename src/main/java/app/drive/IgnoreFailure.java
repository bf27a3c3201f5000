/*
 * A failure listener that discards the exception it receives.
 */
package app.drive;

import com.google.android.gms.tasks.OnFailureListener;

public final class IgnoreFailure implements OnFailureListener
{
    @Override
    public final void onFailure(Exception e)
    {
    }
}
