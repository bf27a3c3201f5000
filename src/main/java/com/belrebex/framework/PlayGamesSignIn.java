/*
 * Drives Play Games sign-in and a follow-up authorization step, keeping progress in its fields and
 * reporting to the current activity through onGooglePlayConnection. signIn starts a chain of
 * PlayGamesSignInStep continuations that may request a server auth code; loadPlayer then fetches
 * the current player. signingIn stays true until loadPlayer's path ends the chain, which blocks a
 * second attempt. handleAuthorization processes an AuthorizationResult, launching its resolution
 * when one is offered and otherwise completing authorizationSource; it always ends by calling
 * notifyDriveAccessGranted when there is a current activity.
 */
package com.belrebex.framework;

import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public final class PlayGamesSignIn {
    public final FeralGooglePlayServices playServices;
    /**
     * Completes once the whole chain started by signIn has finished, whatever its outcome.
     */
    public Task signInTask;
    public boolean awaitingAuthorization;
    public boolean signingIn;
    public AuthenticationResult authenticationResult;
    public AuthorizationResult authorizationResult;
    /**
     * Created lazily and reused across calls. It is dropped only when launching a resolution
     * fails, so the next call starts a new one. After it completes, later calls get that same
     * completed task.
     */
    public TaskCompletionSource authorizationSource;
    public Player player;
    public String serverAuthCode;

    public PlayGamesSignIn(FeralGooglePlayServices feralGooglePlayServices) {
        this.playServices = feralGooglePlayServices;
        PlayGamesSdk.initialize(feralGooglePlayServices.mActivity);
    }

    public final void signIn() {
        // Does nothing while an attempt is running or once a player has been loaded.
        if (!this.signingIn && this.player == null) {
            // Results from an earlier attempt are cleared before the new one starts.
            this.authenticationResult = null;
            this.serverAuthCode = null;
            this.signingIn = true;
            FeralGooglePlayServices feralGooglePlayServices = this.playServices;
            GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(feralGooglePlayServices.mActivity);
            gamesSignInClient.signIn();
            // The chain starts from isAuthenticated's task, not from the task returned by signIn.
            Task authenticated = gamesSignInClient.isAuthenticated();
            // With a server client id, server-side access is requested before the player is loaded
            this.signInTask = Tasks.whenAll(feralGooglePlayServices.mActivity.getFeralNetServerClientID() != null
                    ? authenticated.continueWithTask(new PlayGamesSignInStep(this, 1)).continueWithTask(new PlayGamesSignInStep(this, 2))
                    : authenticated.continueWithTask(new PlayGamesSignInStep(this, 3)));
        }
    }

    public final Task loadPlayer(AuthenticationResult authenticationResult) {
        Task task;
        FeralGooglePlayServices feralGooglePlayServices = this.playServices;
        // A null result reports no connection, ends the attempt and returns a task already
        // completed with null.
        if (authenticationResult != null) {
            task = PlayGames.getPlayersClient(feralGooglePlayServices.mActivity).getCurrentPlayer().continueWith(new PlayGamesSignInStep(this, 4));
        } else {
            FeralGameActivity currentActivity = feralGooglePlayServices.mCurrentActivity;
            if (currentActivity != null) {
                currentActivity.onGooglePlayConnection(null, false);
            }
            task = Tasks.forResult(null);
            this.signingIn = false;
        }
        return task;
    }

    public final Task handleAuthorization(AuthorizationResult authorizationResult) {
        if (this.authorizationSource == null) {
            this.authorizationSource = new TaskCompletionSource();
        }
        Task task = this.authorizationSource.getTask();
        this.awaitingAuthorization = false;
        FeralGooglePlayServices feralGooglePlayServices = this.playServices;
        if (authorizationResult != null) {
            if (authorizationResult.hasResolution()) {
                PendingIntent pendingIntent = authorizationResult.getPendingIntent();
                if (pendingIntent != null) {
                    try {
                        // Request code 1002 is used. awaitingAuthorization becomes true only if
                        // the launch did not throw.
                        feralGooglePlayServices.mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, null, 0, 0, 0, null);
                        this.awaitingAuthorization = true;
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        // The source fails and is cleared, but the task this call returns is still
                        // the old, failed one.
                        this.authorizationSource.trySetException(e);
                        this.authorizationSource = null;
                    }
                }
                // Reached when there is no PendingIntent or the launch failed. With no
                // PendingIntent, authorizationSource is neither completed nor cleared.
                if (!this.awaitingAuthorization) {
                    FeralGameActivity currentActivity = feralGooglePlayServices.mCurrentActivity;
                    if (currentActivity != null) {
                        currentActivity.onGooglePlayConnection(null, false);
                    }
                }
            } else {
                // No resolution is needed, so the result is stored and the task completed. The
                // connection report carries the player's name only if a player was loaded.
                this.authorizationResult = authorizationResult;
                this.authorizationSource.trySetResult(null);
                FeralGameActivity currentActivity = feralGooglePlayServices.mCurrentActivity;
                if (currentActivity != null) {
                    Player player = this.player;
                    String displayName = player != null ? player.getDisplayName() : null;
                    feralGooglePlayServices.mCurrentActivity.onGooglePlayConnection(displayName, player != null);
                }
            }
        } else {
            this.authorizationSource.trySetException(new Exception());
            FeralGameActivity currentActivity = feralGooglePlayServices.mCurrentActivity;
            if (currentActivity != null) {
                currentActivity.onGooglePlayConnection(null, false);
            }
        }
        // Runs on every path, including failures and a pending resolution.
        FeralGameActivity currentActivity = feralGooglePlayServices.mCurrentActivity;
        if (currentActivity != null) {
            currentActivity.notifyDriveAccessGranted();
        }
        return task;
    }
}
