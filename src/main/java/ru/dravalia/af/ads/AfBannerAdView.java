/*
 * Hosts a smart-banner ad in a FrameLayout whose ad view exists only while the layout is attached
 * to a window. XML attributes supply the app id, unit id and enabled flag, and the mobile ads SDK
 * is initialised once per process by the first instance constructed. On attach a fresh ad view is
 * created and the enabled state applied; on detach it is destroyed, any pending retry is cancelled
 * and the loaded flag is reset. Loading shows a cached ad when one has loaded, requests one when a
 * network is up, and otherwise retries every five seconds.
 */
package ru.dravalia.af.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import ru.dravalia.attrs.AttrIds;

public class AfBannerAdView extends FrameLayout {
    /**
     * Static so the SDK is initialised by the first instance only; later instances ignore their
     * appId attribute.
     */
    private static boolean sdkInitialized;

    private final String adUnitId;
    /**
     * Debuggable builds send test requests, which AdRequestFactory checks against this device.
     */
    private final boolean debuggable  = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    private AdView adView;
    private boolean adEnabled;
    private boolean adLoaded;
    private Runnable reloadTask;

    public AfBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = getContext().getTheme().obtainStyledAttributes(
            attrs, AttrIds.StyleableIds.AfBannerAdView, 0, 0);

        try {
            if (!sdkInitialized) {
                String appId = ta.getString(AttrIds.StyleableIds.AfBannerAdView_appId);
                MobileAds.initialize(context.getApplicationContext(), appId);
                sdkInitialized = true;
            }

            adUnitId = ta.getString(AttrIds.StyleableIds.AfBannerAdView_unitId);
            adEnabled = ta.getBoolean(AttrIds.StyleableIds.AfBannerAdView_adEnabled, false);
        } finally {
            // The TypedArray is recycled in finally so it is returned even if initialisation
            // throws.
            ta.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new AdView per attach pairs with destroy in onDetachedFromWindow, so a view
        // re-attached after detaching gets a working ad.
        adView = new AdView(getContext());
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                scheduleRetry();
            }
        });
        addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Reapplies a flag that may have been set while detached, when there was no ad view to act
        // on.
        setAdEnabled(adEnabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (reloadTask != null) {
            removeCallbacks(reloadTask);
            reloadTask = null;
        }
        removeAllViews();
        // Reset so the next attach requests a new ad instead of showing the destroyed one.
        adLoaded = false;
    }

    public void setAdEnabled(boolean enabled) {
        adEnabled = enabled;
        // Before attachment only the flag is stored; onAttachedToWindow applies it.
        if (adView == null) return;

        if (!adEnabled) {
            adView.setVisibility(GONE);
        } else {
            loadAd();
        }
    }

    public void loadAd() {
        if (!adEnabled || adView == null) return;

        if (adLoaded) {
            adView.setVisibility(VISIBLE);
        } else {
            // Hidden until a request is actually sent, so the ad stays GONE while offline.
            adView.setVisibility(GONE);

            if (isNetworkAvailable()) {
                adView.setVisibility(VISIBLE);
                adView.loadAd(AdRequestFactory.buildRequest(getContext(), debuggable));
            } else {
                scheduleRetry();
            }
        }
    }

    private void scheduleRetry() {
        // At most one retry is pending; later failures while one waits add nothing.
        if (reloadTask != null) return;
        reloadTask = new Runnable() {
            @Override
            public void run() {
                // Cleared before loadAd so a failure inside it can schedule the next retry.
                reloadTask = null;
                loadAd();
            }
        };
        postDelayed(reloadTask, 5000L);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager mgr = (ConnectivityManager)
            getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (mgr != null) ? mgr.getActiveNetworkInfo() : null;
        // A missing connectivity service or no active network both count as offline.
        return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
    }
}
