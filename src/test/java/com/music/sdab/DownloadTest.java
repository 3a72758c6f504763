/*
 * Tests downloads started from a song row's icon, from its popup menu and from
 * OnlineNavigator.download, then checks the records MusicDbHelper keeps, the stored files against
 * the bytes the server serves, and the download report the server logs. Storage permission comes
 * from grantStorage; before it, a tap is expected to record nothing. The second test plays a
 * download while the server is stopped and removes downloads one at a time, checking each file,
 * record and row, and the last test opens the Downloads screen on an offline start.
 */
package com.music.sdab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.music.stub.ApiServer;
import com.music.utils.AppConfig;
import com.music.utils.MusicDbHelper;
import com.music.utils.OnlineNavigator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.model.Song;

/** Downloads from a song row, and the Downloads screen that plays and removes them. */
public class DownloadTest extends LibrarySupport {

    /**
     * Reads the titles from the database on each call, so the waitFor polls below see records as
     * they are added.
     */
    private static List<String> downloaded() {
        List<String> titles = new ArrayList<>();
        new MusicDbHelper(RuntimeEnvironment.getApplication()).getDownloads().forEach(s -> titles.add(s.getTitle()));
        return titles;
    }

    /**
     * The action bar title is what tells the Downloads screen apart from the home screen.
     */
    private static String title(Activity main) {
        return ((AppCompatActivity) main).getSupportActionBar().getTitle().toString();
    }

    /**
     * The location where each downloaded file is expected, named by the song's temp id.
     */
    private static File temp(String tempId) {
        return new File(Environment.getExternalStorageDirectory(), "sdabmuisc/temp/" + tempId);
    }

    @Test
    public void downloadFromRowButtonAndPopup() throws Exception {
        Activity main = launch(MainActivity.class);
        row(main, "Waiting for You").findViewById(R.id.iv_download).performClick();
        idle(300);
        // Without storage permission the tap must leave no download record.
        assertEquals(List.of(), downloaded());

        grantStorage();
        row(main, "Waiting for You").findViewById(R.id.iv_download).performClick();
        popup(main, "Last Train", R.string.popup_download_title);
        waitFor("two downloads", () -> downloaded().size() == 2);
        for (Song song : new MusicDbHelper(main).getDownloads()) {
            // The stored file URL is the absolute path of the file under the temp folder.
            assertEquals(temp(song.getTempId()).getAbsolutePath(), song.getFileUrl());
            String id = song.getSongId();
            // The server's copy comes from its /files path, built by replacing "/api/v10" in the
            // base URL; both byte arrays must match exactly.
            byte[] served = new URL(server.baseUrl().replace("/api/v10", "/files/song" + id + ".wav")).openStream().readAllBytes();
            assertArrayEquals(served, Files.readAllBytes(temp(song.getTempId()).toPath()));
            // Each finished download also sends the server a report carrying that song's id.
            waitFor("download report", () -> server.requests().contains("GET /api/v10/music/download?id=" + id));
        }
        pullToRefresh(main.getWindow().getDecorView());
        // After a refresh, a song already downloaded has an icon that no longer takes taps, while
        // a song not downloaded keeps a clickable one.
        assertFalse(row(main, "Last Train").findViewById(R.id.iv_download).isClickable());
        assertTrue(row(main, "Mango Season").findViewById(R.id.iv_download).isClickable());

        int port = server.port();
        server.stop();
        popup(main, "Mango Season", R.string.popup_download_title);
        idle(1000);
        server = ApiServer.start(port);
        assertEquals(2, downloaded().size());
        // With the server stopped, no third record appears and no file with the checked prefix is
        // left in the temp folder.
        assertEquals(List.of(), List.of(temp("").listFiles(f -> f.getName().startsWith("23_"))));
    }

    @Test
    public void downloadsScreenPlaysOfflineAndRemoves() throws Exception {
        Activity main = launch(MainActivity.class);
        String home = title(main);
        drawer(main, R.id.nav_downloads);
        // Before any download, choosing Downloads keeps the home title.
        assertEquals(home, title(main));

        grantStorage();
        new OnlineNavigator(main).download(song(3, "River Song"));
        // Each download is waited for before the next one starts, so the list order below is
        // fixed.
        waitFor("one download", () -> downloaded().size() == 1);
        new OnlineNavigator(main).download(song(7, "Lonely Road"));
        waitFor("two downloads", () -> downloaded().size() == 2);
        drawer(main, R.id.nav_downloads);
        assertEquals(main.getString(R.string.downloads), title(main));
        assertEquals(List.of("River Song", "Lonely Road"), rowTexts(shown(main, R.id.rv_download), R.id.tv_songlist_name));

        int port = server.port();
        server.stop();
        row(main, "Lonely Road").performClick();
        // The started service is read before the server comes back, so the play runs with no
        // server at all.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        server = ApiServer.start(port);
        assertEquals("action.ACTION_PLAY", started.getAction());
        // Playing from Downloads sets the queue flags this way and makes the tapped song the
        // current one.
        assertFalse(AppConfig.isOnlineQueue);
        assertTrue(AppConfig.isDownloadQueued);
        Song playing = AppConfig.songs.get(AppConfig.currentSongIndex);
        assertEquals("Lonely Road", playing.getTitle());
        File file = new File(playing.getFileUrl());
        assertTrue(file.isFile());

        row(main, "Lonely Road").findViewById(R.id.iv_download_remove).performClick();
        // Removing a row deletes its file as well as its database record and its list row.
        assertFalse(file.exists());
        assertEquals(List.of("River Song"), downloaded());
        assertEquals(List.of("River Song"), rowTexts(shown(main, R.id.rv_download), R.id.tv_songlist_name));
        row(main, "River Song").findViewById(R.id.iv_download_remove).performClick();
        // Once the last download is removed, the empty message replaces the list.
        assertNotNull(text(main.getWindow().getDecorView(), main.getString(R.string.err_no_download_found)));
    }

    @Test
    public void offlineStartOpensDownloads() {
        grantStorage();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity main = launch(MainActivity.class);
        // The wait is long enough for the offline start to switch to Downloads, which shows its
        // empty message.
        idle(2100);
        assertNotNull(text(main.getWindow().getDecorView(), main.getString(R.string.err_no_download_found)));
        assertEquals(main.getString(R.string.downloads), title(main));
    }
}
