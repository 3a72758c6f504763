// Stand-in for Google Mobile Ads' InitializationStatus: not served here; the app reads nothing
// from it.
package com.google.android.gms.ads.initialization;

/**
 * The status handed to OnInitializationCompleteListener.
 */
public interface InitializationStatus {
}
