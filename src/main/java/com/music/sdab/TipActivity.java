/*
 * Shows a full-screen, swipeable set of tips in a ViewPager, with a TabLayout as the page
 * indicator, built from a fixed list of eight TipItems. Selecting the second-to-last tab shows a
 * swipe hint. Selecting the last tab runs a slide-in animation and reveals the start button.
 * Pressing start records in shared preferences that the tips were opened, opens MainActivity and
 * closes this screen, and a separate button opens a video list URL from resources.
 */
package com.music.sdab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class TipActivity extends AppCompatActivity {
    ViewPager viewPager;
    TipPagerAdapter adapter;
    TabLayout tabLayout;
    Button startButton;
    Button watchButton;
    TextView swipeText;

    /**
     * Gives the last page a staggered entrance: each child of R.id.one starts shifted right and
     * slightly faded, then slides into place over one second. The offset grows by half for each
     * child, so with a 40 px base the children start at 40, 60 and 90 px, and the later ones
     * travel further in the same time.
     */
    private void animateIn() {
        int transitionDuration = 1000;
        swipeText.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.INVISIBLE);
        final ViewGroup introView = (ViewGroup) findViewById(R.id.one);
        int numViews = introView.getChildCount();
        float initialOffset = getResources().getDimensionPixelSize(R.dimen.offset);
        final Interpolator interpolator =
                AnimationUtils.loadInterpolator(this, android.R.interpolator.linear_out_slow_in);
        for (int i = 0; i < numViews; i++) {
            final View view = introView.getChildAt(i);
            view.setVisibility(View.VISIBLE);
            view.setTranslationX(initialOffset);
            view.setAlpha(0.85f);
            view.animate().translationX(0).translationY(0).alpha(1f)
                    .setInterpolator(interpolator).setDuration(transitionDuration).start();
            initialOffset *= 1.5;
        }
    }

    /**
     * Reverses the visibility that animateIn sets, so swiping back from the last tip brings back
     * the hint and the tabs and removes the start button; the animated children keep their final
     * position.
     */
    private void showSwipeHint() {
        swipeText.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stores Opened=true in the private "Pre" preferences; apply() writes to disk in the
     * background, but the new value is readable at once.
     */
    private void markOpened() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("Pre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("Opened", true);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tip);

        swipeText = (TextView) findViewById(R.id.Swipe);
        startButton = (Button) findViewById(R.id.Start);
        tabLayout = (TabLayout) findViewById(R.id.Tab);
        watchButton = (Button) findViewById(R.id.watch);
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.yt_tip_list)));
                startActivity(intent);
            }
        });

        // Tip List
        final List<TipItem> items = new ArrayList<>();
        // Only the first tip has a top text; the others pass an empty string, so their top label
        // shows nothing.
        items.add(new TipItem(getString(R.string.new_tip), getString(R.string.lang_tip), getString(R.string.lang_dec), R.drawable.translate_icon));
        items.add(new TipItem("", getString(R.string.one_title), getString(R.string.one_desc), R.mipmap.suggest));
        items.add(new TipItem("", getString(R.string.two_title), getString(R.string.two_desc), R.drawable.settings_icon));
        items.add(new TipItem("", getString(R.string.three_title), getString(R.string.three_desc), R.drawable.download_icon));
        items.add(new TipItem("", getString(R.string.four_title), getString(R.string.four_desc), R.drawable.about_icon));
        items.add(new TipItem("", getString(R.string.five_title), getString(R.string.five_desc), R.drawable.fav_icon));
        items.add(new TipItem("", getString(R.string.six_title), getString(R.string.six_desc), R.drawable.playlist_icon));
        items.add(new TipItem("", getString(R.string.seven_title), getString(R.string.seven_desc), R.drawable.version));

        viewPager = (ViewPager) findViewById(R.id.viewPagerTip);
        adapter = new TipPagerAdapter(this, items);
        viewPager.setAdapter(adapter);
        // sets tablayout indicator to viewpager
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            // With eight items, position 7 runs animateIn and position 6 shows the hint; positions
            // 0 to 5 change nothing, so the screen keeps whichever of those two states was set
            // last.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // last tip shows the start button, the one before it the swipe hint
                if (tab.getPosition() == items.size() - 1) {
                    animateIn();
                } else if (tab.getPosition() == items.size() - 2) {
                    showSwipeHint();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before MainActivity starts, and finish() removes this screen
                // so that back does not return to the tips.
                markOpened();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
