// Stand-in for the Google consent SDK's ConsentForm (with the minified names ConsentManager calls):
// not served here. Loading reports the form loaded; showing reports it opened, then closed with
// ConsentStatus.UNKNOWN, each on the main looper.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * A consent form that shows nothing and closes at once.
 */
public class ConsentForm {

    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    /** load(): reports onConsentFormLoaded. */
    public void m() {
        post(listener::c);
    }

    /** show(): reports onConsentFormOpened, then onConsentFormClosed(UNKNOWN, false). */
    public void n() {
        post(() -> {
            listener.d();
            listener.onConsentFormClosed(ConsentStatus.UNKNOWN, false);
        });
    }

    private void post(Runnable runnable) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * ConsentForm.Builder.
     */
    public static class Builder {

        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** withPersonalizedAdsOption(). */
        public Builder j() {
            return this;
        }

        /** withNonPersonalizedAdsOption(). */
        public Builder i() {
            return this;
        }

        /** build(). */
        public ConsentForm g() {
            return new ConsentForm(listener);
        }
    }
}
