/*
 * Hosts a FeralMouseCaptureView filling a dialog window built from themeResId. onCreateDialog
 * builds the window, onCreateView creates the view and sizes its bounds through update(), and
 * onDestroyView drops both references. As a result, captureView and container are only non-null
 * between onCreateView and onDestroyView.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belrebex.framework.FeralGameActivity;

/**
 * A full-screen window over the game that draws the mouse cursor. It takes neither focus nor
 * touches, so the game keeps its input.
 */
public class MouseOverlayDialog extends DialogFragment {
    public int themeResId;
    public FeralMouseCaptureView captureView;
    public ViewGroup container;

    /**
     * The framework uses this constructor to recreate the fragment; themeResId then stays 0, so
     * the dialog gets the default dialog theme.
     */
    public MouseOverlayDialog() {}

    public MouseOverlayDialog(int themeResId) {
        this.themeResId = themeResId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), this.themeResId);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, so the
            // cursor can be drawn over the whole display.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        this.captureView = new FeralMouseCaptureView(getActivity());
        // The capture view fills the frame, so its x and y are measured from the window's top-left
        // corner.
        frame.addView(this.captureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.container = frame;
        // update() reads captureView, so it can only run after the view has been assigned just
        // above.
        update();
        return frame;
    }

    @Override
    public void onDestroyView() {
        // Releases the destroyed views; update() must not be called after this, because it would
        // dereference the null captureView.
        this.captureView = null;
        this.container = null;
        super.onDestroyView();
    }

    /** Sizes the cursor's bounds to the current cursor image. */
    public void update() {
        // Only valid between onCreateView and onDestroyView; when there is no cursor bitmap the
        // bounds are left as they were.
        Bitmap cursor = ((FeralGameActivity) this.captureView.getContext()).cursorBitmap;
        if (cursor != null) {
            Rect bounds = this.captureView.bounds;
            // Keeps the top-left corner and takes width and height from the bitmap; e.g. left 10,
            // top 20 and a 32x48 cursor give (10, 20, 42, 68).
            bounds.set(bounds.left, bounds.top, bounds.left + cursor.getWidth(), bounds.top + cursor.getHeight());
        }
    }
}
