/*
 * Builds the drawer, toolbar and a now-playing panel shared by the main screens, and keeps the
 * panel in step with the player through two channels. Between onStart and onStop it receives
 * EventBus events on the main thread: LabeledFlag for buffering and play state, Song for a new
 * track. onResume redraws from the globals in AppConfig to cover events missed while stopped, and
 * a once-a-second ticker reads PlayerService.player while resumed to move the seek bar. Every
 * panel command is sent to PlayerService as an intent action through startService.
 */
package com.music.sdab;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.music.utils.AppConfig;
import com.music.utils.MusicDbHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Locale;

import app.model.LabeledFlag;
import app.model.Song;

/**
 * Shell of the main screens: drawer, toolbar and the sliding now-playing panel that follows
 * PlayerService's events and sends it the panel's commands.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate; protected so subclasses can use it.
     */
    protected Context context;
    protected NavigationView navigationView;
    protected DrawerLayout drawer;
    protected Toolbar mainToolbar;
    protected SlidingUpPanelLayout slidingPanel;
    protected Dialog activeDialog = null;
    /**
     * Used here for the favourite state of the current song.
     */
    protected MusicDbHelper dbHelper;

    private TextView panelTitle, panelSinger, panelTitleLarge, panelSingerLarge, panelElapsed, panelTotal;
    private ImageView panelImageSmall, panelImage;
    private ProgressBar panelProgress;
    private Button panelPlaySmall, panelPlay, panelShuffle, panelRepeat, panelFav;
    private SeekBar panelSeekBar;
    /**
     * True only between onResume and onPause; the ticker stops when it is false.
     */
    private boolean resumed = false;
    /**
     * True while the user drags the seek bar, so ticks do not move the thumb under the finger.
     */
    private boolean seeking = false;
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every second only while resumed and the player exists; once either check
     * fails the chain ends until startTicker posts it again.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (resumed && PlayerService.player != null) {
                updateSeekBar();
                tickHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        context = this;
        // Set here and again in onResume, so the global names the activity last created or
        // resumed.
        AppConfig.currentActivity = this;
        dbHelper = new MusicDbHelper(this);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        mainToolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, mainToolbar,
                R.string.shell_drawer_open, R.string.shell_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        slidingPanel = findViewById(R.id.sliding_layout);
        // The panel stays hidden until a song is shown.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        panelTitle = findViewById(R.id.panel_title);
        panelSinger = findViewById(R.id.panel_singer);
        panelTitleLarge = findViewById(R.id.panel_title_large);
        panelSingerLarge = findViewById(R.id.panel_singer_large);
        panelElapsed = findViewById(R.id.panel_elapsed);
        panelTotal = findViewById(R.id.panel_total);
        panelImageSmall = findViewById(R.id.panel_image_small);
        panelImage = findViewById(R.id.panel_image);
        panelProgress = findViewById(R.id.panel_progress);
        panelPlaySmall = findViewById(R.id.panel_play_small);
        panelPlay = findViewById(R.id.panel_play);
        panelShuffle = findViewById(R.id.panel_shuffle);
        panelRepeat = findViewById(R.id.panel_repeat);
        panelFav = findViewById(R.id.panel_fav);
        panelSeekBar = findViewById(R.id.panel_seekbar);

        panelPlaySmall.setOnClickListener(v -> sendToPlayer("action.ACTION_TOGGLE"));
        panelPlay.setOnClickListener(v -> sendToPlayer("action.ACTION_TOGGLE"));
        findViewById(R.id.panel_next).setOnClickListener(v -> sendToPlayer("action.ACTION_NEXT"));
        findViewById(R.id.panel_prev).setOnClickListener(v -> sendToPlayer("action.ACTION_PREVIOUS"));
        panelShuffle.setOnClickListener(v -> {
            // Flips the shared flag in AppConfig; here only the button's alpha reflects it.
            AppConfig.isShuffleOn = !AppConfig.isShuffleOn;
            showToggles();
        });
        panelRepeat.setOnClickListener(v -> {
            AppConfig.isRepeatOneOn = !AppConfig.isRepeatOneOn;
            showToggles();
        });
        panelFav.setOnClickListener(v -> toggleFavourite());
        panelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the ticker's own setProgress calls, so only a drag moves
                // the label.
                if (fromUser) {
                    panelElapsed.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent once, on release, in the same unit as the bar's max, which is
                // the player's duration.
                seeking = false;
                sendToPlayer("action.ACTION_SEEKTO", seekBar.getProgress());
            }
        });
        showToggles();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop; onResume redraws from AppConfig to cover
        // anything missed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppConfig.currentActivity = this;
        // Set before startTicker so the first tick passes its check.
        resumed = true;
        showToggles();
        // isSongLoaded gates currentSong, which indexes AppConfig.songs; without a song the panel
        // is hidden again.
        if (AppConfig.isSongLoaded) {
            showSong(currentSong());
            updatePlayState(PlayerService.isPlaying());
        } else if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
        startTicker();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Drops the pending tick; the resumed flag also stops any tick that still runs.
        tickHandler.removeCallbacks(ticker);
        super.onPause();
    }

    /**
     * Shows Pause while the player plays and Play otherwise.
     */
    public void updatePlayState(boolean playing) {
        int label = playing ? R.string.panel_pause : R.string.panel_play;
        panelPlaySmall.setText(label);
        panelPlay.setText(label);
        // Restarts the ticker, so the seek bar moves again right after playback starts.
        startTicker();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerFlag(LabeledFlag event) {
        // Any other label is ignored.
        if ("buffer".equals(event.label)) {
            panelProgress.setVisibility(event.flag ? View.VISIBLE : View.GONE);
        } else if ("playicon".equals(event.label)) {
            updatePlayState(event.flag);
        }
    }

    /**
     * PlayerService posts the song when a new track is ready.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSongReady(Song song) {
        showSong(song);
        startTicker();
    }

    private void showSong(Song song) {
        panelTitle.setText(song.getTitle());
        panelSinger.setText(song.getSinger());
        panelTitleLarge.setText(song.getTitle());
        panelSingerLarge.setText(song.getSinger());
        // The album image comes first, then the singer image; an empty result becomes null so
        // Picasso gets no empty path and shows the placeholder.
        String image = TextUtils.isEmpty(song.getAlbumImage()) ? song.getSingerImage() : song.getAlbumImage();
        if (TextUtils.isEmpty(image)) {
            image = null;
        }
        Picasso.get().load(image).placeholder(R.drawable.placeholder_song).error(R.drawable.placeholder_song).into(panelImageSmall);
        Picasso.get().load(image).placeholder(R.drawable.placeholder_song).error(R.drawable.placeholder_song).into(panelImage);
        showFavourite(song);
        // Only a hidden panel is raised to collapsed; an expanded panel stays as it is.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    private Song currentSong() {
        // Returns null when no song is loaded; otherwise currentSongIndex must be a valid index
        // into AppConfig.songs.
        return AppConfig.isSongLoaded ? AppConfig.songs.get(AppConfig.currentSongIndex) : null;
    }

    private void toggleFavourite() {
        Song song = currentSong();
        if (song == null) {
            return;
        }
        // Adds or removes according to the database's current state, then redraws the button from
        // it.
        if (dbHelper.isFavorite(song.getSongId())) {
            dbHelper.removeFavorite(song.getSongId());
        } else {
            dbHelper.addToFavorites(song);
        }
        showFavourite(song);
    }

    private void showFavourite(Song song) {
        boolean favourite = dbHelper.isFavorite(song.getSongId());
        panelFav.setText(favourite ? R.string.panel_unfav : R.string.panel_fav);
        // Dimmed to half when off, like the shuffle and repeat toggles.
        panelFav.setAlpha(favourite ? 1f : 0.5f);
    }

    private void showToggles() {
        panelShuffle.setAlpha(AppConfig.isShuffleOn ? 1f : 0.5f);
        panelRepeat.setAlpha(AppConfig.isRepeatOneOn ? 1f : 0.5f);
    }

    private void startTicker() {
        // Removing before posting keeps one tick chain at a time, so repeated calls do not speed
        // up the updates.
        tickHandler.removeCallbacks(ticker);
        tickHandler.post(ticker);
    }

    private void updateSeekBar() {
        // A negative duration is clamped to 0.
        long duration = Math.max(PlayerService.player.getDuration(), 0);
        long position = PlayerService.player.getCurrentPosition();
        panelTotal.setText(formatTime(duration));
        if (!seeking) {
            // Values are cast to int for the bar; milliseconds fit until about 24 days.
            panelSeekBar.setMax((int) duration);
            panelSeekBar.setProgress((int) position);
            panelElapsed.setText(formatTime(position));
        }
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        // Example: 65000 ms is 65 s, shown as 1:05; minutes are not wrapped into hours, so 3725000
        // ms shows 62:05. Locale.US keeps ASCII digits.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void sendToPlayer(String action) {
        // The service receives the command as its intent action.
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    private void sendToPlayer(String action, long seekTo) {
        // The seek position travels as the long extra "seekto".
        startService(new Intent(this, PlayerService.class).setAction(action).putExtra("seekto", seekTo));
    }
}
