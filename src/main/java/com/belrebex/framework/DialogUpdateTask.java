package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogRegistry;
import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * Looks the dialog up when run rather than when built, so an id with no registered dialog is
 * skipped. index and argument are stored as code and extra.
 */
public final class DialogUpdateTask implements Runnable
{

    public DialogUpdateTask(int dialogId, int index, int argument, boolean onOff)
    {
        this.dialogId = dialogId;
        this.code = index;
        this.extra = argument;
        this.enabled = onOff;
    }

    public final int code;
    public final int dialogId;
    public final boolean enabled;
    public final int extra;

    @Override
    public final void run()
    {
        final FeralCommonDialog dialog = (FeralCommonDialog) DialogRegistry.findDialog(dialogId);
        if (dialog != null)
        {
            dialog.setItemState(this.code, this.extra, this.enabled);
        }
    }
}
