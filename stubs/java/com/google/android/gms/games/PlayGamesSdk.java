// Stand-in for Google Play Games Services v2 (com.google.android.gms:play-services-games-v2),
// which no public registry serves: PlayGamesSdk.initialize.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {}

    /** The local stand-in has nothing to set up before its clients are asked for. */
    public static void initialize(Context context) {
    }
}
