/*
 * Lays out one ad child inside a ViewGroup and passes ad settings through to the field a. The
 * listener, size and unit id getters and setters call straight into a, and setAdSize wraps its one
 * size in a single-element array. Measuring uses the first child's size when that child exists and
 * isn't GONE, and otherwise the configured ad size in pixels. Layout then centres that child in
 * the given bounds.
 */
package com.google.android.gms.ads.d;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.ark;
import com.google.android.gms.internal.bfk;
import com.google.android.gms.internal.jn;

@bfk
public final class b extends ViewGroup {
    private ark a;

    protected b() {
        super(null);
    }

    public final AdListener getAdListener() {
        return this.a.b();
    }

    public final AdSize getAdSize() {
        return this.a.c();
    }

    public final String getAdUnitId() {
        return this.a.e();
    }

    @Override
    protected final void onLayout(boolean z, int l, int t, int r, int b) {
        View childAt = getChildAt(0);

        if (childAt != null && childAt.getVisibility() != View.GONE) {
            int childW = childAt.getMeasuredWidth();
            int childH = childAt.getMeasuredHeight();
            // Centring example: a 321-pixel box and a 300-pixel child give x = 21 / 2 = 10, so the
            // child spans 10..310 and integer division puts the odd pixel on the right.
            int x = (((r - l) - childW) / 2);
            int y = (((b - t) - childH) / 2);
            childAt.layout(x, y, childW + x, childH + y);
        }
    }

    @Override
    protected final void onMeasure(int widthSpec, int heightSpec) {
        int w;
        int h;
        View childAt = getChildAt(0);

        // With no visible child the view still reserves the configured ad size, converted to
        // pixels for this context's display.
        if (childAt == null || childAt.getVisibility() == View.GONE) {
            AdSize size = null;
            try {
                size = getAdSize();
            } catch (NullPointerException e) {
                jn.b("Unable to retrieve ad size.", e);
            }

            if (size != null) {
                Context context = getContext();
                w = size.getWidthInPixels(context);
                h = size.getHeightInPixels(context);
            } else {
                w = 0;
                h = 0;
            }
        } else {
            measureChild(childAt, widthSpec, heightSpec);
            w = childAt.getMeasuredWidth();
            h = childAt.getMeasuredHeight();
        }

        // The size is raised to the suggested minimum and then fitted to the spec: 320 against
        // AT_MOST 300 gives 300, EXACTLY gives the spec size, and UNSPECIFIED keeps 320.
        w = Math.max(w, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());
        setMeasuredDimension(View.resolveSize(w, widthSpec),
                View.resolveSize(h, heightSpec));
    }

    public final void setAdListener(AdListener adListener) {
        this.a.a(adListener);
    }

    public final void setAdSize(AdSize adSize) {
        this.a.a(new AdSize[]{adSize});
    }

    public final void setAdUnitId(String adUnitId) {
        this.a.a(adUnitId);
    }
}
