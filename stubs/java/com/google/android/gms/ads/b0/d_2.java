// Stand-in for Google Mobile Ads' reward.RewardedVideoAdListener (minified b0.d_2, as
// SongListFragment names it, with its minified callback names): not served here.
package com.google.android.gms.ads.b0;

/**
 * Rewarded video callbacks, the ones SongListFragment overrides.
 */
public interface d_2 {

    /** onRewarded(item). */
    void c1(b item);

    void onRewardedVideoCompleted();

    /** A no-arg callback after which the app loads a fresh ad (closed). */
    void W0();

    void b1();

    /** onRewardedVideoAdFailedToLoad(errorCode). */
    void s0(int errorCode);

    void J();

    void Y0();

    /** A no-arg callback after which the app loads a fresh ad. */
    void A0();
}
