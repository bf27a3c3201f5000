// Stand-in for Google Play Games Services v2 (play-services-games-v2, not served by a public
// registry): a player's id and display name.
package com.google.android.gms.games;

public final class Player {
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
