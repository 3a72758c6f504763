/*
 * Covers playlists in three places: the My playlist screen reached from the drawer, the Add to
 * playlist flow in a song row's popup, and SongByMyPlaylistActivity opened with a SongGroup extra.
 * MusicDbHelper serves both as the setup path, creating playlists and adding songs directly, and
 * as the record that the assertions read back. All calls pass true except in the last test, which
 * checks the same calls with false. Screen counts and empty views are checked after each removal,
 * and filters are cleared before the remaining rows are compared.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.music.utils.MusicDbHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.model.Song;
import app.model.SongGroup;

/** My playlist, Add to playlist from a song's popup, and the playlist's own screen. */
public class PlaylistTest extends LibrarySupport {

    /**
     * Playlist names from the true store, in the order the database returns them.
     */
    private static List<String> names(MusicDbHelper db) {
        List<String> names = new ArrayList<>();
        db.getPlaylists(true).forEach(p -> names.add(p.getGroupName()));
        return names;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        songs.forEach(s -> titles.add(s.getTitle()));
        return titles;
    }

    /**
     * Clicks the add button, types the name into the dialog and presses add. If the name is
     * rejected, the dialog stays open.
     */
    private static void addPlaylist(Activity main, String name) {
        shown(main, R.id.button_add_myplaylist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText(name);
        dialog.findViewById(R.id.button_addplay_add).performClick();
        idle(50);
    }

    /**
     * Finds the playlist by name and launches its screen with the group as the "item" extra.
     * Throws if no playlist has that name.
     */
    private Activity openPlaylist(String name) {
        for (SongGroup group : new MusicDbHelper(RuntimeEnvironment.getApplication()).getPlaylists(true)) {
            if (group.getGroupName().equals(name)) {
                return launch(SongByMyPlaylistActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                        SongByMyPlaylistActivity.class).putExtra("item", group));
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void myPlaylistCreateFilterOpenAndDelete() {
        Activity main = launch(MainActivity.class);
        MusicDbHelper db = new MusicDbHelper(main);
        drawer(main, R.id.nav_myplaylist);
        assertNotNull(text(main.getWindow().getDecorView(), main.getString(R.string.err_no_playlist_found)));
        // A name made only of spaces is rejected: the dialog stays showing and nothing is saved.
        addPlaylist(main, "  ");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of(), names(db));
        ShadowDialog.getLatestDialog().dismiss();
        addPlaylist(main, "Rock");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        addPlaylist(main, "Jazz");
        // "Jazz" is listed before "Rock" even though "Rock" was added first.
        assertEquals(List.of("Jazz", "Rock"), rowTexts(shown(main, R.id.rv_myplaylist), R.id.tv_name));

        // "ro" keeps "Rock" and drops "Jazz".
        search(main, "ro");
        assertEquals(List.of("Rock"), rowTexts(shown(main, R.id.rv_myplaylist), R.id.tv_name));
        row(main, "Rock").performClick();
        // The tap starts SongByMyPlaylistActivity with the group extra. The shadow records that
        // start without running the activity.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SongByMyPlaylistActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Rock", ((SongGroup) open.getSerializableExtra("item")).getGroupName());
        // Deleting a row while the filter is on removes it from the database. After the filter is
        // cleared, only "Jazz" remains.
        row(main, "Rock").findViewById(R.id.iv_playlist_delete).performClick();
        assertEquals(List.of("Jazz"), names(db));
        search(main, "");
        assertEquals(List.of("Jazz"), rowTexts(shown(main, R.id.rv_myplaylist), R.id.tv_name));
        row(main, "Jazz").findViewById(R.id.iv_playlist_delete).performClick();
        assertEquals(List.of(), names(db));
        // The no-playlist message returns once the last playlist is deleted.
        assertNotNull(text(main.getWindow().getDecorView(), main.getString(R.string.err_no_playlist_found)));
    }

    @Test
    public void addToPlaylistFromSongPopupThenGoToAlbum() {
        Activity main = launch(MainActivity.class);
        MusicDbHelper db = new MusicDbHelper(main);
        // With no playlists yet, the chooser has a single entry, and picking it opens a dialog for
        // a new playlist's name.
        popup(main, "Waiting for You", R.string.popup_add_song_title);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, choose.getListView().getCount());
        shadowOf(choose).clickOnItem(0);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(create).getView()).setText("Mix");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        popup(main, "Last Train", R.string.popup_add_song_title);
        // This time entry 0 adds the song to "Mix", and no second playlist is created.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(List.of("Mix"), names(db));
        List<Song> songs = db.getPlaylistSongs(db.getPlaylists(true).get(0).getGroupId(), true);
        // A playlist's songs come back in the order they were added.
        assertEquals(List.of("Waiting for You", "Last Train"), titles(songs));

        Activity screen = openPlaylist("Mix");
        popup(screen, "Last Train", R.string.popup_album_title);
        Activity album = follow(screen);
        row(album, "Mango Season");
        // The album screen lists both songs of album "1", "Mango Season" first.
        assertEquals(List.of("Mango Season", "Last Train"), rowTexts(shown(album, R.id.recycler_view), R.id.tv_songlist_name));
    }

