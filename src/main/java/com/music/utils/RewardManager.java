package com.music.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the date from which the next rewarded video may play: today until a reward is granted,
 * then tomorrow, so at most one rewarded video plays a day.
 */
public class RewardManager {
    private static final String PREFS_NAME = "reward";
    private static final String KEY_LAST_AD_DATE = "last_ad_date";

    private final SharedPreferences prefs;

    public RewardManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getLastAdDate() {
        String date = prefs.getString(KEY_LAST_AD_DATE, null);
        // Only a reward granted today still holds the video back; an older stored date has passed.
        return AppConfig.getTomorrowDate().equals(date) ? date : AppConfig.getCurrentDate();
    }

    public void grantReward() {
        prefs.edit().putString(KEY_LAST_AD_DATE, AppConfig.getTomorrowDate()).apply();
    }
}
