/*
 * Drives the Favourite and Recent screens through MainActivity. Songs are written straight into
 * the database with MusicDbHelper, then the screen is opened or pulled to refresh, and the tests
 * check the listed titles, the filtered titles and the song that a tap queues. The favourites test
 * also overlaps two reloads and uses a marker task on AsyncTask.SERIAL_EXECUTOR to know when both
 * are done.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import com.music.utils.AppConfig;
import com.music.utils.MusicDbHelper;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The Favourite and Recent screens: list, filter, refresh and a tap that plays from the list. */
public class LibraryTest extends LibrarySupport {

    /**
     * The wait is met only when the list exists and shows at least one title, so an empty list is
     * never read.
     */
    private static List<String> rows(Activity main, int list) {
        waitFor("rows", () -> shown(main, list) != null && !rowTexts(shown(main, list), R.id.tv_songlist_name).isEmpty());
        return rowTexts(shown(main, list), R.id.tv_songlist_name);
    }

    @Test
    public void favouritesListFilterRefreshAndPlayTappedSong() throws Exception {
        Activity main = launch(MainActivity.class);
        MusicDbHelper db = new MusicDbHelper(main);
        drawer(main, R.id.nav_favourite);
        // Favourites are opened before any exist, so the empty view shows first.
        waitFor("empty view", () -> shown(main, R.id.fl_empty) != null);

        db.addToFavorites(song(1, "Morning Rain"));
        db.addToFavorites(song(2, "Love in Phnom Penh"));
        db.addToFavorites(song(9, "Love Letter"));
        pullToRefresh(main.getWindow().getDecorView());
        // Favourites are listed in the order they were added.
        assertEquals(List.of("Morning Rain", "Love in Phnom Penh", "Love Letter"), rows(main, R.id.rv_song_by_cat));
        search(main, "love");
        // The filter ignores case: "love" keeps both titles that start with "Love" and drops
        // "Morning Rain".
        assertEquals(List.of("Love in Phnom Penh", "Love Letter"), rows(main, R.id.rv_song_by_cat));
        tapPlays(main, "Love Letter");
        // Three songs are queued after a tap on the filtered list, so the queue is the whole
        // favourites list, not just the two rows shown.
        assertEquals(3, AppConfig.songs.size());

        // The filter is cleared first, so the refreshed list can show every favourite.
        search(main, "");
        db.addToFavorites(song(11, "Sea Breeze"));
        pullToRefresh(main.getWindow().getDecorView());
        assertEquals(List.of("Morning Rain", "Love in Phnom Penh", "Love Letter", "Sea Breeze"), rows(main, R.id.rv_song_by_cat));
        tapPlays(main, "Sea Breeze");
        assertEquals(4, AppConfig.songs.size());

        // Pulled again while the first reload still waits: the two reloads list the songs once.
        CountDownLatch hold = holdTasks();
        pullToRefresh(main.getWindow().getDecorView());
        pullToRefresh(main.getWindow().getDecorView());
        hold.countDown();
        CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker counts down only
        // after every task queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        waitFor("reloads", () -> loaded.getCount() == 0);
        idle(50);
        // There are four items, not eight, so the two overlapping reloads did not each append the
        // songs.
        assertEquals(4, LibraryTest.<RecyclerView>shown(main, R.id.rv_song_by_cat).getAdapter().getItemCount());
    }

    @Test
    public void recentNewestFirstFilterRefreshAndPlayTappedSong() throws Exception {
        Activity main = launch(MainActivity.class);
        MusicDbHelper db = new MusicDbHelper(main);
        // Songs are saved oldest first: 1, then 4, then 12.
        db.saveRecent(song(1, "Morning Rain"), true);
        db.saveRecent(song(4, "Golden Sky"), true);
        db.saveRecent(song(12, "First Snow"), true);
        drawer(main, R.id.nav_recent);
        // Recent lists newest first, the reverse of the save order.
        assertEquals(List.of("First Snow", "Golden Sky", "Morning Rain"), rows(main, R.id.rv_recent));
        // "r" matches "First Snow" and "Morning Rain"; "Golden Sky" has no r and drops out.
        search(main, "r");
        assertEquals(List.of("First Snow", "Morning Rain"), rows(main, R.id.rv_recent));
        tapPlays(main, "Morning Rain");

        search(main, "");
        // Saving a song that is already recent moves it to the front without adding a second row.
        // The list stays at three.
        db.saveRecent(song(1, "Morning Rain"), true);
        pullToRefresh(main.getWindow().getDecorView());
        assertEquals(List.of("Morning Rain", "First Snow", "Golden Sky"), rows(main, R.id.rv_recent));
        tapPlays(main, "Golden Sky");
        // The queue built by the tap follows the recent order, so "Morning Rain" comes first.
        assertEquals("Morning Rain", AppConfig.songs.get(0).getTitle());
    }
}
