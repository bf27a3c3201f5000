// Stand-in for Google Play Games Services v2 (play-services-games-v2, not served by a public
// registry): the entry point handing out the sign-in and players clients.
package com.google.android.gms.games;

import android.app.Activity;
import android.provider.Settings;

public final class PlayGames {
    /** The one local player, made on the first sign-in. */
    static Player localPlayer;

    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(activity);
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(activity);
    }

    /**
     * The device's one local player: its id comes from the device id and package, its name from
     * the system property feral.player.name (default: the device model).
     */
    static synchronized Player signInLocalPlayer(Activity activity) {
        if (localPlayer == null) {
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The mask keeps the hash's 32 bits as an unsigned number, so the id is fixed per
            // device and package, not one Play Games assigns.
            String id = Long.toUnsignedString(((long) (deviceId + "/" + activity.getPackageName()).hashCode()) & 0xffffffffL);
            localPlayer = new Player(id, System.getProperty("feral.player.name", android.os.Build.MODEL));
        }
        return localPlayer;
    }
}
