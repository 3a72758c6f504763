// Stand-in for Google Mobile Ads' AdListener: not served here; since an ad never loads, its callback
// is never called.
package com.google.android.gms.ads;

/**
 * Ad event callbacks; only the one the app overrides.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
