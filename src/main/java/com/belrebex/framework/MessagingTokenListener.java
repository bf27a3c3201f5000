/*
 * Completion listener with two modes. Kind 0 only queries isSuccessful and does nothing else,
 * while any other kind forwards a successful token result to
 * FeralCloudMessagingService.nativeTokenObtained.
 */
package com.belrebex.framework;

import com.belrebex.framework.firebase.FeralCloudMessagingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class MessagingTokenListener implements OnCompleteListener {
    public final int kind;

    public MessagingTokenListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0:
                // Kind 0 is attached to the server-side access task in the sign-in chain, and its
                // outcome is not acted on here.
                task.isSuccessful();
                return;
            default:
                // Hands a newly obtained messaging token to native code
                int notificationId = FeralCloudMessagingService.initialNotificationId;
                Exception exception = task.getException();
                // A failure with an exception only reads the message, and nothing is forwarded. A
                // successful task with a null result forwards nothing either.
                if (exception == null) {
                    task.isSuccessful();
                    String token = (String) task.getResult();
                    if (task.isSuccessful() && task.getResult() != null) {
                        FeralCloudMessagingService.nativeTokenObtained((String) task.getResult());
                    }
                    return;
                }
                exception.getMessage();
                return;
        }
    }
}
