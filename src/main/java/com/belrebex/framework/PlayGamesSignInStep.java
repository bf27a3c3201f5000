/*
 * Continuation used at each link of the sign-in chains that PlayGamesSignIn builds, with kind
 * selecting the step. With a server client id, signIn chains kind 1, which requests server-side
 * access after authentication, and then kind 2, which stores the auth code and loads the player.
 * Without one it uses kind 3, which stores the authentication and loads the player. loadPlayer
 * chains kind 4, which records the player and notifies the activity and billing. Kind 0 requests
 * Drive file authorization, and kind 5, like any kind above 4, passes its result to
 * handleAuthorization.
 */
package com.belrebex.framework;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public final class PlayGamesSignInStep implements Continuation {
    public final int kind;
    public final PlayGamesSignIn signIn;

    public PlayGamesSignInStep(PlayGamesSignIn playGamesSignIn, int kind) {
        this.kind = kind;
        this.signIn = playGamesSignIn;
    }

    @Override
    public final Object then(Task task) {
        switch (this.kind) {
            case 0: {
                // Requests Drive file access once a player is signed in
                PlayGamesSignIn playGamesSignIn = this.signIn;
                Task result;
                // Without a player, handleAuthorization(null) fails the authorization task and
                // reports no connection.
                if (playGamesSignIn.player != null) {
                    // Only the Drive file scope is requested, through a one-element list.
                    Scope scope = new Scope("https://www.googleapis.com/auth/drive.file");
                    AuthorizationRequest request = AuthorizationRequest.builder()
                            .setRequestedScopes(Collections.singletonList(scope)).build();
                    result = Identity.getAuthorizationClient(playGamesSignIn.playServices.mActivity).authorize(request)
                            .continueWithTask(new PlayGamesSignInStep(playGamesSignIn, 5));
                } else {
                    result = playGamesSignIn.handleAuthorization(null);
                }
                return result;
            }
            case 1: {
                PlayGamesSignIn playGamesSignIn = this.signIn;
                Task result;
                // getResult is read only after isSuccessful. On failure or no authentication, the
                // exception or a cancelled task is passed along, and kind 2 still runs because
                // continueWithTask runs on any outcome. Kind 2's loadPlayer(null) then ends the
                // attempt.
                if (task.isSuccessful() && ((AuthenticationResult) task.getResult()).isAuthenticated()) {
                    playGamesSignIn.authenticationResult = (AuthenticationResult) task.getResult();
                    FeralGooglePlayServices playServices = playGamesSignIn.playServices;
                    String feralNetServerClientID = playServices.mActivity.getFeralNetServerClientID();
                    result = PlayGames.getGamesSignInClient(playServices.mActivity)
                            .requestServerSideAccess(feralNetServerClientID, false)
                            .addOnCompleteListener(new MessagingTokenListener(0));
                } else {
                    playGamesSignIn.authenticationResult = null;
                    Exception exception = task.getException();
                    result = exception != null ? Tasks.forException(exception) : Tasks.forCanceled();
                }
                return result;
            }
            case 2: {
                PlayGamesSignIn playGamesSignIn = this.signIn;
                // If server access failed, the code is null but the player is still loaded when
                // authentication succeeded.
                playGamesSignIn.serverAuthCode = task.isSuccessful() ? (String) task.getResult() : null;
                return playGamesSignIn.loadPlayer(playGamesSignIn.authenticationResult);
            }
            case 3: {
                PlayGamesSignIn playGamesSignIn = this.signIn;
                AuthenticationResult result;
                // A failed or unauthenticated task leaves authenticationResult null, and
                // loadPlayer then ends the attempt with no connection.
                if (task.isSuccessful() && ((AuthenticationResult) task.getResult()).isAuthenticated()) {
                    result = (AuthenticationResult) task.getResult();
                } else {
                    result = null;
                }
                playGamesSignIn.authenticationResult = result;
                return playGamesSignIn.loadPlayer(result);
            }
            case 4: {
                PlayGamesSignIn playGamesSignIn = this.signIn;
                if (task.isSuccessful()) {
                    playGamesSignIn.player = (Player) task.getResult();
                    playGamesSignIn.player.getPlayerId();
                } else {
                    // A failed load clears any earlier player.
                    playGamesSignIn.player = null;
                }
                FeralGooglePlayServices playServices = playGamesSignIn.playServices;
                if (playServices.mCurrentActivity != null) {
                    Player player = playGamesSignIn.player;
                    String displayName = player != null ? player.getDisplayName() : null;
                    // A player that failed to load is reported as no connection.
                    playServices.mCurrentActivity.onGooglePlayConnection(displayName, player != null);
                }
                FeralGoogleBillingServices billingServices = playServices.mBillingServices;
                if (billingServices != null) {
                    billingServices.onPlayServicesConnected();
                }
                // Cleared only after the activity and billing have been told, so a new signIn can
                // start only from this point.
                playGamesSignIn.signingIn = false;
                return null;
            }
            default: {
                PlayGamesSignIn playGamesSignIn = this.signIn;
                // A failed authorize task is passed on as a null result, which handleAuthorization
                // treats as failure.
                return playGamesSignIn.handleAuthorization(task.isSuccessful() ? (AuthorizationResult) task.getResult() : null);
            }
        }
    }
}
