// Stand-in for Google Mobile Ads' reward.RewardItem (minified b0.b, as SongListFragment names it):
// not served here; the app reads nothing from it.
package com.google.android.gms.ads.b0;

/**
 * The reward handed to RewardedVideoAdListener.
 */
public interface b {
}
