/*
 * Slides an overlay's panel with the view's ViewPropertyAnimator, acting as its own listener: the
 * constructor sets the overlay's animating flag and onAnimationEnd clears it.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewPropertyAnimator;

/**
 * Slides the overlay's panel from one offset to another; the overlay is animating until the end.
 */
public class OverlayAnimator extends AnimatorListenerAdapter {
    public final FeralOverlay overlay;

    /**
     * Arguments come in the order to, from: present() passes (0, panelOffset) to slide up from
     * below. The start value is applied at once, so the panel jumps to from before it moves.
     */
    public OverlayAnimator(FeralOverlay overlay, float to, float from) {
        this.overlay = overlay;
        overlay.panel.setTranslationY(from);
        // translationY first ends a running slide, whose end clears the flag.
        ViewPropertyAnimator slide = overlay.panel.animate().translationY(to);
        overlay.animating = true;
        slide.setListener(this).start();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.overlay.animating = false;
    }
}
