// Stand-in for Google Mobile Ads' reward.RewardedVideoAdListener: not served here.
package com.google.android.gms.ads.reward;

/**
 * Rewarded video callbacks.
 */
public interface RewardedVideoAdListener {

    void onRewarded(RewardItem item);

    void onRewardedVideoCompleted();

    void onRewardedVideoAdClosed();

    void onRewardedVideoStarted();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoAdLeftApplication();
}
