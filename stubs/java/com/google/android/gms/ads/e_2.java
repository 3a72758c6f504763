// Stand-in for Google Mobile Ads' AdRequest under its minified name e_2 (SongDetailActivity,
// SongListFragment): not served here; a request carries nothing.
package com.google.android.gms.ads;

/**
 * An ad request, made by the nested builder.
 */
public class e_2 {

    private e_2() {
    }

    /**
     * AdRequest.Builder.
     */
    public static class a {

        /** build(). */
        public e_2 d() {
            return new e_2();
        }
    }
}
