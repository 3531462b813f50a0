// Stand-in for Google's ads SDK (play-services-ads), which no registry here serves. Only the
// members the app calls, under the names it calls them.
package com.google.android.gms.ads;

/**
 * Ad events; both do nothing unless overridden.
 */
public abstract class AdListener {

    /** An ad has loaded (onAdLoaded). */
    public void a() {
    }

    /** The load failed with the given error code (onAdFailedToLoad). */
    public void a(int errorCode) {
    }
}
