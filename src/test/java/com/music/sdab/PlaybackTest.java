/*
 * Runs PlayerService by hand under Robolectric. Each intent that a row tap, notification action or
 * media button starts is caught and handed to one ServiceController, which is built on the first
 * intent and reused after that. A listener on the service's static player records each start of
 * playback in played and counts track ends in ended. waitPlaying, pause and the replay checks read
 * these. Tracks end within milliseconds here, so settle() lets the player's thread and the main
 * looper catch up before state is checked. The tests cover notification actions and art, recent
 * history in MusicDbHelper, view reports to the stub server, interruptions, and offline play of a
 * downloaded file.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.material.navigation.NavigationView;
import com.music.stub.ApiServer;
import com.google.android.exoplayer2.Player;
import com.music.utils.AppConfig;
import com.music.utils.MusicDbHelper;

import app.model.Song;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Playback: PlayerService started from a song row, its controls, notification, history and interruptions. */
public class PlaybackTest extends AppTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> service;
    /** "queue title|notification title|its text" at each start of playing; an audio track runs in a few ms here. */
    private final List<String> played = new ArrayList<>();
    /**
     * Counts STATE_ENDED callbacks. Tests take a snapshot of it and wait for it to grow in order
     * to see repeats.
     */
    private int ended;

    /** Taps the shown row with the given title and hands the started intent on to the service. */
    private void tap(Activity activity, String title) {
        // Climbs from the title text to its item_container, as LibrarySupport.row does.
        waitFor(title, () -> text(activity.getWindow().getDecorView(), title) != null);
        View row = text(activity.getWindow().getDecorView(), title);
        while (row.getId() != R.id.item_container) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The intent the click started is taken off the shadow queue and run through the service.
        deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private void deliver(Intent intent) {
        assertNotNull("no service started", intent);
        // The service is built once per test, using the first intent. Later intents reuse the same
        // controller, so the same instance gets onStartCommand again.
        if (service == null) {
            service = Robolectric.buildService(PlayerService.class, intent).create();
            // The listener is attached right after create, so the static player is expected to
            // exist once create returns.
            PlayerService.player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playing, int state) {
                    // Only a ready state with playWhenReady set counts as a start, so
                    // ready-but-paused states are not recorded.
                    if (state == Player.STATE_READY && playing) {
                        played.add(AppConfig.songs.get(AppConfig.currentSongIndex).getTitle() + "|" + notification().extras.getString(Notification.EXTRA_TITLE)
                                + "|" + notification().extras.getString(Notification.EXTRA_TEXT));
                    } else if (state == Player.STATE_ENDED) {
                        ended++;
                    }
                }
            });
        }
        // Every delivery calls onStartCommand with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private void send(String action) {
        deliver(new Intent(app, PlayerService.class).setAction(action));
    }

    /** Presses the notification's action with the given title, as the system would deliver it. */
    private void press(String title) {
        // Actions are matched by title, so the label must be exact, such as "Pause" or "Next".
        for (Notification.Action action : notification().actions) {
            if (title.contentEquals(action.title)) {
                // getSavedIntent gives the intent that the PendingIntent wraps. Passing it to
                // deliver stands in for the system firing the action.
                deliver(shadowOf(action.actionIntent).getSavedIntent());
                return;
            }
        }
        fail("no notification action " + title);
    }

    private Notification notification() {
        // Reads the notification posted under id 101. It is null when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private String actionTitles() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            titles.append(action.title).append(' ');
        }
        // Titles are joined with single spaces and the trailing one is trimmed, for example
        // "Previous Pause Next Close".
        return titles.toString().trim();
    }

    private void waitPlaying(String title) {
        // Both the queue title and the notification title must match. For "Last Train" the latest
        // entry must start with "Last Train|Last Train|".
        waitFor(title + " playing", () -> !played.isEmpty() && played.get(played.size() - 1).startsWith(title + "|" + title + "|"));
    }

    /** Pauses from the notification, again while a track end that the player had queued (a track runs in a few ms here) resumes it. */
    private void pause() {
        settle();
        // At most ten presses are made; the loop stops as soon as playWhenReady is false. If it is
        // still true after ten, the assertion below fails.
        for (int i = 0; i < 10 && PlayerService.player.getPlayWhenReady(); i++) {
            press("Pause");
            idle(100);
            settle();
        }
        assertFalse(PlayerService.player.getPlayWhenReady());
        // Once paused, the notification shows Play in place of Pause.
        assertEquals("Previous Play Next Close", actionTitles());
    }

    /** Waits until the player's thread has handled what it was sent, then runs what it posted back, such as a track end. */
    private static void settle() {
        CountDownLatch handled = new CountDownLatch(1);
        // The playback looper handles messages in order. When this posted runnable counts down,
        // everything sent to the player before it has been handled.
        new Handler(PlayerService.player.getPlaybackLooper()).post(handled::countDown);
        try {
            // The wait is bounded at ten seconds, so a stuck player thread fails the test instead
            // of hanging it.
            assertTrue(handled.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Idling the main looper then runs the callbacks the player posted back, such as a track
        // end.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the broadcast to its registered receivers at once, ahead of a track end that the player has queued. */
    private void broadcast(Intent intent) {
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            // Calling onReceive directly skips queueing the broadcast on the main looper. The
            // receiver therefore acts before anything already queued there.
            receiver.onReceive(app, intent);
        }
    }

    private static List<String> recent(Context context) {
        List<String> titles = new ArrayList<>();
        for (Song song : new MusicDbHelper(context).getRecentSongs(true, "30")) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    @Test
    public void tapPlaysWithNotificationHistoryAndMovesOnAtTrackEnd() {
        Activity main = launch(MainActivity.class);
        tap(main, "Waiting for You");
        waitFor("the first song", () -> played.size() > 0);
        // The first start records the queue title, the notification title, and the singer as the
        // notification text.
        assertEquals("Waiting for You|Waiting for You|Kosal Nuon", played.get(0));
        assertEquals("success_reveal", notification().getChannelId());
        // The notification's content intent carries isnoti set to true.
        assertTrue(shadowOf(notification().contentIntent).getSavedIntent().getBooleanExtra("isnoti", false));
        assertTrue(recent(main).contains("Waiting for You"));
        // The play is also reported to the stub server as a view request.
        waitFor("the view report", () -> server.requests().contains("GET /api/v10/music/view?id=25"));

        // Repeat is off here, so the end of the first track moves the queue on. The first other
        // song to play must be "Last Train", which also enters the recent history.
        waitFor("the next song", () -> played.stream().anyMatch(e -> !e.startsWith("Waiting for You|")));
        assertTrue(played.stream().filter(e -> !e.startsWith("Waiting for You|")).findFirst().get().startsWith("Last Train|Last Train|"));
        assertTrue(recent(main).contains("Last Train"));

        // Repeat-one is switched on mid-play; the song playing now should then loop instead of
        // advancing.
        AppConfig.isRepeatOneOn = true;
        String again = AppConfig.songs.get(AppConfig.currentSongIndex).getTitle();
        int endedBefore = ended;
        // Waiting for two more ends, for example from 3 to 5, makes sure at least one end happened
        // after the flag was set.
        waitFor("a replay", () -> ended > endedBefore + 1);
        assertEquals(again, AppConfig.songs.get(AppConfig.currentSongIndex).getTitle());
        assertEquals(again, notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationAndIntentControls() throws Exception {
        // Repeat-one is on from the start, so the first song keeps looping while the test pauses
        // and inspects it, instead of moving on.
        AppConfig.isRepeatOneOn = true;
        Activity main = launch(MainActivity.class);
        tap(main, "Waiting for You");
        waitPlaying("Waiting for You");
        pause();
        int art;
        // The singer image is fetched from its URL and one pixel is read. The notification's large
        // icon, loaded separately, must match that pixel.
        try (InputStream in = new URL(AppConfig.songs.get(0).getSingerImage()).openStream()) {
            art = BitmapFactory.decodeStream(in).getPixel(20, 20);
        }
        waitFor("the singer's image", () -> ((BitmapDrawable) notification().getLargeIcon().loadDrawable(app)).getBitmap().getPixel(20, 20) == art);
        MediaItem item = PlayerService.player.getCurrentMediaItem();
        // Tapping the same song while it is paused resumes it. The MediaItem stays the same
        // instance, so nothing was reloaded.
        tap(main, "Waiting for You");
        assertTrue(PlayerService.player.getPlayWhenReady());
        assertSame(item, PlayerService.player.getCurrentMediaItem());
        assertEquals("Previous Pause Next Close", actionTitles());
        pause();
        // The seek position travels as a long extra "seekto" in milliseconds. Because the player
        // is paused, the position stays at 1500.
        deliver(new Intent(app, PlayerService.class).setAction("action.ACTION_SEEKTO").putExtra("seekto", 1500L));
        idle(50);
        assertEquals(1500, PlayerService.player.getCurrentPosition());

        press("Next");
        waitPlaying("Last Train");
        // "Previous" on the second song returns to the first.
        press("Previous");
        waitPlaying("Waiting for You");
        // The art loader of the next song waits behind this task until Close has run.
        CountDownLatch hold = holdTasks();
        // "Previous" on the first song wraps to the last song in the queue.
        press("Previous");
        waitPlaying(AppConfig.songs.get(AppConfig.songs.size() - 1).getTitle());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, "Next" shows the not-connected toast and leaves the index
        // unchanged. The saved network is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        int index = AppConfig.currentSongIndex;
        press("Next");
        assertEquals(app.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());
        assertEquals(index, AppConfig.currentSongIndex);
        shadowOf(cm).setActiveNetworkInfo(network);

        // "Close" releases the player, leaving the static field null, and clears isSongLoaded.
        press("Close");
        assertNull(PlayerService.player);
        assertFalse(AppConfig.isSongLoaded);
        // Releasing the hold lets the queued art loader run. The marker task behind it on
        // SERIAL_EXECUTOR shows that the loader has finished. The notification must still be gone
        // afterwards, so an art load that finishes late does not post it again.
        hold.countDown();
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        idle(300);
        assertNull(notification());
    }

    @Test
    public void interruptionsPauseAndMediaButtonToggles() {
        AppConfig.isRepeatOneOn = true;
        Activity main = launch(MainActivity.class);
        tap(main, "Waiting for You");
        waitPlaying("Waiting for You");
        pause();
        // Play resumes, so the noisy broadcast then has something to pause.
        press("Play");
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(PlayerService.player.getPlayWhenReady());
        pause();

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // A headset-hook press goes out as an ordered broadcast. Its receiver starts the service,
        // and that intent is then caught and delivered.
        app.sendOrderedBroadcast(button, null);
        shadowOf(Looper.getMainLooper()).idle();
        deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(PlayerService.player.getPlayWhenReady());
        pause();
        int index = AppConfig.currentSongIndex;
        // This KeyEvent has repeat count 1 (the last constructor argument). A repeated press
        // starts no service, so nothing is queued.
        app.sendOrderedBroadcast(button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 1)), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A fresh press with repeat count 0 starts the service. It moves to the next song and
        // plays it.
        app.sendOrderedBroadcast(button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)), null);
        shadowOf(Looper.getMainLooper()).idle();
        deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(index + 1, AppConfig.currentSongIndex);
        assertTrue(PlayerService.player.getPlayWhenReady());

        // A ringing phone state pauses playback.
        broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(PlayerService.player.getPlayWhenReady());

        press("Play");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The focus listener last registered with AudioManager is called directly; a transient
        // loss pauses playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(PlayerService.player.getPlayWhenReady());
    }

    @Test
    public void downloadedSongPlaysFromLocalFileWithServerStopped() throws Exception {
        // A downloaded copy is prepared: song3.wav is saved as 3_1.wav in the app's temp folder on
        // external storage. That name matches the song's tempId, and the song is recorded in
        // downloads.
        File dir = new File(Environment.getExternalStorageDirectory(), AppConfig.databaseBaseName + "/temp");
        // mkdirs returns false when the folder already exists, so an existing directory is also
        // accepted.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        try (InputStream in = new URL(server.baseUrl().replace("/api/v10", "/files/song3.wav")).openStream()) {
            Files.copy(in, new File(dir, "3_1.wav").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Song song = new Song();
        song.setSongId("3");
        song.setTitle("River Song");
        song.setSinger("Sokha Chan");
        song.setFileUrl(server.baseUrl().replace("/api/v10", "/files/song3.wav"));
        song.setTempId("3_1.wav");
        new MusicDbHelper(app).addToDownloads(song);
        // The storage permissions are granted so that the local file can be read when played.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        AppConfig.isRepeatOneOn = true;
        MainActivity main = launch(MainActivity.class);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_downloads, 0);
        idle(100);
        // The server is stopped, so playback can only come from the local file. Its port is saved
        // so the finally block can restart it on the same base URL.
        int port = server.port();
        server.stop();
        try {
            tap(main, "River Song");
            waitPlaying("River Song");
            assertTrue(played.get(0).endsWith("|Sokha Chan"));
            // Playing a downloaded song does not add it to the recent history.
            assertFalse(recent(main).contains("River Song"));
            // With repeat off and only one song in the queue, the end of the track moves on to the
            // same song. Two more ends are awaited.
            AppConfig.isRepeatOneOn = false;
            int end = ended;
            waitFor("the one song again", () -> ended > end + 1);
            AppConfig.isRepeatOneOn = true;
        } finally {
            // The server is restarted even if a check above fails, so the online steps below can
            // reach it.
            server = ApiServer.start(port);
        }
        // Back on the home list, an online song plays again and is added to recent.
        drawer.getMenu().performIdentifierAction(R.id.nav_home, 0);
        tap(main, "Waiting for You");
        waitPlaying("Waiting for You");
        assertTrue(recent(main).contains("Waiting for You"));
    }
}
