/*
 * Draws the cursor bitmap held by the hosting activity with its top-left corner at (x, y); onDraw
 * only reads x and y, so moving the cursor means setting them from outside.
 */
package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.belrebex.framework.FeralGameActivity;

/**
 * Draws the activity's cursor image at (x, y). bounds is the cursor's rectangle; while confined,
 * moves are kept inside the view.
 */
public class FeralMouseCaptureView extends View {
    public boolean confined;
    public final Rect bounds = new Rect();
    public float x;
    public float y;

    public FeralMouseCaptureView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getContext() must be a FeralGameActivity or the cast throws; while the activity's bitmap
        // is null nothing is drawn and the view stays blank.
        Bitmap cursor = ((FeralGameActivity) getContext()).cursorBitmap;
        if (cursor != null) {
            canvas.drawBitmap(cursor, this.x, this.y, null);
        }
    }
}
