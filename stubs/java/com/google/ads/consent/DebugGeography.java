// Stand-in for the Google consent SDK's DebugGeography: not served here.
package com.google.ads.consent;

/**
 * The debug geography a consent check pretends to run in.
 */
public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
