/*
 * Forwards each thermal status change reported by PowerManager straight to native code, unchanged.
 */
package com.belrebex.framework;

import android.os.PowerManager;

public class FeralThermalStateHandler implements PowerManager.OnThermalStatusChangedListener
{
    @Override
    public final void onThermalStatusChanged(int status) {
        nativeThermalStatusChanged(status);
    }

    private static native void nativeThermalStatusChanged(int status);
}
