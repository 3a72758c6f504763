/*
 * Holds process-wide settings and runtime state as public static fields that other classes read
 * and write directly. These cover the playback queue and player flags, paging, the request
 * timeout, database naming and ad configuration. Two helpers format today's and tomorrow's dates
 * as day-month-year strings. The ad unit IDs are resolved once, at class initialization, from app
 * resources through MyApp.getInstance(). So the app instance must exist before anything first
 * touches this class.
 */
package com.music.utils;

import android.content.Context;

import app.model.AdvertiseItem;
import app.model.Song;

import com.music.sdab.MyApp;
import com.music.sdab.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppConfig implements Serializable {
    public static String appTitle;
    public static AdvertiseItem homeAd;
    public static Context currentActivity = null;
    public static String cachedCountry;
    public static String accessToken;
    public static Boolean isRated = false;
    public static int currentSongIndex = 0;
    public static Boolean isFirstRun = true;
    public static String queueSource = "";

    /**
     * The shared song list is created once and is never replaced here, so callers all see the same
     * list instance.
     */
    public static ArrayList<Song> songs = new ArrayList<>();

    static {
        new ArrayList<>();
    }

    public static Boolean isRepeatOneOn = false;
    public static Boolean isShuffleOn = false;
    public static Boolean isSongLoaded = false;
    public static Boolean isDarkMode = false;
    public static Boolean isOnlineQueue = true;
    public static Boolean isDownloadQueued = false;
    public static Boolean isDownloadEnabled = true;
    /**
     * Kept as a string, so callers have to parse it before using it as a number.
     */
    public static String maxFreeSongs = "30";

    /**
     * The pattern dd-MMM-yyyy gives a two-digit day, the month as a short name in the default
     * locale's language, and a four-digit year, joined by hyphens.
     */
    public static String getCurrentDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }
    /**
     * Adding one to DAY_OF_YEAR lets Calendar roll over month and year, so the last day of a month
     * yields the first of the next. The formatter has no explicit locale, so it falls back to the
     * default one.
     */
    public static String getTomorrowDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrow = calendar.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        String tomorrowAsString = dateFormat.format(tomorrow);
        return tomorrowAsString;
    }

    public static String currentSongId = "0";
    public static String currentPlaylistId = "0";
    public static String lastPlayedId = "0";

    public static String selectedSongId = "0";

    //Timeout
    public static int requestTimeoutMs = 35000; // 35 seconds timeout
    public static int adPosition = 0; // The list row that shows an ad

    public static int downloadCount = 0;

    // Change this to change version of what we want to display
    public static String configVersion = "1";

    public static int pageSize = 10;
    public static int offset = 0;

    public static int columnCount = 4;

    public static String apiBaseUrl = "http://203.0.113.10/api/v10";

    // Change this to change database version, dbName, dbBaseName
    public static int dbVersion = 31;
    public static String databaseName = "sdabmuisc.db";
    public static String databaseBaseName = "sdabmuisc";

    // AdMob Advert Codes
    private static final Boolean isTestMode = false;
    public static Boolean showAds = true;

    static {
        MyApp.getInstance().getResources().getString(R.string.admob_app_id);
    }

    /**
     * isTestMode is a constant false, so each of these three IDs comes from string resources. That
     * lookup runs during static initialization, so a null MyApp instance at that point makes class
     * loading fail.
     */
    public static final String bannerAdUnitId = isTestMode ? "ca-app-pub-3940256099942544/6300978111" : MyApp.getInstance().getResources().getString(R.string.admob_app_banner);
    public static final String interstitialAdUnitId = isTestMode ? "ca-app-pub-3940256099942544/1033173712" : MyApp.getInstance().getResources().getString(R.string.admob_app_inter);
    public static final String videoAdUnitId = isTestMode ? "ca-app-pub-3940256099942544/5224354917" : MyApp.getInstance().getResources().getString(R.string.admob_app_video);

    /**
     * These load flags all start as true.
     */
    public static Boolean isBannerLoaded = true;
    public static Boolean isInterstitialLoaded = true;
    public static Boolean isVideoLoaded = true;
    public static Boolean isAdReady = true;
}
