/*
 * Shows an ad consent form offering personalized and non-personalized ads, then reports back
 * through a SimpleCallback. showConsentForm builds the form and starts loading it asynchronously.
 * When loading finishes, the listener calls showForm. Both closing the form and a form error call
 * onDone, so the caller carries on either way. The form is stored in a field so that the later
 * load callback can reach it.
 */
package com.music.utils;

import android.content.Context;
import android.util.Log;

import app.callback.SimpleCallback;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.music.sdab.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
    private Context context;
    private ConsentForm consentForm;
    private SimpleCallback consentCallback;

    public ConsentManager(Context context, SimpleCallback callback) {
        this.context = context;
        consentCallback = callback;
    }

    /**
     * The null check covers a call that arrives before build has assigned the form.
     */
    private void showForm() {
        if (consentForm != null) {
            consentForm.show();
        }
    }

    /**
     * This reads only the debug-geography setting and makes no location lookup. It returns true
     * only when debug geography has been set to EEA.
     */
    public Boolean isInEea() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        return consentInformation.getDebugGeography() == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    public void showConsentForm() {
        // A malformed privacy URL is only logged, and the builder then receives null.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(context.getString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        ConsentForm.Builder builder = new ConsentForm.Builder(context, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                Log.d("consentStatus_form", consentStatus.toString());
                // The chosen status is only logged and never passed on, because the callback takes
                // no arguments.
                consentCallback.onDone();
            }
            @Override
            public void onConsentFormError(String s) {
                Log.d("errorDescription", s);
                consentCallback.onDone();
            }
            @Override
            public void onConsentFormLoaded() {
                showForm();
            }
            @Override
            public void onConsentFormOpened() { }
        });
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        consentForm = builder.build();
        consentForm.load();
    }
}
