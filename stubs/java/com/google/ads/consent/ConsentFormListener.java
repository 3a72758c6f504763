// Stand-in for the Google consent SDK's ConsentFormListener (with the minified names ConsentManager
// overrides): not served here.
package com.google.ads.consent;

/**
 * Consent form callbacks.
 */
public abstract class ConsentFormListener {

    /** onConsentFormLoaded(). */
    public void c() {
    }

    /** onConsentFormOpened(). */
    public void d() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
