// Stand-in for Google's ads SDK (play-services-ads), which no registry here serves. Only the
// members the app calls.
package com.google.android.gms.ads;

/**
 * Ad events; both do nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
