// Stand-in for Google Mobile Ads' reward.RewardedVideoAd: not served here; an ad never loads.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * A rewarded video ad that never loads. A load made while a listener is set reports
 * onRewardedVideoAdFailedToLoad(3) (no fill) on the main looper; the app loads before it sets its
 * listener, so its first load ends quietly rather than starting its reload-on-failure loop.
 */
public class RewardedVideoAd {

    private RewardedVideoAdListener listener;

    public void loadAd(String adUnitId, AdRequest request) {
        RewardedVideoAdListener current = listener;
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(() -> current.onRewardedVideoAdFailedToLoad(3));
        }
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing: no ad is loaded. */
    public void show() {
    }
}
