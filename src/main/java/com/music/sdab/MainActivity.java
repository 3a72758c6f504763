/*
 * Hosts the player's main screen: a navigation drawer whose items either swap library fragments
 * into the R.id.fragment container through switchFragment or start other activities. onCreate
 * builds the screen in a fixed order: it inflates the content, starts the remote update check,
 * chooses between the connected and offline branches, sets up the banner and interstitial ads, and
 * then assigns fragmentManager before the Dashboard is first shown. onBackPressed walks a chain of
 * drawer, dialog, player panel and back stack before it offers to exit. The ad objects and adTimer
 * are shared by the ad callbacks and onDestroy, which releases them and may stop playback.
 */
package com.music.sdab;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.music.utils.AppConfig;
import com.music.utils.ConnectionUtils;
import com.music.utils.OnlineNavigator;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import app.ui.library.DashboardFragment;
import app.ui.library.DownloadFragment;
import app.ui.library.FavoriteSongsFragment;
import app.ui.library.MyPlaylistFragment;
import app.ui.library.ProductionFragment;
import app.ui.library.RecentSongsFragment;
import app.ui.library.SongListFragment;
import app.ui.library.AlbumListFragment;
import app.ui.library.AlbumsByProductionFragment;
import app.ui.library.ArtistFragment;
import app.ui.library.CategoryFragment;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main activity of the player application.
 * It implements navigation between the user interface fragments.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, EventListener {

    /**
     * Static handle to the current activity, set in onCreate and cleared in onDestroy only while
     * it still points at this instance, so an older activity being destroyed cannot clear a newer
     * one.
     */
    public static MainActivity instance;
    /**
     * Assigned in onCreate just before showDefaultFragment; switchFragment and onBackPressed both
     * depend on it being set.
     */
    private FragmentManager fragmentManager;
    /**
     * Created in onCreate; its listener shows the ad as soon as a load finishes, so every loadAd
     * call here leads to a display.
     */
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    /**
     * Created lazily on the first interstitial dismissal and reused for all later reload tasks;
     * onDestroy cancels it.
     */
    private Timer adTimer;

    /**
     * Builds a dialog asking the user to connect to the internet.
     */

    private void showNoInternetDialog() {

        // Not cancelable, so the dialog can only be left through one of its two buttons.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(" Please connect to the internet");
        dialog.setCancelable(false);

        // Connect opens AboutActivity; Cancel takes no action beyond closing the dialog.
        dialog.setPositiveButton("Connect", (dia, which) -> {
            startActivity(new Intent(MainActivity.this, AboutActivity.class));
        });

        dialog.setNegativeButton("Cancel", (dia, which) -> {
        });
    }

    /**
     * The method shows an "Exit" dialog if the app was in Dashboard.
     */
    private void showExitDialog() {

        AlertDialog.Builder dialog;

        // From Lollipop on, the dialog uses the ThemeDialog style; older versions get the default
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(this, R.style.ThemeDialog);
        } else {
            dialog = new AlertDialog.Builder(this);
        }

        dialog.setTitle(getString(R.string.exit));
        dialog.setMessage(getString(R.string.sure_exit));

        // Exit finishes only this activity, which runs onDestroy and its ad and player cleanup.
        dialog.setPositiveButton(getString(R.string.exit), (dia, which) -> {
            exitApp(dia, which);
        });

        dialog.setNegativeButton(getString(R.string.cancel), (dia, which) -> {
        });

        // An AlertDialog.Builder holds one negative button, so this call takes the place of the
        // Cancel button set just above, and the dialog offers Exit and Rate.
        dialog.setNegativeButton(getString(R.string.rateapp), (dia, which) -> {
            openRatingPage(dia, which);
        });

        dialog.show();

    }


    /**
     * The method exit our app on correct button.
     */
    private void exitApp(DialogInterface dialog, int which) {
        this.finish();
    }

    /**
     * An method to show play store for app rating
     */
    private void openRatingPage(DialogInterface dialog, int which) {

        String packageName = getPackageName();

        // Tries the Play Store app's market scheme first; if no activity handles it, the same
        // package id is opened as a web page instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void showDefaultFragment() {

        // The title equals the dashboard string, so switchFragment takes its replace path and adds
        // no back stack entry.
        Fragment fragment = new DashboardFragment();
        String title = getResources().getString(R.string.dashboard);
        switchFragment(fragment, title);
        // Marks Home in the drawer so the highlight matches the shown fragment.
        navigationView.setCheckedItem(R.id.nav_home);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Fragment ftm;
        int titleId;

        // Fragment items go through switchFragment with a localized title, which becomes the
        // fragment's tag and back stack name; the update, settings and suggestion items start
        // separate activities instead.
        switch (item.getItemId()) {
            case R.id.nav_home:
                ftm = new DashboardFragment();
                titleId = R.string.dashboard;
                switchFragment(ftm, getString(titleId));
                break;
            case R.id.nav_allsongs:
                ftm = SongListFragment.newInstance("", "layout_tab_new");
                titleId = R.string.all_songs;
                switchFragment(ftm, getString(titleId));
                break;

            case R.id.nav_production:
                ftm = new ProductionFragment();
                titleId = R.string.production;
                switchFragment(ftm, getString(titleId));
                break;

            case R.id.nav_albums:
                ftm = new AlbumListFragment();
                titleId = R.string.albums;
                switchFragment(ftm, getString(titleId));
                break;

            case R.id.nav_artist:
                ftm = new ArtistFragment();
                titleId = R.string.artist;
                switchFragment(ftm, getString(titleId));
                break;

            case R.id.nav_category:
                ftm = new CategoryFragment();
                titleId = R.string.categories;
                switchFragment(ftm, getString(titleId));
                break;

            case R.id.nav_favourite:
                ftm = new FavoriteSongsFragment();
                titleId = R.string.favourite;
                switchFragment(ftm, getString(titleId));
                break;
            case R.id.nav_recent:
                ftm = new RecentSongsFragment();
                titleId = R.string.recent;
                switchFragment(ftm, getString(titleId));
                break;
            case R.id.nav_myplaylist:
                ftm = new MyPlaylistFragment();
                titleId = R.string.myplaylist;
                switchFragment(ftm, getString(titleId));
                break;

            case R.id.nav_downloads:
                // Without storage permission nothing is switched and the drawer only closes.
                if (ConnectionUtils.hasStoragePermission(context)) {
                    ftm = new DownloadFragment();
                    titleId = R.string.downloads;
                    switchFragment(ftm, getString(titleId));
                }
                break;

            case R.id.nav_check_update:
                Intent intent = new Intent(this, CheckUpdateActivity.class);
                startActivity(intent);

                break;

            case R.id.nav_settings:
                Intent settingsPage = new Intent(this, SettingActivity.class);
                startActivity(settingsPage);

                // Loading the interstitial also shows it, because the listener set in onCreate
                // calls show() in onAdLoaded.
                interstitialAd.loadAd();

                break;

            case R.id.nav_suggest:
                Intent suggestionPage = new Intent(this, SuggestionActivity.class);
                startActivity(suggestionPage);
                break;

            default:
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 1234 are only logged, split on RESULT_OK; every other request
        // code goes to the superclass.
        if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                Log.i(MainActivity.class.getSimpleName(), "Update flow completed! Result code: " + resultCode);
            } else {
                Log.e(MainActivity.class.getSimpleName(), "Update flow failed! Result code: " + resultCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The drawer is closed first so back never leaves a screen
        // while the menu is open.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        } else if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (fragmentManager.getBackStackEntryCount() != 0) {
            // Back stack branch: the title to restore is chosen from which fragment is found by
            // tag, and allowSuper decides whether the default pop happens at all.
            String title = null;
            boolean allowSuper = true;

            // Looks up the Production screen by its tag, which switchFragment sets to the
            // production string.
            Fragment f = fragmentManager.findFragmentByTag(getString(R.string.production));

            if (f instanceof ProductionFragment) {

                title = getString(R.string.tab_new);

            } else {
                // A fragment tagged production_album means the user is inside a production's
                // albums.
                f = fragmentManager.findFragmentByTag("production_album");

                if (f instanceof AlbumsByProductionFragment) {
                    allowSuper = false;

                    // Instead of popping, the albums view is replaced by a fresh Production
                    // screen, because switchFragment clears the back stack first.
                    switchFragment(new ProductionFragment(), getString(R.string.production));
                } else {
                    // Takes the fragment at the index equal to the back stack count; with one
                    // entry that is get(1), the second fragment in the list, whose tag becomes the
                    // title.
                    f = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount());
                    title = f.getTag();
                }
            }

            // An empty or null title falls back to the tab_new string before super pops the top
            // entry.
            if (allowSuper) {
                navigationView.setCheckedItem(R.id.nav_home);

                if (getSupportActionBar() != null) {

                    if (title == null || title.equals("")) {
                        title = getString(R.string.tab_new);
                    }
                    getSupportActionBar().setTitle(title);
                }
                super.onBackPressed();
            }

        } else {
            // Reached only with no drawer, dialog, expanded panel or back stack entry, i.e. at the
            // root screen.
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before any view work so other code can reach the activity while it starts.
        instance = this;
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // content_main is inflated into the content_frame container that the inherited layout
        // provides.
        getLayoutInflater().inflate(R.layout.content_main, contentFrameLayout);
        LinearLayout topbar_homeview = (LinearLayout) findViewById(R.id.topbarview_home);
        LinearLayout bannerlayout = (LinearLayout) findViewById(R.id.banner_container2);

        contentView = findViewById(android.R.id.content);
        reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(this);

        reviewManager.requestReviewFlow().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<ReviewInfo>() {
            @Override
            public void onSuccess(ReviewInfo reviewInfo) {
            }
        });

        ImageView iv_download = (ImageView) findViewById(R.id.iv_download);

        // The update check is asynchronous; its dialog or toast appears once the remote config
        // fetch completes.
        checkForAppUpdate();

        // A connected device gets the connect prompt and an offline one gets the downloads screen;
        // the prompt is built but show() is never called on it, so nothing is shown.
        if (isNetworkConnected()) {

            showNoInternetDialog();

        } else {

            Toast.makeText(this, "No ConnectionYou can listening music downloaded", Toast.LENGTH_LONG).show();

            // The Downloads screen is switched in 2000 ms later on the main looper, after onCreate
            // has set fragmentManager, and only when storage permission is held.
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (ConnectionUtils.hasStoragePermission(context)) {

                        Fragment frag = new DownloadFragment();
                        switchFragment(frag, getString(R.string.downloads));
                    }

                }
            }, 2000);
        }

        // The Audience Network SDK is initialized before any ad object is created.
        AudienceNetworkAds.initialize(this);
        bannerAd = new AdView(this, getString(R.string.facebook_banner), AdSize.BANNER_HEIGHT_50);

        // Same container as bannerlayout above; the banner view is added to it before its first
        // load.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container2);

        // Add banner in the layout
        adContainer.addView(bannerAd);
        bannerAd.loadAd();

        interstitialAd = new InterstitialAd(this, getString(R.string.facebook_inter));
        interstitialAd.loadAd();

        // The listener is attached after the first loadAd call, so it has to be in place before
        // that load completes for the auto-show to happen.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Shows the interstitial as soon as it loads.
                interstitialAd.show();

            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Toast.makeText(context.getApplicationContext(), "on Interstitial Displayed", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

                // After a dismissal the banner reloads in 60 s (60 * 1000 ms) and the interstitial
                // in 120 s; each reload shows again, so the cycle repeats while the activity
                // lives. One timer serves every dismissal, and onDestroy cancels it.
                if (adTimer == null) {
                    adTimer = new Timer();
                }
                adTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on a background thread, so the banner view reloads on
                        // the main thread.
                        runOnUiThread(() -> bannerAd.loadAd());
                    }
                }, 60 * 1000);

                adTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        interstitialAd.loadAd();
                    }
                }, 120 * 1000);
            }
        });

        // Static flag that this activity turns on here and resets in onDestroy.
        AppConfig.isDarkMode = true;

        new OnlineNavigator(this).setupWindow(getWindow());

        // Must come before showDefaultFragment, which reaches fragmentManager through
        // switchFragment.
        fragmentManager = getSupportFragmentManager();
        navigationView.setNavigationItemSelectedListener(this);

        showDefaultFragment();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Called by the inflater for each inflated view, so appUpdateManager is recreated, with
        // the newest one replacing the last.
        appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(context);
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        // Ads are destroyed and the timer cancelled first, so no reload task is left to touch a
        // released ad.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (adTimer != null) {
            adTimer.cancel();
        }
        if (instance == this) {
            instance = null;
        }
        AppConfig.isDarkMode = false;

        // If the player exists and getPlayWhenReady() is false, playback is stopped when the
        // activity goes, so no player service outlives the main screen in that state.
        if (PlayerService.player != null && !PlayerService.player.getPlayWhenReady()) {
            Intent stopIntent = new Intent(this.getApplicationContext(), PlayerService.class);
            stopIntent.setAction("action.ACTION_STOP");
            startService(stopIntent);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Created in onCreate; review info is requested there.
     */
    com.google.android.play.core.review.ReviewManager reviewManager;
    private com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
    View contentView;
    /**
     * Shared between checkForAppUpdate and getUpdateConfigValue; it is only read after a fetch.
     */
    FirebaseRemoteConfig remoteConfig;
    /**
     * Kept as a field so the dialog built in the fetch callback can be referenced afterwards.
     */
    UpdateDialog updateDialog;

    /**
     * Sets local defaults, fetches remote config, and on success compares the latest and forced
     * version values with 31 to pick between an update dialog and a toast.
     */
    public void checkForAppUpdate() {
        String packageName = this.getPackageName();
        // Raw map shared with getUpdateConfigValue as the fallback source for each key; update_url
        // is stored as a Uri while the other values are strings.
        HashMap defaultConfig = new HashMap();
        defaultConfig.put("update_title", "Update Available");
        defaultConfig.put("update_description", "A new version of the application is available please click below to update the latest version.");
        defaultConfig.put("update_url", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        defaultConfig.put("force_update_version", "31");
        defaultConfig.put("latest_version", "31");
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        configSettings.setDeveloperModeEnabled(false);
        this.remoteConfig.setConfigSettings(configSettings.build());
        remoteConfig.setDefaults(defaultConfig);
        // A cache expiration of 0 seconds asks Firebase for fresh values on every call.
        remoteConfig.fetch(0)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Fetched values are activated before reading, so getString returns
                            // them rather than the previous set.
                            remoteConfig.activateFetched();
                            String updateTitle = getUpdateConfigValue("update_title", defaultConfig);
                            String updateDescription = getUpdateConfigValue("update_description", defaultConfig);
                            String updateUrl = getUpdateConfigValue("update_url", defaultConfig);
                            String updateForceUpdateVersion = getUpdateConfigValue("force_update_version", defaultConfig);
                            String updateLatestVersion = getUpdateConfigValue("latest_version", defaultConfig);
                            // Both values must parse as ints; Integer.parseInt throws
                            // NumberFormatException for any other text.
                            int forceUpdateVersionCode = Integer.parseInt(updateForceUpdateVersion);
                            int latestVersionCode = Integer.parseInt(updateLatestVersion);

                            // Example: latest 32 and force 31 gives a cancelable dialog; force 32
                            // makes isCancelable false; latest 31 only shows a toast; below 31
                            // nothing happens.
                            if (latestVersionCode > 31) {
                                boolean isCancelable = forceUpdateVersionCode <= 31;
                                updateDialog = new UpdateDialog(MainActivity.this, updateTitle, updateUrl, updateDescription, isCancelable);
                                // The dialog itself always ignores back and outside touches;
                                // isCancelable only reaches UpdateDialog through its constructor.
                                updateDialog.setCancelable(false);

                                updateDialog.show();
                                // The window exists only after show(), so the full-width layout is
                                // set afterwards.
                                Window window = updateDialog.getWindow();
                                window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                            } else if (latestVersionCode == 31) {
                                Toast.makeText(MainActivity.this, "The latest version", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Fetch Failed", Toast.LENGTH_SHORT).show();
                        }
                    }

                });

    }

    /**
     * Returns the remote string when it is non-empty, otherwise the map value for the key cast to
     * String; a key missing from the map gives null.
     */
    public String getUpdateConfigValue(String key, HashMap<String, Object> defaultConfig) {
        String updateConfigValue = remoteConfig.getString(key);
        if (!TextUtils.isEmpty(updateConfigValue))
            return updateConfigValue;
        String defaultValue = (String) defaultConfig.get(key);
        return defaultValue;
    }


    /**
     * True only when an active network exists and reports both connected and available; no active
     * network gives false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected() && networkInfo.isAvailable();
        }
        return false;
    }

    /**
     * Method to switch between the fragments on the container layout.
     *
     * @param frag  the fragment, which will be displayed on the container.
     * @param title a string title of the fragment
     */
    public void switchFragment(Fragment frag, String title) {
        // Pops the back stack once per entry counted at loop start; since getBackStackEntryCount()
        // is re-read each pass while pops are async, the count shrinks as the index grows, so not
        // every entry is necessarily removed before the new transaction.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        // A new transaction is started after the pops are queued, so it commits after them.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if (!title.equals(getString(R.string.dashboard))) {
            // The Dashboard, found by its tag: the list also holds its tabs' fragments.
            transaction.hide(fragmentManager.findFragmentByTag(getString(R.string.dashboard)));
            // Other screens are added on top of the hidden Dashboard and pushed with the title as
            // both tag and back stack name, so back returns to the Dashboard.
            transaction.add(R.id.fragment, frag, title);
            transaction.addToBackStack(title);
        } else {
            // The Dashboard replaces the container contents and adds no back stack entry.
            transaction.replace(R.id.fragment, frag, title);
        }
        transaction.commit();

        // The action bar title follows the switch; without an action bar it is left alone.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        // An expanded player panel collapses so the new screen is visible.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {

            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

}
