package com.music.sdab;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: the first launch opens the tips, later ones the opening ad; from the notification
 * ("isnoti") it brings MainActivity back to the front.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("isnoti", false)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            WelcomePrefs welcomePrefs = new WelcomePrefs(this);
            if (welcomePrefs.isFirstTimeLaunch()) {
                welcomePrefs.setFirstTimeLaunch(false);
                startActivity(new Intent(this, TipActivity.class));
            } else {
                startActivity(new Intent(this, AdvertingOpenAppActivity.class));
            }
        }
        finish();
    }
}
