/*
 * Runs a background music player that plays the shared song queue in AppConfig through an
 * ExoPlayer, driven by action intents from the app and from its own media notification. onCreate
 * builds the static player and requests audio focus, registers media-button, phone-state and
 * noisy-audio listeners and sets up a wake lock; onStartCommand then maps each action string to
 * play, toggle, seek, previous, next or stop. playCurrentTrack prepares a network or local source
 * for AppConfig.currentSongIndex and sets pendingStart, and the player's ready callback clears it,
 * posts the song on EventBus and builds or refreshes the foreground notification. Play state
 * reaches the UI through EventBus flags and the current activity's updatePlayState, while queue
 * position, shuffle and repeat flags live in AppConfig and are shared with the rest of the app.
 */
package com.music.sdab;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.music.utils.AppConfig;
import com.music.utils.ConnectionUtils;
import com.music.utils.ImageUtils;
import com.music.utils.LocalDataSource;
import com.music.utils.MediaButtonIntentReceiver;
import com.music.utils.MusicDbHelper;

import app.model.Category;
import app.model.LabeledFlag;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class PlayerService extends IntentService implements Player.EventListener {

    private static final String LOG_TAG = PlayerService.class.getSimpleName();

    /**
     * Static so that isPlaying and other classes can read it; onCreate assigns it, stopPlayback
     * sets it to null after release, and the methods here that dereference it assume onCreate has
     * run.
     */
    public static ExoPlayer player = null;
    /**
     * Null until the first ready callback after a new track calls createNotification;
     * onPlayerStateChanged uses that null test to choose between creating and refreshing the
     * notification.
     */
    protected NotificationCompat.Builder notificationBuilder;
    protected ExtractorsFactory extractorsFactory;
    protected ConnectionUtils connectivityHelper;
    /**
     * Replaced in playCurrentTrack for each new track, either with a network factory or with a
     * lambda over the local data source, so the one built in onCreate is only a starting value.
     */
    protected DataSource.Factory dataSourceFactory;
    protected NotificationManager notificationManager;
    protected ComponentName mediaButtonComponent;
    /**
     * Shared with AlbumArtLoader, which overwrites it on each load and then applies it to the
     * notification.
     */
    protected Bitmap albumArt;
    protected AudioManager audioManager;
    /**
     * Set to true when a new track is prepared and cleared by the first ready-and-playing
     * callback, which tells that callback apart from later ready states such as after a pause or a
     * seek.
     */
    protected Boolean pendingStart = false;
    /**
     * Partial wake lock, not reference counted, held while playWhenReady is true; see
     * onPlayerStateChanged.
     */
    protected PowerManager.WakeLock wakeLock;
    protected DefaultBandwidthMeter bandwidthMeter;
    /**
     * Custom big and collapsed notification layouts; they are built on every version but used only
     * below Android O, where the builder's own title, text and actions are not used.
     */
    protected RemoteViews notificationViews;
    protected RemoteViews smallNotificationViews;
    /**
     * Records recently played songs through saveRecent, called from playCurrentTrack.
     */
    protected MusicDbHelper playbackHistory;
    /**
     * Created only on Android O and above in createNotification, so onDestroy checks it for null
     * before release.
     */
    private MediaSessionCompat mediaSession;
    /**
     * URL of the track last prepared; playCurrentTrack compares it case-insensitively with the
     * selected song to choose resume over re-prepare.
     */
    private String currentUrl = "";
    /**
     * Registered in onCreate for android.intent.action.PHONE_STATE and unregistered in both
     * stopPlayback and onDestroy.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            try {
                // A ringing or off-hook call pauses playback through togglePlayback, so the panel
                // and the notification follow; a missing EXTRA_STATE throws inside the try and is
                // only logged.
                if (player.getPlayWhenReady() && (extraState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || extraState.equals(TelephonyManager.EXTRA_STATE_RINGING))) {
                    togglePlayback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Set to the service itself at the start of onCreate; the helpers, the player builder and the
     * notification builder all take it.
     */
    private Context context;
    /**
     * Listens for AUDIO_BECOMING_NOISY, which Android sends when output is about to move to the
     * device speaker, such as on a headphone unplug; a null player throws inside the try and is
     * only printed.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context2, Intent intent) {
            try {
                if (player.getPlayWhenReady()) {
                    togglePlayback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Kept in a field so the same listener object can be handed to abandonAudioFocus later.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> handleFocusChange(focusChange);

    public PlayerService() {
        // The name passed to IntentService becomes the name of its worker thread.
        super(PlayerService.class.getName());
    }

    private static PlayerService instance;

    /**
     * Creates the object with the no-argument constructor on the first call and returns that same
     * object afterward; nothing else in this class assigns instance.
     */
    public static PlayerService getInstance() {
        if (instance == null)
            instance = new PlayerService();
        return instance;
    }


    public static Boolean isPlaying() {
        // Reads the static field once, so the null check and getPlayWhenReady() apply to the same
        // player instance.
        Player current = player;
        return current != null && current.getPlayWhenReady();
    }

    private void handleFocusChange(int focusChange) {
        try {
            // Permanent and transient loss pause when playing; LOSS_TRANSIENT_CAN_DUCK and any
            // gain fall through, so regaining focus does not resume playback.
            if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) && player.getPlayWhenReady()) {
                togglePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DataSource buildDataSourceFactory() {
        // Resolves currentUrl as a file path at call time, so each data source reads whichever
        // track is current when the player asks for it.
        return new LocalDataSource(this.context, new File(this.currentUrl).getAbsolutePath());
    }

    /**
     * Posts buffering first, then picks the index: random with shuffle, otherwise one step forward
     * that wraps from the last song to 0, so with five songs index 2 becomes 3 and index 4 becomes
     * 0. With an empty queue nextInt(0) throws in shuffle mode, and otherwise index 0 is set and
     * get throws in playCurrentTrack.
     */
    private void playNext() {
        postBufferingEvent(true);
        if (AppConfig.isShuffleOn) {
            AppConfig.currentSongIndex = new Random().nextInt(AppConfig.songs.size());
        } else if (AppConfig.currentSongIndex < AppConfig.songs.size() - 1) {
            AppConfig.currentSongIndex += 1;
        } else {
            AppConfig.currentSongIndex = 0;
        }
        playCurrentTrack();
    }

    /**
     * Mirror of playNext: without shuffle, index 0 or below wraps to the last song, so with five
     * songs index 0 becomes 4 and index 3 becomes 2.
     */
    private void playPrevious() {
        postBufferingEvent(true);
        if (AppConfig.isShuffleOn) {
            AppConfig.currentSongIndex = new Random().nextInt(AppConfig.songs.size());
        } else if (AppConfig.currentSongIndex <= 0) {
            AppConfig.currentSongIndex = AppConfig.songs.size() - 1;
        } else {
            AppConfig.currentSongIndex -= 1;
        }
        playCurrentTrack();
    }

    /**
     * Position is in milliseconds and arrives from the seekto extra handled in onStartCommand.
     */
    private void seekTo(long position) {
        player.seekTo((int) position);
    }

    /**
     * With buffering false an empty Category event is posted before the buffer flag, so
     * subscribers see both in that order; with true only the flag is posted.
     */
    private void postBufferingEvent(Boolean buffering) {
        if (!buffering) {
            postEmptyEvent();
        }
        EventBus.getDefault().post(new LabeledFlag(buffering, "buffer"));
    }

    /**
     * If the selected track's URL matches the one already loaded (ignoring case), the player
     * resumes it instead of re-preparing, so a repeated play request does not restart from zero;
     * a track that has ended starts again from zero.
     */
    private void playCurrentTrack() {
        if (this.currentUrl.equalsIgnoreCase(AppConfig.songs.get(AppConfig.currentSongIndex).getFileUrl())) {
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0L);
            }
            resumePlayback();
            return;
        }
        // The assignment sets pendingStart to true and passes that same value as the buffering
        // flag, so the ready callback in onPlayerStateChanged() knows a new track has started.
        postBufferingEvent(pendingStart = true);
        try {
            // currentUrl is assigned before the source is built, so a later request for the same
            // index takes the resume branch above even if the lines below throw.
            this.currentUrl = AppConfig.songs.get(AppConfig.currentSongIndex).getFileUrl();
            MediaSource mediaSource;
            // Streams over the network for an online queue or while no download was queued; otherwise
            // it reads through the local data source built from currentUrl.
            if (AppConfig.isOnlineQueue || !AppConfig.isDownloadQueued) {
                this.dataSourceFactory = new DefaultDataSourceFactory(this.context, Util.getUserAgent(this.context, "successreveal"), bandwidthMeter);
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(this.currentUrl)));
            } else {
                // local file: read through the app's own data source
                this.dataSourceFactory = () -> buildDataSourceFactory();
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(this.currentUrl)));
            }
            // prepare replaces whatever source was loaded, and setPlayWhenReady(true) makes the
            // player start once ready, which fires onPlayerStateChanged while pendingStart is
            // still true.
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
            // History is recorded for every track that streams (the branch above), after playback
            // has been requested.
            if (AppConfig.isOnlineQueue || !AppConfig.isDownloadQueued)
                playbackHistory.saveRecent(AppConfig.songs.get(AppConfig.currentSongIndex), AppConfig.isOnlineQueue);
        } catch (Exception e) {
            // Errors while building or preparing are only printed; pendingStart stays true and the
            // buffering event posted above is not cleared here.
            e.printStackTrace();
        }
    }

    /**
     * Used when the requested track is already loaded; it leaves pendingStart alone, so the next
     * ready callback only swaps the play/pause action.
     */
    private void resumePlayback() {
        player.setPlayWhenReady(true);
        broadcastPlayState(player.getPlayWhenReady());
        updatePlayPauseNotification(player.getPlayWhenReady());
    }

    /**
     * With repeat-one on, the same track seeks to 0. Otherwise shuffle picks a random
     * index, or playNext advances. playCurrentTrack then runs in every case, so after playNext it
     * is reached a second time for the same URL and only resumes.
     */
    private void onTrackCompleted() {
        if (AppConfig.isRepeatOneOn) {
            player.seekTo(0L);
        } else if (AppConfig.isShuffleOn) {
            AppConfig.currentSongIndex = new Random().nextInt(AppConfig.songs.size());
        } else {
            playNext();
        }
        playCurrentTrack();
    }

    /**
     * Flips playWhenReady, so true becomes false and false becomes true, then reports the value
     * read back from the player to the bus, the activity and the notification; the call receiver,
     * the noisy receiver, focus loss and the toggle action all share this path.
     */
    private void togglePlayback() {
        player.setPlayWhenReady(!player.getPlayWhenReady());
        broadcastPlayState(player.getPlayWhenReady());
        updatePlayPauseNotification(player.getPlayWhenReady());
    }

    /**
     * Clears the song-loaded flag and broadcasts it as the play state (false). The player is then
     * released and the static reference set to null, so any later call that dereferences player
     * throws until onCreate builds a new one.
     */
    private void stopPlayback(Intent intent) {
        try {
            AppConfig.isSongLoaded = false;
            player.setPlayWhenReady(false);
            broadcastPlayState(AppConfig.isSongLoaded);
            player.stop();
            player.release();
            player = null;
            try {
                // Its own try lets stopService and stopForeground still run when an unregister
                // call throws, as unregisterReceiver does for a receiver that is not registered.
                this.audioManager.abandonAudioFocus(focusListener);
                this.audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
                unregisterReceiver(phoneStateReceiver);
                unregisterReceiver(noisyReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // stopService with the received intent stops whichever service it names; for the Close
            // action built in createNotification that is this service, and onDestroy then skips a
            // second release because player is already null.
            stopService(intent);
            // Passing true also removes the ongoing notification that startForeground posted.
            stopForeground(true);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Refreshes title and artist for the new current song, starts an art load and reposts through
     * updatePlayPauseNotification; it needs createNotification to have run, which
     * onPlayerStateChanged checks before calling it.
     */
    private void updateNotificationInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notificationBuilder.setContentTitle(AppConfig.songs.get(AppConfig.currentSongIndex).getTitle());
            this.notificationBuilder.setContentText(AppConfig.songs.get(AppConfig.currentSongIndex).getSinger());
        } else {
            this.notificationViews.setTextViewText(R.id.textView_noti_name, AppConfig.songs.get(AppConfig.currentSongIndex).getTitle());
            this.notificationViews.setTextViewText(R.id.textView_noti_artist, AppConfig.songs.get(AppConfig.currentSongIndex).getSinger());
            this.smallNotificationViews.setTextViewText(R.id.status_bar_artist_name, AppConfig.songs.get(AppConfig.currentSongIndex).getSinger());
            this.smallNotificationViews.setTextViewText(R.id.status_bar_track_name, AppConfig.songs.get(AppConfig.currentSongIndex).getTitle());
        }
        loadAlbumArt();
        updatePlayPauseNotification(player.getPlayWhenReady());
        notifyActivity();
    }

    private void loadAlbumArt() {
        // A new task on each call, since an AsyncTask instance runs only once; the empty array is
        // a parameter list that doInBackground ignores.
        new AlbumArtLoader().execute(new String[0]);
    }

    /**
     * On O and above the actions list holds Previous, Pause/Play, Next and Close in the order
     * createNotification added them, so removing and re-adding at index 1 swaps only the toggle:
     * playing shows Pause and paused shows Play. Below O only the big view's icon changes. Before
     * createNotification has run the builder or views are null, and the exception is only printed.
     */
    private void updatePlayPauseNotification(Boolean playing) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // replace the play/pause action at index 1
                this.notificationBuilder.mActions.remove(1);
                Intent intent = new Intent(this, PlayerService.class);
                intent.setAction("action.ACTION_TOGGLE");
                PendingIntent service = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (playing) {
                    this.notificationBuilder.mActions.add(1, new NotificationCompat.Action(R.mipmap.ic_noti_pause, "Pause", service));
                } else {
                    this.notificationBuilder.mActions.add(1, new NotificationCompat.Action(R.mipmap.ic_noti_play, "Play", service));
                }
            } else if (playing) {
                this.notificationViews.setImageViewResource(R.id.imageView_noti_play, android.R.drawable.ic_media_pause);
            } else {
                this.notificationViews.setImageViewResource(R.id.imageView_noti_play, android.R.drawable.ic_media_play);
            }
            // Id 101 matches the one given to startForeground, so this replaces the foreground
            // notification instead of adding a second one.
            this.notificationManager.notify(101, this.notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postEmptyEvent() {
        EventBus.getDefault().post(new Category("", "", "", ""));
    }

    /**
     * Casts AppConfig.currentActivity to BaseActivity and passes the player's current state; a
     * null activity, a different activity type or a null player throws and is only printed.
     */
    private void notifyActivity() {
        try {
            ((BaseActivity) AppConfig.currentActivity).updatePlayState(player.getPlayWhenReady());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order is the empty event, then the activity update taken from the player's own
     * playWhenReady, then the playicon flag carrying the argument.
     */
    private void broadcastPlayState(Boolean playing) {
        try {
            postEmptyEvent();
            notifyActivity();
            EventBus.getDefault().post(new LabeledFlag(playing, "playicon"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while notificationBuilder is null, from the first ready callback of a new track;
     * it builds the tap intent and four service actions, then either a MediaStyle notification on
     * O and above or custom views below, promotes the service to the foreground with id 101 and
     * starts an art load.
     */
    private void createNotification() {
        this.notificationViews = new RemoteViews(getPackageName(), R.layout.layout_notification);
        this.smallNotificationViews = new RemoteViews(getPackageName(), R.layout.layout_noti_small);

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.addCategory("android.intent.category.LAUNCHER");
        notificationIntent.putExtra("isnoti", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent previousIntent = new Intent(this, PlayerService.class);
        previousIntent.setAction("action.ACTION_PREVIOUS");
        // All four service PendingIntents use request code 0, but their intents differ by action,
        // so Android keeps them as separate PendingIntents.
        PendingIntent previousPendingIntent = PendingIntent.getService(this, 0, previousIntent, 0);
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("action.ACTION_TOGGLE");
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, playIntent, 0);
        Intent nextIntent = new Intent(this, PlayerService.class);
        nextIntent.setAction("action.ACTION_NEXT");
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        Intent closeIntent = new Intent(this, PlayerService.class);
        closeIntent.setAction("action.ACTION_STOP");
        // FLAG_CANCEL_CURRENT discards any existing Close PendingIntent and makes a new one each
        // time this runs.
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        this.notificationBuilder = new NotificationCompat.Builder(this.context);
        this.notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        this.notificationBuilder.setContentTitle(getString(R.string.app_name));
        this.notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        this.notificationBuilder.setContentIntent(pendingIntent);
        this.notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
        this.notificationBuilder.setTicker(AppConfig.songs.get(AppConfig.currentSongIndex).getTitle());
        // Must match the channel created below on O and above; earlier versions ignore the channel
        // id.
        this.notificationBuilder.setChannelId("success_reveal");
        this.notificationBuilder.setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "success_reveal";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

            // Creating a channel that already exists does not change that channel's importance.
            this.notificationManager.createNotificationChannel(channel);
            mediaSession = new MediaSessionCompat(this.context, getString(R.string.app_name));
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            MediaStyle style = new MediaStyle();
            style.setMediaSession(mediaSession.getSessionToken());
            style.setShowCancelButton(true);
            // The compact view shows actions 0 to 2, that is Previous, Pause and Next, and Close
            // appears only when expanded; the order of the addAction calls below fixes these
            // indexes, and updatePlayPauseNotification relies on the toggle sitting at index 1.
            style.setShowActionsInCompactView(0, 1, 2);
            style.setCancelButtonIntent(androidx.media.session.MediaButtonReceiver.buildMediaButtonPendingIntent(this.context, android.support.v4.media.session.PlaybackStateCompat.ACTION_STOP));
            this.notificationBuilder.setStyle(style);
            this.notificationBuilder.addAction(new NotificationCompat.Action(R.mipmap.ic_noti_previous, "Previous", previousPendingIntent));
            this.notificationBuilder.addAction(new NotificationCompat.Action(R.mipmap.ic_noti_pause, "Pause", pausePendingIntent));
            this.notificationBuilder.addAction(new NotificationCompat.Action(R.mipmap.ic_noti_next, "Next", nextPendingIntent));
            this.notificationBuilder.addAction(new NotificationCompat.Action(R.mipmap.ic_noti_close, "Close", closePendingIntent));
            this.notificationBuilder.setContentTitle(AppConfig.songs.get(AppConfig.currentSongIndex).getTitle());
            this.notificationBuilder.setContentText(AppConfig.songs.get(AppConfig.currentSongIndex).getSinger());
        } else {
            this.notificationViews.setOnClickPendingIntent(R.id.imageView_noti_play, pausePendingIntent);
            this.notificationViews.setOnClickPendingIntent(R.id.imageView_noti_next, nextPendingIntent);
            this.notificationViews.setOnClickPendingIntent(R.id.imageView_noti_prev, previousPendingIntent);
            this.notificationViews.setOnClickPendingIntent(R.id.imageView_noti_close, closePendingIntent);
            this.smallNotificationViews.setOnClickPendingIntent(R.id.status_bar_collapse, closePendingIntent);
            // Starts with the pause icon because this method runs only once playback is ready and
            // playing.
            this.notificationViews.setImageViewResource(R.id.imageView_noti_play, android.R.drawable.ic_media_pause);
            this.notificationViews.setTextViewText(R.id.textView_noti_name, AppConfig.songs.get(AppConfig.currentSongIndex).getTitle());
            this.smallNotificationViews.setTextViewText(R.id.status_bar_track_name, AppConfig.songs.get(AppConfig.currentSongIndex).getTitle());
            this.notificationViews.setTextViewText(R.id.textView_noti_artist, AppConfig.songs.get(AppConfig.currentSongIndex).getSinger());
            this.smallNotificationViews.setTextViewText(R.id.status_bar_artist_name, AppConfig.songs.get(AppConfig.currentSongIndex).getSinger());
            this.notificationBuilder.setCustomContentView(this.smallNotificationViews);
            this.notificationBuilder.setCustomBigContentView(this.notificationViews);
        }
        // Comes after the builder is fully set up; from here the service stays in the foreground
        // until stopForeground in stopPlayback.
        startForeground(101, this.notificationBuilder.build());
        loadAlbumArt();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // On any playback error this pauses, clears the buffering indicator and reports not
        // playing; the queue position is left as it is and no other track is tried.
        player.setPlayWhenReady(false);
        postBufferingEvent(false);
        broadcastPlayState(false);
    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * Sets up everything before onStartCommand runs: context first because every helper below
     * takes it, then audio focus, media buttons and receivers, the player with this service as its
     * listener, the wake lock and the notification manager.
     */
    public void onCreate() {
        this.context = this;
        this.connectivityHelper = new ConnectionUtils(this.context);
        this.playbackHistory = new MusicDbHelper(this.context);

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested only here, once per service instance, not on each play request.
        this.audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        this.mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        this.audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
        try {
            registerReceiver(this.phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
            registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.bandwidthMeter = new DefaultBandwidthMeter.Builder(this.context).build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this.context, videoTrackSelectionFactory);
        this.dataSourceFactory = new DefaultDataSourceFactory(this.context, Util.getUserAgent(this.context, "successreveal"), bandwidthMeter);
        this.extractorsFactory = new DefaultExtractorsFactory();

        // Built on the thread running onCreate, the main thread for a service, so ExoPlayer
        // delivers the listener callbacks below on that thread's looper.
        player = new SimpleExoPlayer.Builder(this.context).setTrackSelector(trackSelector).build();

        player.addListener(this);
        this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference counted, so one release frees the lock however many acquire calls came
        // before it.
        this.wakeLock.setReferenceCounted(false);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // IntentService.onCreate starts its worker thread; it runs after the fields above are set.
        super.onCreate();
    }

    /**
     * Releases the wake lock, the player when player is non-null and the media session, then
     * unregisters. The inner try keeps an unregister failure from skipping super.onDestroy.
     */
    public void onDestroy() {
        try {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            if (player != null) {
                player.stop();
                player.release();
            }
            if (mediaSession != null) {
                mediaSession.release();
            }
            try {
                this.audioManager.abandonAudioFocus(this.focusListener);
                unregisterReceiver(this.phoneStateReceiver);
                unregisterReceiver(this.noisyReceiver);
                this.audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Stays empty: onStartCommand is overridden without calling super, so IntentService never
     * queues intents for this method and all the work runs on the main thread.
     */
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * The first switch maps the action string to a code and the second runs it: PLAY 0, TOGGLE 1,
     * SEEKTO 2, STOP 3, PREVIOUS 4, NEXT 5; an unknown action leaves c at -1 and matches no case.
     * Any exception, such as SEEKTO on an intent with no extras, is only logged.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                if (intent.getAction() != null) {
                    String action = intent.getAction();
                    int c = -1;
                    switch (action) {
                        case "action.ACTION_TOGGLE":
                            c = 1;
                            break;
                        case "action.ACTION_PLAY":
                            c = 0;
                            break;
                        case "action.ACTION_SEEKTO":
                            c = 2;
                            break;
                        case "action.ACTION_PREVIOUS":
                            c = 4;
                            break;
                        case "action.ACTION_NEXT":
                            c = 5;
                            break;
                        case "action.ACTION_STOP":
                            c = 3;
                            break;
                    }
                    switch (c) {
                        case 0:
                            playCurrentTrack();
                            break;
                        case 1:
                            togglePlayback();
                            break;
                        case 2:
                            seekTo(intent.getExtras().getLong("seekto"));
                            break;
                        case 3:
                            stopPlayback(intent);
                            break;
                        case 4:
                            // Previous and next are refused with a toast only for an online queue
                            // with no connection; otherwise they proceed even offline.
                            if (!AppConfig.isOnlineQueue || this.connectivityHelper.isConnected()) {
                                playPrevious();
                                break;
                            } else {
                                Toast.makeText(this.context, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 5:
                            if (!AppConfig.isOnlineQueue || this.connectivityHelper.isConnected()) {
                                playNext();
                                break;
                            } else {
                                Toast.makeText(this.context, getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "onStartCommand: method null : " + e.getMessage());
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed and call
        // onStartCommand again with a null intent, which the null check above turns into a no-op.
        return START_STICKY;
    }

    /**
     * Player state callback. State 4 means playback ended and state 3 means ready; playWhenReady
     * also drives the wake lock below.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // state 4: playback ended
        if (playbackState == Player.STATE_ENDED) {
            onTrackCompleted();
        }

        // state 3: ready
        if (playbackState == Player.STATE_READY && playWhenReady) {
            // Cleared before the work below, so a second ready callback for the same track falls
            // to the else branch.
            if (pendingStart) {
                pendingStart = false;
                AppConfig.isSongLoaded = true;
                postBufferingEvent(false);
                EventBus.getDefault().post(AppConfig.songs.get(AppConfig.currentSongIndex));
                // The builder stays null until this first start, so the foreground notification is
                // created here once and refreshed for each later new track.
                if (this.notificationBuilder == null) {
                    createNotification();
                    notifyActivity();
                } else {
                    updateNotificationInfo();
                }
            } else {
                // Ready again without a new track, as after a resume or a seek, so only the
                // play/pause action is refreshed.
                updatePlayPauseNotification(player.getPlayWhenReady());
            }
        }

        if (playWhenReady) {
            if (!this.wakeLock.isHeld()) {
                // Timed acquire of 60000 ms, that is 60 s; the isHeld test skips re-acquiring
                // while held, so the lock lapses after 60 s until a later callback with
                // playWhenReady true acquires it again.
                this.wakeLock.acquire(60000L);
            }
        } else if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    /**
     * Loads the current song's image off the main thread and reposts notification 101 from
     * onPostExecute; the String type parameters carry nothing, and doInBackground returns null.
     */
    private class AlbumArtLoader extends AsyncTask<String, String, String> {
        protected String doInBackground(String... strings) {
            try {
                // Runs off the main thread and, like the song rows, tries the singer image first and
                // the album image when that gives null; onPostExecute reposts notification 101 with the art.
                albumArt = ImageUtils.getBitmapFromUrl(AppConfig.songs.get(AppConfig.currentSongIndex).getSingerImage());
                if (PlayerService.this.albumArt == null) {
                    PlayerService.this.albumArt = ImageUtils.getBitmapFromUrl(AppConfig.songs.get(AppConfig.currentSongIndex).getAlbumImage());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PlayerService.this.notificationBuilder.setLargeIcon(albumArt);
                } else {
                    PlayerService.this.notificationViews.setImageViewBitmap(R.id.imageView_noti, albumArt);
                    PlayerService.this.smallNotificationViews.setImageViewBitmap(R.id.status_bar_album_art, albumArt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            // Reposted on the main thread, and only while playing: art that lands after Close
            // would otherwise bring back the ongoing notification with no service behind it.
            if (player != null) {
                PlayerService.this.notificationManager.notify(101, PlayerService.this.notificationBuilder.build());
            }
        }
    }
}
