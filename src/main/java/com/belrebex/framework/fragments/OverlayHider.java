/*
 * Drives the closing slide of a FeralOverlay. It marks the overlay as animating while the slide
 * runs, and on a normal finish hides the window and clears visible.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewPropertyAnimator;

/**
 * Slides the overlay's panel down to panelOffset, then hides the overlay's window. A cancelled
 * slide (the overlay reopened meanwhile) leaves the window shown.
 */
public class OverlayHider extends AnimatorListenerAdapter {
    public final FeralOverlay overlay;
    /**
     * Set on cancel; the framework still calls onAnimationEnd after onAnimationCancel, and the end
     * handler checks this flag there.
     */
    private boolean cancelled;

    public OverlayHider(FeralOverlay overlay) {
        this.overlay = overlay;
        // translationY first ends a running slide, whose end clears the flag.
        ViewPropertyAnimator slide = overlay.panel.animate().translationY(overlay.panelOffset);
        overlay.animating = true;
        slide.setListener(this).start();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // animating is cleared after both a normal and a cancelled end; after a cancel visible
        // stays true because the window is still shown.
        this.overlay.animating = false;
        if (!this.cancelled) {
            this.overlay.window.hide();
            this.overlay.visible = false;
        }
    }
}
