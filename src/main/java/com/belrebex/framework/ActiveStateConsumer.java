package com.belrebex.framework;

import java.util.Iterator;
import java.util.List;

public final class ActiveStateConsumer implements functions.Sink {

    public boolean wasActive;

    @Override
    public final void accept(Object state) {
        Iterator iterator = ((List) ((layout.LayoutInfo) state).displayFeatures).iterator();
        boolean hasActiveCell = false;
        while (iterator.hasNext()) {
            if ((layout.FoldFeature) iterator.next() != null) {
                hasActiveCell = true;
                break;
            }
        }
        boolean changed = wasActive != hasActiveCell;
        wasActive = hasActiveCell;
        FeralGameActivity.notifyFoldState(hasActiveCell, changed);
    }
}
