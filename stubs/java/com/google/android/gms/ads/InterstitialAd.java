// Stand-in for Google Mobile Ads' InterstitialAd: not served here; an ad never loads.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * An interstitial ad that never loads.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Loads nothing: no ad is served. */
    public void loadAd(AdRequest request) {
    }

    /** No ad loads, so the listener is never called. */
    public void setAdListener(AdListener listener) {
    }
}
