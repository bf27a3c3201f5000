// Stand-in for Google Identity Services (com.google.android.gms:play-services-auth, not served by a
// public registry): hands out the authorization client.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        // The activity is ignored in this stub, while the real client is bound to it.
        return new AuthorizationClient();
    }
}
