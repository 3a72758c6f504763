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
        return prefs.getString(KEY_LAST_AD_DATE, AppConfig.getCurrentDate());
    }

    public void grantReward() {
        prefs.edit().putString(KEY_LAST_AD_DATE, AppConfig.getTomorrowDate()).apply();
    }
}
