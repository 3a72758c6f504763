// Stand-in for the Google consent SDK's ConsentStatus: not served here.
package com.google.ads.consent;

/**
 * The user's ad consent.
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
