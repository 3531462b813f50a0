// Stand-in for Google's ads SDK (play-services-ads), which no registry here serves. Only the
// members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

    private MobileAds() {
    }

    /** There is no ad network to register the app id with here, so it is logged. */
    public static void initialize(Context context, String appId) {
        Log.i("Ads", "Initialized for " + appId + "; no ad network is reachable");
    }
}
