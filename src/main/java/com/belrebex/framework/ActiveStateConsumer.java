package com.belrebex.framework;

import java.util.Iterator;

public final class ActiveStateConsumer implements androidx.core.util.Consumer {

    public boolean wasActive;

    @Override
    public final void accept(Object state) {
        Iterator iterator = ((androidx.window.layout.WindowLayoutInfo) state).getDisplayFeatures().iterator();
        boolean hasActiveCell = false;
        while (iterator.hasNext()) {
            if (iterator.next() instanceof androidx.window.layout.FoldingFeature) {
                hasActiveCell = true;
                break;
            }
        }
        boolean changed = wasActive != hasActiveCell;
        wasActive = hasActiveCell;
        FeralGameActivity.notifyFoldState(hasActiveCell, changed);
    }
}
