// Stand-in for Google Play Games Services v2 (play-services-games-v2, not served by a public
// registry): signs in the device's one local player.
package com.google.android.gms.games;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

public final class GamesSignInClient {
    private final Activity activity;

    GamesSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<AuthenticationResult> signIn() {
        // Sign-in always succeeds here with no screen, unlike the real client, where the user can
        // decline.
        PlayGames.signInLocalPlayer(activity);
        return isAuthenticated();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.localPlayer != null));
    }

    /** An auth code for the given server client id and the signed-in player; fails when signed out. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        Player player = PlayGames.localPlayer;
        if (player == null || serverClientId == null) {
            return Tasks.forException(new IllegalStateException("not signed in or no server client id"));
        }
        // Built locally here, where the real client gets the code from Google; forceRefreshToken
        // is ignored.
        String code = serverClientId + ":" + player.getPlayerId() + ":" + System.currentTimeMillis();
        return Tasks.forResult("local-" + Base64.encodeToString(code.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE));
    }
}
