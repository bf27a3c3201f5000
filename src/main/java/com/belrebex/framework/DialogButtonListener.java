/*
 * Click handler for the license dialog buttons; every action works on the FeralGameActivity held
 * in the LicenseCallback's transport field. Actions 0 to 3 come from UiActionRunnable's two dialog
 * variants: open the store page then finish, finish, restart, finish.
 */
package com.belrebex.framework;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final int buttonAction;
    public final LicenseCallback activityOwner;

    public DialogButtonListener(LicenseCallback owner, int buttonAction) {
        this.buttonAction = buttonAction;
        activityOwner = owner;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        switch (buttonAction) {
            case 0:
                FeralGameActivity activity = (FeralGameActivity) activityOwner.transport;
                // The market URI opens this app's own store listing; finish runs only if
                // startActivity returns normally.
                String url = "market://details?id=" + activity.getPackageName();
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                activity.finish();
                break;
            case 1:
                ((FeralGameActivity) activityOwner.transport).finish();
                break;
            case 2:
                ((FeralGameActivity) activityOwner.transport).restartApp();
                break;
            case 3:
                ((FeralGameActivity) activityOwner.transport).finish();
                break;
            default:
                ((FeralGameActivity) activityOwner.transport).getClass();
                FeralGameActivity.startupState(3L, null);
                break;
        }
    }
}
