/*
 * Passes display cutout information to the native engine. The constructor registers the watcher as
 * the decor view's insets listener and asks for an insets pass. Each pass posts the cutout to a
 * ViewInsetsRunnable on the view, calls findMachineType and returns the insets unchanged so that
 * normal inset handling goes on.
 */
package com.belrebex.framework;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import views.ViewInsetsRunnable;

public class FeralDisplayCutoutWatcher implements View.OnApplyWindowInsetsListener {
    public final FeralGameActivity activity;

    private static native void nativeSetCutouts(int count,
                                                float[] t,
                                                float[] b,
                                                float[] l,
                                                float[] r);

    /**
     * A static wrapper that lets callers outside this class reach the private native method.
     */
    public static void setCutouts(int count,
                                  float[] t,
                                  float[] b,
                                  float[] l,
                                  float[] r) {
        nativeSetCutouts(count, t, b, l, r);
    }

    public FeralDisplayCutoutWatcher(FeralGameActivity activity) {
        this.activity = activity;
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(this);
        activity.getWindow().getDecorView().requestApplyInsets();
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        DisplayCutout cutout = windowInsets.getDisplayCutout();
        view.post(new ViewInsetsRunnable(3, view, cutout));

        activity.findMachineType();

        return windowInsets;
    }
}
