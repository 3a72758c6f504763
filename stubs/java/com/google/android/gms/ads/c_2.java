// Stand-in for Google Mobile Ads' AdListener (minified c_2, as SongDetailActivity names it): not
// served here; since an ad never loads, its callback is never called.
package com.google.android.gms.ads;

/**
 * Ad event callbacks; only the one the app overrides.
 */
public abstract class c_2 {

    /** The no-arg ad event callback the app overrides. */
    public void P() {
    }
}
