// Stand-in for Google's ads SDK (play-services-ads), which no registry here serves. Only the
// members the app calls, under the names it calls them.
package com.google.android.gms.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Holds an ad view's listener, sizes and unit id.
 */
public final class ark {

    private AdListener adListener;
    private AdSize[] adSizes;
    private String adUnitId;

    /** getAdListener */
    public AdListener b() {
        return adListener;
    }

    /** getAdSize: the first of the sizes, or null. */
    public AdSize c() {
        return adSizes != null && adSizes.length > 0 ? adSizes[0] : null;
    }

    /** getAdUnitId */
    public String e() {
        return adUnitId;
    }

    /** setAdListener */
    public void a(AdListener adListener) {
        this.adListener = adListener;
    }

    /** setAdSizes */
    public void a(AdSize[] adSizes) {
        this.adSizes = adSizes;
    }

    /** setAdUnitId */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
