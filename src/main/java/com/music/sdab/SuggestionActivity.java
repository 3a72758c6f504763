/*
 * Runs a form where a user suggests a song by title, artist and description, with a Facebook
 * Audience Network banner and interstitial on the same screen. onCreate wires the views, the ads,
 * the OnlineNavigator helper and the progress dialog. The submit button checks the form and then
 * calls submitSuggestion, which runs a SuggestionCheckTask and reports its string result through
 * AlertBar. submitSuggestion and its callback use the navigator, the dialog, the interstitial and
 * the input fields, so it depends on onCreate having run first.
 */
package com.music.sdab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.music.utils.OnlineNavigator;

import app.callback.StringListCallback;
import app.net.task.SuggestionCheckTask;
import app.view.alert.AlertBar;

public class SuggestionActivity extends AppCompatActivity {
    private OnlineNavigator navigator;
    private ProgressDialog progressDialog;

    private EditText descriptionInput;
    private EditText titleInput;

    private EditText artistInput;

    /**
     * These are the content root and the activity itself, set in onCreate and passed to every
     * AlertBar shown on this screen.
     */
    View rootView;
    Activity activity;
    private InterstitialAd interstitialAd;
    private AdView adView;

    
    /**
     * Sends the form only when the navigator reports a network; the fields are cleared and success
     * is shown only when the task result is exactly "1", otherwise an error shows and the user's
     * input stays for another try.
     */
    public void submitSuggestion() {
        if (navigator.isOnline()) {
            (new SuggestionCheckTask(new StringListCallback() {
                @Override
                public void onStart() {
                    // Shows the loading dialog while the task runs; onResult dismisses it, or
                    // onDestroy does if the screen goes away first.
                    progressDialog.show();
                }

                @Override
                public void onResult(String data) {
                    // The result can arrive after the screen is destroyed; returning here keeps
                    // the callback away from the dismissed dialog, the destroyed ad and the old
                    // views.
                    if (isDestroyed()) {
                        return;
                    }
                    progressDialog.dismiss();
                    // Loading the interstitial on every result, success or error, ends with the ad
                    // on screen, because the listener set in onCreate calls show() as soon as it
                    // loads.
                    interstitialAd.loadAd();
                    // Any other reply, such as "0" or an empty string, is reported as a server
                    // error and the fields are kept.
                    if (data.equals("1")) {
                        titleInput.setText("");
                        artistInput.setText("");
                        descriptionInput.setText("");
                        AlertBar.make(rootView, activity, AlertBar.SUCCESS, getString(R.string.suggestion_completed), AlertBar.DEFAULT_POSITION, 2000).show();
                    } else {
                        AlertBar.make(rootView, activity, AlertBar.ERROR, getString(R.string.err_server), AlertBar.DEFAULT_POSITION, 2000).show();
                    }
                }
            }, navigator.buildSuggestionParams(titleInput.getText().toString(),
                    titleInput.getText().toString(), artistInput.getText().toString(),
                    descriptionInput.getText().toString()))).execute(new String[0]);
        } else {
            // Without a network nothing is sent: this branch shows the no-connection error and
            // starts loading the interstitial.
            AlertBar.make(rootView, activity, AlertBar.ERROR, getString(R.string.err_internet_not_conn), AlertBar.DEFAULT_POSITION, 2000).show();
            interstitialAd.loadAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        // Kept as a field so the anonymous listeners and callbacks can pass the activity to
        // AlertBar.
        activity = SuggestionActivity.this;
        rootView = findViewById(android.R.id.content);
        Button submitButton = (Button) findViewById(R.id.button_sugg_submit);

        // The Audience Network SDK is initialized before the banner and the interstitial below are
        // created.
        AudienceNetworkAds.initialize(this);

        // banner ad
        adView = new AdView(this, getString(R.string.facebook_banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();

        // interstitial ad
        interstitialAd = new InterstitialAd(this, getString(R.string.facebook_inter));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Shows the interstitial the moment it finishes loading, so each loadAd call ends
                // in a displayed ad; the other callbacks are empty, so a failed load shows
                // nothing.
                interstitialAd.show();
            }
            
            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });


        // The navigator supplies the network check, the request parameters, the window setup and
        // the submit button background used on this screen.
        this.navigator = new OnlineNavigator(this);
        this.navigator.setupWindow(getWindow());
        // A single dialog is reused for every submission; the task's onStart shows it and its
        // result dismisses it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.loading));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sugg);
        setSupportActionBar(toolbar);
        // Enables the toolbar's up arrow, which onOptionsItemSelected treats as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button submitBtn = findViewById(R.id.button_sugg_submit);
        Button ads_btn = findViewById(R.id.sugest_ads_btn);
        LinearLayout ads_layout = findViewById(R.id.sugest_ads_layout);

        this.descriptionInput = (EditText) findViewById(R.id.et_description);
        this.titleInput = (EditText) findViewById(R.id.et_title);
        this.artistInput = (EditText) findViewById(R.id.et_artist);
        submitBtn.setBackground(this.navigator.createButtonBackground(getResources().getColor(R.color.colorPrimary)));

        // The layout and its button open the same URL from resources in whatever app handles
        // ACTION_VIEW.
        ads_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.sugest_ads_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        ads_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.sugest_ads_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title is checked before the description, so when both are empty only the
                // title message shows; the artist field may be left empty.
                if (titleInput.getText().toString().equals("")) {
                    AlertBar.make(rootView, activity, AlertBar.ERROR, getString(R.string.enter_song_title), AlertBar.DEFAULT_POSITION, 2000).show();
                } else if (descriptionInput.getText().toString().equals("")) {
                    AlertBar.make(rootView, activity, AlertBar.ERROR, getString(R.string.enter_song_desc), AlertBar.DEFAULT_POSITION, 2000).show();
                } else {
                    // The result alert and the ad load come from submitSuggestion, once the
                    // result is known.
                    submitSuggestion();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // The banner and the interstitial are destroyed, and a submission's dialog is closed.
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and acts like the back key; super is still
        // called for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
