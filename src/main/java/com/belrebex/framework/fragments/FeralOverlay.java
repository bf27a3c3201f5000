/*
 * Holds a translucent panel in a separate dialog window that neither takes focus nor receives
 * touches, and tracks it with three flags: visible while the window is shown, animating while a
 * slide runs, and wantVisible for the requested state. present() shows the window and starts an
 * OverlayAnimator that slides the panel from panelOffset up to 0. OverlayHider slides it back down
 * and hides the window.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belrebex.framework.DeferredAction;

/**
 * A dimmed panel in its own window (NativeActivity keeps its own window's surface and input),
 * sliding up from panelOffset below its place when opened and back down when closed.
 */
public class FeralOverlay {
    public boolean visible;
    public boolean animating;
    public boolean wantVisible;
    public final View panel;
    public final float panelOffset;
    public final Dialog window;

    public FeralOverlay(Activity activity) {
        this.panel = new FrameLayout(activity);
        this.panel.setBackgroundColor(0x80000000);
        // This is the screen height in pixels, so at this offset the panel sits wholly below the
        // screen; e.g. on a display 1080 pixels tall the closed panel is moved down 1080.
        this.panelOffset = activity.getResources().getDisplayMetrics().heightPixels;
        this.window = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.window.setContentView(this.panel);
        Window w = this.window.getWindow();
        if (w != null) {
            // With these flags the dialog never takes focus or touches, so key and touch input
            // keep going to the activity's window below it.
            w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public boolean isOverlayOpened() {
        // Both flags must hold, so a shown window that has been asked to close counts as closed,
        // and so does a requested open whose window is not yet shown.
        return this.visible && this.wantVisible;
    }

    public void animateOpen(boolean open) {
        new DeferredAction(this, 2, open).run();
    }

    public void present() {
        this.visible = true;
        this.window.show();
        // The panel is placed out of view right after show(); OverlayAnimator then sets the same
        // start value again and slides it to 0.
        resetPanel();
        new OverlayAnimator(this, 0.0f, this.panelOffset);
    }

    /** Puts the panel at its closed place. */
    public void resetPanel() {
        this.panel.setTranslationY(this.panelOffset);
    }
}
