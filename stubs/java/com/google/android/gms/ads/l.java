// Stand-in for Google Mobile Ads' InterstitialAd (minified l, as SongDetailActivity names it): not
// served here; an ad never loads.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * An interstitial ad that never loads.
 */
public class l {

    public l(Context context) {
    }

    /** setAdUnitId(id). */
    public void e(String adUnitId) {
    }

    /** loadAd(request): loads nothing. */
    public void b(e_2 request) {
    }

    /** setAdListener(listener): no ad loads, so the listener is never called. */
    public void c(c_2 listener) {
    }
}
