/*
 * Builds the screen in onCreate and handles the toolbar's up arrow in onOptionsItemSelected by
 * finishing, so the user goes back to the previous screen rather than to a declared parent.
 */
package com.music.sdab;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Settings screen: a toolbar with up navigation and the entry that opens AboutActivity.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.setting_toolbar);
        // This must come first: getSupportActionBar returns null until a toolbar is set, and the
        // next two lines would then throw.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.setting_about).setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // True marks the up press as handled.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
