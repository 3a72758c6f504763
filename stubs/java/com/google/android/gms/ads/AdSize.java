// Stand-in for Google Mobile Ads' AdSize: not served here.
package com.google.android.gms.ads;

/**
 * A banner size in dp.
 */
public class AdSize {

    /** 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    /** The height in dp. */
    public int getHeight() {
        return height;
    }
}
