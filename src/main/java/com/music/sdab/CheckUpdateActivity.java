package com.music.sdab;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Runs MainActivity's update check, whose toast or dialog shows over MainActivity; with no live
 * MainActivity it starts one, which checks on create.
 */
public class CheckUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.instance != null && !MainActivity.instance.isDestroyed()) {
            MainActivity.instance.checkForAppUpdate();
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
