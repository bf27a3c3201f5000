/*
 * Moves the on-screen mouse cursor to a given position and creates the cursor overlay dialog on
 * first use. Nothing happens unless the activity's input detector reports a mouse. The overlay is
 * only created when a cursor bitmap is set. Once the overlay's capture view and container exist,
 * the position is written to the capture view, which is redrawn before the dialog is updated.
 */
package com.belrebex.framework;

import android.graphics.Rect;

import com.belrebex.framework.fragments.FeralMouseCaptureView;
import com.belrebex.framework.fragments.MouseOverlayDialog;

public final class MouseOverlayAction implements Runnable {
    public final float x;
    public final FeralGameActivity activity;
    public final float y;

    public MouseOverlayAction(FeralGameActivity activity, float x, float y) {
        this.activity = activity;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        FeralInputDeviceDetector feralInputDeviceDetector = this.activity.inputDeviceDetector;
        if (feralInputDeviceDetector == null || !feralInputDeviceDetector.isMouseConnected()) {
            return;
        }
        // An existing overlay is reused even if the bitmap has since been cleared. With neither a
        // bitmap nor an overlay, the call does nothing.
        if (this.activity.cursorBitmap != null || this.activity.mouseOverlay != null) {
            if (this.activity.mouseOverlay == null) {
                MouseOverlayDialog mouseOverlayDialog = new MouseOverlayDialog(0);
                mouseOverlayDialog.themeResId = R.style.MouseOverlayTheme;
                mouseOverlayDialog.show(this.activity.getFragmentManager(), "MouseOverlay");
                this.activity.mouseOverlay = mouseOverlayDialog;
            }
            MouseOverlayDialog mouseOverlayDialog = this.activity.mouseOverlay;
            // While the overlay's views do not exist yet, this position is dropped rather than
            // kept for later.
            if (mouseOverlayDialog.captureView != null && mouseOverlayDialog.container != null) {
                FeralMouseCaptureView feralMouseCaptureView = mouseOverlayDialog.captureView;
                float x = this.x;
                float y = this.y;
                // Keep the cursor inside the visible area while it is confined.
                if (feralMouseCaptureView.confined) {
                    // bounds is moved to the cursor point so its edges can be compared with the
                    // visible area. Example: visible right edge 1920, bounds width 32 and x 2000
                    // give left 2000 > 1920, so x becomes 1920 - 32 = 1888.
                    feralMouseCaptureView.bounds.offsetTo((int)x, (int)y);
                    Rect visible = new Rect();
                    feralMouseCaptureView.getGlobalVisibleRect(visible);
                    // A point left of or above the visible area snaps to that edge. For example, x
                    // -5 with visible.left 0 becomes 0.
                    if (feralMouseCaptureView.bounds.left < visible.left) {
                        x = visible.left;
                    }
                    if (feralMouseCaptureView.bounds.top < visible.top) {
                        y = visible.top;
                    }
                    if (feralMouseCaptureView.bounds.left > visible.right) {
                        x = visible.right - feralMouseCaptureView.bounds.width();
                    }
                    if (feralMouseCaptureView.bounds.top > visible.bottom) {
                        y = visible.bottom - feralMouseCaptureView.bounds.height();
                    }
                }
                feralMouseCaptureView.x = x;
                feralMouseCaptureView.y = y;
                feralMouseCaptureView.invalidate();
                mouseOverlayDialog.update();
            }
        }
    }
}
