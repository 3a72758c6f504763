// Stand-in for the Google consent SDK's ConsentForm: not served here. Loading reports the form
// loaded; showing reports it opened, then closed with ConsentStatus.UNKNOWN, each on the main looper.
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

    /** Reports onConsentFormLoaded. */
    public void load() {
        post(listener::onConsentFormLoaded);
    }

    /** Reports onConsentFormOpened, then onConsentFormClosed(UNKNOWN, false). */
    public void show() {
        post(() -> {
            listener.onConsentFormOpened();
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

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
