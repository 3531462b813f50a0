// Stand-in for Google's ads SDK (play-services-ads), which no registry here serves. Only the
// members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * The banner ad view. No ad network is reachable here, so every load request fails:
 * the listener gets onAdFailedToLoad with a network error on the main thread.
 */
public final class AdView extends ViewGroup {

    /** AdRequest.ERROR_CODE_NETWORK_ERROR */
    private static final int NETWORK_ERROR = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The request, unit id and size are ignored here; the SDK's loadAd throws
     * IllegalStateException when the size or unit id is unset.
     */
    public void loadAd(AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(NETWORK_ERROR);
                }
            }
        });
    }

    /** Pending results are dropped. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The slot keeps the ad size, as it would while an ad loads.
        int w = adSize != null ? adSize.getWidthInPixels(getContext()) : 0;
        int h = adSize != null ? adSize.getHeightInPixels(getContext()) : 0;
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
