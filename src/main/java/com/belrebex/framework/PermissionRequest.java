/*
 * Pairs the fixed POST_NOTIFICATIONS permission with the request code the caller chooses.
 */
package com.belrebex.framework;

import android.Manifest;

/**
 * The runtime permission FeralGameActivity.requestPermissionsChecked asks for: POST_NOTIFICATIONS,
 * under the request code the caller gives (12 for notifications).
 */
public final class PermissionRequest {
    public final String permission;
    public final int requestCode;

    public PermissionRequest(FeralGameActivity activity, int requestCode) {
        // The permission is the same for every instance, so only requestCode tells requests apart.
        this.permission = Manifest.permission.POST_NOTIFICATIONS;
        this.requestCode = requestCode;
    }
}
