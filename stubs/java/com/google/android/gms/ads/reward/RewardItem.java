// Stand-in for Google Mobile Ads' reward.RewardItem: not served here; the app reads nothing from it.
package com.google.android.gms.ads.reward;

/**
 * The reward handed to RewardedVideoAdListener.
 */
public interface RewardItem {
}
