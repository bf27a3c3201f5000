// Stand-in for Google Play Games Services v2 (play-services-games-v2, not served by a public
// registry): loads the signed-in player.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    PlayersClient(Activity activity) {
    }

    public Task<Player> getCurrentPlayer() {
        Player player = PlayGames.localPlayer;
        return player != null ? Tasks.forResult(player) : Tasks.forException(new IllegalStateException("not signed in"));
    }
}
