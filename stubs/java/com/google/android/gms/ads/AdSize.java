// Stand-in for Google Mobile Ads' AdSize: not served here.
package com.google.android.gms.ads;

/**
 * A banner size in dp.
 */
public class AdSize {

    /** BANNER: 320 x 50 dp. */
    public static final AdSize m = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    /** getHeight() in dp. */
    public int a() {
        return height;
    }
}
