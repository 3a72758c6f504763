// Stand-in for Google Mobile Ads' MobileAds (minified o, as SongListFragment names it): not served
// here; initialising completes at once and rewarded videos never load.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Entry points of the ads SDK.
 */
public class o {

    private o() {
    }

    /** getRewardedVideoAdInstance(context): a new ad object each call. */
    public static com.google.android.gms.ads.b0.c_2 a(Context context) {
        return new com.google.android.gms.ads.b0.c_2();
    }

    /** initialize(context, listener): reports completion on the main looper. */
    public static void c(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }
}
