// Stand-in for the Google consent SDK's ConsentInformation: not served here; no debug geography is
// set, so the user does not count as in the EEA.
package com.google.ads.consent;

import android.content.Context;

/**
 * The consent state of the app.
 */
public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public DebugGeography getDebugGeography() {
        return DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
    }
}
