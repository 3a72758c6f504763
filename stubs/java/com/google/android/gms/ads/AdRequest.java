// Stand-in for Google Mobile Ads' AdRequest: not served here; a request carries nothing.
package com.google.android.gms.ads;

/**
 * An ad request, made by its builder.
 */
public class AdRequest {

    private AdRequest() {
    }

    /**
     * AdRequest.Builder.
     */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
