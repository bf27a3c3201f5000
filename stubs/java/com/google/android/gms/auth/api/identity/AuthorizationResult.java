// Stand-in for Google Identity Services (play-services-auth, not served by a public registry):
// a granted authorization (the stand-in never needs a consent screen).
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

public final class AuthorizationResult {
    private final String accessToken;
    private final List<String> grantedScopes;

    public AuthorizationResult(String accessToken, List<String> grantedScopes) {
        this.accessToken = accessToken;
        this.grantedScopes = grantedScopes;
    }

    public boolean hasResolution() {
        return getPendingIntent() != null;
    }

    public PendingIntent getPendingIntent() {
        // Always null in this stub, so hasResolution is always false; a real result can carry a
        // consent intent.
        return null;
    }

    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
