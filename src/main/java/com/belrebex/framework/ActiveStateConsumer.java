/*
 * Receives window layout updates, checks whether any display feature is a FoldingFeature, and
 * reports that flag to FeralGameActivity together with whether it changed.
 */
package com.belrebex.framework;

import java.util.Iterator;

public final class ActiveStateConsumer implements androidx.core.util.Consumer {

    public boolean wasActive;

    @Override
    public final void accept(Object state) {
        Iterator iterator = ((androidx.window.layout.WindowLayoutInfo) state).getDisplayFeatures().iterator();
        boolean hasFold = false;
        while (iterator.hasNext()) {
            if (iterator.next() instanceof androidx.window.layout.FoldingFeature) {
                hasFold = true;
                break;
            }
        }
        // wasActive starts false, so a first update with a fold reports changed true, and one
        // without reports false.
        boolean changed = wasActive != hasFold;
        wasActive = hasFold;
        FeralGameActivity.notifyFoldState(hasFold, changed);
    }
}
