// Stand-in for Google Identity Services (play-services-auth, not served by a public registry):
// grants every scope asked for, with a locally made access token and no consent screen.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class AuthorizationClient {
    AuthorizationClient() {}

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        List<String> granted = new ArrayList<>();
        for (Scope scope : request.getRequestedScopes()) {
            granted.add(scope.getScopeUri());
        }
        // The task here is already complete and never needs consent, whereas the real client can
        // answer with a result that carries a consent intent the app must launch.
        return Tasks.forResult(new AuthorizationResult("local-" + UUID.randomUUID(), granted));
    }

    /**
     * The stand-in grants without a consent screen, so no consent answer carries one of its
     * results: an answer arriving here is the user backing out.
     */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        throw new ApiException(new Status(CommonStatusCodes.CANCELED));
    }
}
