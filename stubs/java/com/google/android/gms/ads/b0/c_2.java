// Stand-in for Google Mobile Ads' reward.RewardedVideoAd (minified b0.c_2, as SongListFragment
// names it): not served here; an ad never loads.
package com.google.android.gms.ads.b0;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.e_2;

/**
 * A rewarded video ad that never loads. A load made while a listener is set reports
 * onRewardedVideoAdFailedToLoad(3) (no fill) on the main looper; the app loads before it sets its
 * listener, so its first load ends quietly rather than starting its reload-on-failure loop.
 */
public class c_2 {

    private d_2 listener;

    /** loadAd(adUnitId, request). */
    public void a(String adUnitId, e_2 request) {
        d_2 current = listener;
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(() -> current.s0(3));
        }
    }

    /** setRewardedVideoAdListener(listener). */
    public void b(d_2 listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing: no ad is loaded. */
    public void show() {
    }
}
