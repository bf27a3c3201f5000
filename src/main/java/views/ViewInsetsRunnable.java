/*
 * Turns the cutout's bounding rectangles into four parallel float arrays, one per edge. It passes
 * them with their count to FeralDisplayCutoutWatcher.setCutouts in the order top, bottom, left,
 * right.
 */
package views;

import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;

import com.belrebex.framework.FeralDisplayCutoutWatcher;

import java.util.Collections;
import java.util.List;

/**
 * Posted on the view by FeralDisplayCutoutWatcher (kind 3): hands the cutout rectangles, in pixels,
 * to the engine. No cutout hands a count of zero.
 */
public final class ViewInsetsRunnable implements Runnable {
    public final int kind;
    public final View view;
    public final DisplayCutout cutout;

    public ViewInsetsRunnable(int kind, View view, DisplayCutout cutout) {
        this.kind = kind;
        this.view = view;
        this.cutout = cutout;
    }

    @Override
    public final void run() {
        // A null cutout is treated as an empty list, so setCutouts gets a count of 0 and four
        // empty arrays.
        List<Rect> rects = this.cutout == null ? Collections.emptyList() : this.cutout.getBoundingRects();
        int count = rects.size();
        float[] t = new float[count];
        float[] b = new float[count];
        float[] l = new float[count];
        float[] r = new float[count];
        // Index i in every array refers to the same rectangle; e.g. a rect with left 400, top 0,
        // right 680 and bottom 90 gives t[i]=0, b[i]=90, l[i]=400 and r[i]=680.
        for (int i = 0; i < count; i++) {
            Rect rect = rects.get(i);
            t[i] = rect.top;
            b[i] = rect.bottom;
            l[i] = rect.left;
            r[i] = rect.right;
        }
        FeralDisplayCutoutWatcher.setCutouts(count, t, b, l, r);
    }
}
