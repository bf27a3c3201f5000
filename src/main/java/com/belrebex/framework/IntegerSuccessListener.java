/*
 * Success listener that casts the result to Integer and does nothing else, so a non-Integer result
 * throws ClassCastException.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnSuccessListener;

public final class IntegerSuccessListener implements OnSuccessListener {

    @Override
    public final void onSuccess(Object result) {
        Integer value = (Integer) result;
    }
}
