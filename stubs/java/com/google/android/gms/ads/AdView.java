// Stand-in for Google Mobile Ads' AdView: not served here; an ad never loads, so the view stays
// empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner view that never shows an ad.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Loads nothing: no ad is served. */
    public void loadAd(AdRequest request) {
    }
}
