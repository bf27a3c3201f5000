package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogRegistry;
import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * Looks the dialog up when run rather than when built, so an id with no registered dialog is
 * skipped.
 */
public final class DialogUpdateTask implements Runnable
{

    public DialogUpdateTask(int dialogId, int index, int value, boolean enabled)
    {
        this.dialogId = dialogId;
        this.index = index;
        this.value = value;
        this.enabled = enabled;
    }

    public final int index;
    public final int dialogId;
    public final boolean enabled;
    public final int value;

    @Override
    public final void run()
    {
        final FeralCommonDialog dialog = (FeralCommonDialog) DialogRegistry.findDialog(dialogId);
        if (dialog != null)
        {
            dialog.setItemState(this.index, this.value, this.enabled);
        }
    }
}
