// Stand-in for Google's ads SDK (play-services-ads), which no registry here serves. Only the
// members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * An ad's size in dp; -1 width means the full screen width, -2 height a height chosen from the
 * screen height.
 */
public final class AdSize {

    /** Full width, height by screen height. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightDp = height;
        if (height == -2) {
            // Smart banners are 32dp high on screens up to 400dp, 50dp up to 720dp, else 90dp.
            int screenDp = (int) (metrics.heightPixels / metrics.density);
            heightDp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        }
        return (int) (heightDp * metrics.density + 0.5f);
    }

    public int getWidthInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return width == -1 ? metrics.widthPixels : (int) (width * metrics.density + 0.5f);
    }
}
