package com.belrebex.framework;

import android.graphics.Rect;

import com.belrebex.framework.fragments.FeralMouseCaptureView;
import com.belrebex.framework.fragments.MouseOverlayDialog;

/**
 * Moves the drawn cursor to the given position, creating the overlay dialog the first time.
 */
public final class MouseOverlayAction implements Runnable {
    public final float x;
    public final FeralGameActivity activity;
    public final float y;

    public MouseOverlayAction(FeralGameActivity feralGameActivity, float f, float f2) {
        this.activity = feralGameActivity;
        this.x = f;
        this.y = f2;
    }

    @Override
    public final void run() {
        FeralInputDeviceDetector feralInputDeviceDetector = this.activity.inputDeviceDetector;
        // Does nothing unless a mouse is connected.
        if (feralInputDeviceDetector == null || !feralInputDeviceDetector.isMouseConnected()) {
            return;
        }
        // Needs either a cursor bitmap or an existing overlay. Without both, no overlay is
        // created.
        if (this.activity.cursorBitmap != null || this.activity.dialogHost != null) {
            if (this.activity.dialogHost == null) {
                MouseOverlayDialog mouseOverlayDialog = new MouseOverlayDialog(0);
                mouseOverlayDialog.themeResId = 2131820942;
                mouseOverlayDialog.show(this.activity.getFragmentManager(), "MouseOverlay");
                // Stored so later moves reuse this overlay instead of showing another one.
                this.activity.dialogHost = mouseOverlayDialog;
            }
            MouseOverlayDialog mouseOverlayDialog = this.activity.dialogHost;
            // Moves are dropped while either view is missing.
            if (mouseOverlayDialog.captureView != null && mouseOverlayDialog.container != null) {
                FeralMouseCaptureView feralMouseCaptureView = mouseOverlayDialog.captureView;
                float f = this.x;
                float f2 = this.y;
                // Keep the cursor inside the visible area while it is confined.
                if (feralMouseCaptureView.confined) {
                    // Bounds are moved to the truncated integer position before being compared
                    // with the visible rectangle.
                    feralMouseCaptureView.bounds.offsetTo((int)f, (int)f2);
                    Rect object = new Rect();
                    feralMouseCaptureView.getGlobalVisibleRect(object);
                    // A position past the left or top edge snaps to that edge.
                    if (feralMouseCaptureView.bounds.left < object.left) {
                        f = object.left;
                    }
                    if (feralMouseCaptureView.bounds.top < object.top) {
                        f2 = object.top;
                    }
                    if (feralMouseCaptureView.bounds.left > object.right) {
                        f = object.right - feralMouseCaptureView.bounds.width();
                    }
                    if (feralMouseCaptureView.bounds.top > object.bottom) {
                        f2 = object.bottom - feralMouseCaptureView.bounds.height();
                    }
                }
                feralMouseCaptureView.x = f;
                feralMouseCaptureView.y = f2;
                // Redraws the cursor first, then updates the overlay dialog.
                feralMouseCaptureView.invalidate();
                mouseOverlayDialog.update();
            }
        }
    }
}
