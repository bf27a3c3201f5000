// Stand-in for Google Play Games Services v2 (play-services-games-v2, not served by a public
// registry): the result of a sign-in or authentication check.
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean authenticated;

    public AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
