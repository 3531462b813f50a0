// Stand-in for Google's ads SDK (play-services-ads), which no registry here serves. Only the
// members the app calls, under the names it calls them.
package com.google.android.gms.internal;

import android.util.Log;

/**
 * The SDK's logger.
 */
public final class jn {

    private jn() {
    }

    /** Logs an error. */
    public static void b(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
