// Stand-in for Google Mobile Ads' banner view base (BaseAdView, minified h_2 as SongDetailActivity
// names it): not served here; an ad never loads, so the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An empty banner view that can be added to a layout.
 */
public class h_2 extends FrameLayout {

    public h_2(Context context) {
        super(context);
    }
}
