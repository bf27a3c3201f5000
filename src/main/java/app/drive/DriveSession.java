/*
 * Holds the Drive API client for one activity and maps Drive HTTP errors onto ResultCode values.
 * ensureDrive builds the client lazily from the access token of the activity's Google Play
 * authorization, and only when cloud is enabled and the Drive scope is granted. Callers run
 * ensureDrive before touching drive, which stays null until those conditions hold. The static JSON
 * factory and cache are shared across every session.
 */
package app.drive;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.FeralGooglePlayServices;
import com.belrebex.framework.PlayGamesSignIn;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;

public final class DriveSession extends TaskRunner
{
    public static final GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    public static final DriveCache cache = new DriveCache();
    public final boolean useCredentialInitializer;
    public Drive drive;

    /**
     * Maps an HTTP status onto a code: 401 gives AuthPermissions, and 403 is grouped with 429 as
     * RateLimited. Unlisted statuses such as 418 give GenericError, and non-HTTP errors print
     * their stack trace and also give GenericError.
     */
    public static ResultCode classifyError(IOException err)
    {
        if (err instanceof HttpResponseException)
        {
            int statusCode = ((HttpResponseException) err).getStatusCode();

            switch (statusCode)
            {
                case 401:
                    return ResultCode.AuthPermissions;
                case 403:
                case 429:
                    return ResultCode.RateLimited;
                case 500:
                case 502:
                case 503:
                case 504:
                    return ResultCode.ServerError;
                case 404:
                    return ResultCode.Missing;
                default:
                    return ResultCode.GenericError;
            }
        }

        err.printStackTrace();
        return ResultCode.GenericError;
    }

    public DriveSession(FeralGameActivity activity, boolean useCredentialInitializer)
    {
        super(activity);
        this.drive = null;
        this.useCredentialInitializer = useCredentialInitializer;
    }

    /**
     * The client is built once: after a non-null drive is stored, later calls skip construction.
     * isCloudEnabled is still checked on every call, so turning cloud off makes this return false
     * without discarding the client. When the conditions fail, null is stored and the next call
     * tries again.
     */
    public final boolean ensureDrive()
    {
        if (this.drive == null)
        {
            FeralGameActivity activity = this.activity;
            FeralGooglePlayServices play = activity.getGooglePlay();
            Drive newDrive = null;

            if (activity.isCloudEnabled() && play != null && play.hasDriveScope())
            {
                PlayGamesSignIn gamesInfo = play.mPlayState;
                AuthorizationResult scopeState = (gamesInfo != null) ? gamesInfo.authorizationResult : null;

                // The credential sends the access token as a bearer authorization header.
                Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod());
                credential.setAccessToken(scopeState.getAccessToken());

                NetHttpTransport pipe = new NetHttpTransport();
                GsonFactory jsonFormat = jsonFactory;

                // With the flag set, a DriveCallback with code 4 wrapping the credential becomes
                // the request initializer in place of the credential passed to the builder.
                if (this.useCredentialInitializer)
                {
                    // The feral.drive.rootUrl system property can override the API root, falling
                    // back to the library default.
                    newDrive = new Drive.Builder(pipe, jsonFormat, credential)
                            .setHttpRequestInitializer(new DriveCallback(credential, 4))
                            .setApplicationName(activity.getPackageName())
                            .setRootUrl(System.getProperty("feral.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                            .build();
                }
                else
                {
                    newDrive = new Drive.Builder(pipe, jsonFormat, credential)
                            .setApplicationName(activity.getPackageName())
                            .setRootUrl(System.getProperty("feral.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                            .build();
                }
            }

            this.drive = newDrive;
        }

        return (this.activity.isCloudEnabled() && this.drive != null);
    }
}