    @Test
    public void playlistScreenListsFiltersPlaysAndRemoves() {
        MusicDbHelper db = new MusicDbHelper(RuntimeEnvironment.getApplication());
        // createPlaylist returns a list, and the id of its first entry is used as the playlist id.
        String pid = db.createPlaylist("Mix", true).get(0).getGroupId();
        db.addToPlaylist(song(1, "Morning Rain"), pid, true);
        db.addToPlaylist(song(4, "Golden Sky"), pid, true);
        Activity screen = openPlaylist("Mix");
        // The screen's header shows the song count followed by the songs string.
        assertNotNull(text(screen.getWindow().getDecorView(), "2 " + screen.getString(R.string.songs)));
        tapPlays(screen, "Golden Sky");
        // The screen is finished and opened again, so the song added next is loaded.
        screen.finish();

        db.addToPlaylist(song(20, "Silver Rain"), pid, true);
        screen = openPlaylist("Mix");
        // The filter ignores case: "rain" keeps "Morning Rain" and "Silver Rain" and drops "Golden
        // Sky".
        search(screen, "rain");
        assertEquals(List.of("Morning Rain", "Silver Rain"), rowTexts(shown(screen, R.id.recycler_view), R.id.tv_songlist_name));
        tapPlays(screen, "Silver Rain");
        popup(screen, "Morning Rain", R.string.remove);
        // After a removal while filtered, the count is the playlist total: three songs less one
        // leaves two.
        assertNotNull(text(screen.getWindow().getDecorView(), "2 " + screen.getString(R.string.songs)));
        popup(screen, "Silver Rain", R.string.remove);
        assertEquals(List.of("Golden Sky"), titles(db.getPlaylistSongs(pid, true)));
        assertNotNull(text(screen.getWindow().getDecorView(), "1 " + screen.getString(R.string.songs)));
        search(screen, "");
        assertEquals(List.of("Golden Sky"), rowTexts(shown(screen, R.id.recycler_view), R.id.tv_songlist_name));
        popup(screen, "Golden Sky", R.string.remove);
        // Removing the last song shows the empty view and a count of 0.
        assertNotNull(shown(screen, R.id.fl_empty));
        assertNotNull(text(screen.getWindow().getDecorView(), "0 " + screen.getString(R.string.songs)));
    }

    @Test
    public void offlinePlaylistAndRecentKeepSongs() {
        MusicDbHelper db = new MusicDbHelper(RuntimeEnvironment.getApplication());
        // The false store keeps playlists and their songs in add order, and recent songs as well.
        String pid = db.createPlaylist("Mix", false).get(0).getGroupId();
        db.addToPlaylist(song(1, "Morning Rain"), pid, false);
        db.addToPlaylist(song(4, "Golden Sky"), pid, false);
        assertEquals(List.of("Morning Rain", "Golden Sky"), titles(db.getPlaylistSongs(pid, false)));
        db.saveRecent(song(4, "Golden Sky"), false);
        assertEquals(List.of("Golden Sky"), titles(db.getRecentSongs(false, null)));
    }
}
