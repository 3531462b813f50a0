// Stand-in for Google's ads SDK (play-services-ads), which no registry here serves. Only the
// members the app calls, under the names it calls them.
package com.google.android.gms.internal;

/**
 * The SDK's marker annotation; it carries no behaviour.
 */
public @interface bfk {
}
