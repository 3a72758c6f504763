/*
 * Tests SongDetailActivity opened on a category, using the song data served by the catalogue test
 * server that CatalogueSupport provides. openCategory builds the RequestParams the screen reads
 * from its "item" extra, and the tests then check the collapsing title, the song count, the paged
 * loading and the text filter. One test stops the server so the first load fails, then uses the
 * retry button while the network is taken away and put back between pages. The last test opens a
 * song row's popup menu on the main screen and follows each item to the album, artist, share and
 * video-search intents.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.model.ContentType;
import app.model.RequestParams;

/** SongDetailActivity's header, list and filter, and the song row's popup menu. */
public class SongDetailTest extends CatalogueSupport {

    /**
     * The category name serves as both the query and the shown name, and the count is a string
     * shown beside the word "songs".
     */
    private SongDetailActivity openCategory(String name, String count) {
        RequestParams params = new RequestParams();
        params.setType(ContentType.CATEGORY);
        params.setQuery(name);
        params.setName(name);
        params.setTotalMusics(count);
        // The image URL is built by swapping the API prefix in the base URL for the server's files
        // path.
        params.setImage(server.baseUrl().replace("/api/v10", "/files/category1.png"));
        return launch(SongDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class).putExtra("item", params));
    }

    @Test
    public void headerListAndFilter() {
        SongDetailActivity detail = openCategory("Pop", "7");
        assertEquals("Pop", title(detail));
        assertEquals("7 " + detail.getString(R.string.songs), ((TextView) detail.findViewById(R.id.tv_playlist_no_song)).getText().toString());
        List<String> pop = List.of("Morning Rain", "My Love Story", "Love Letter", "Blue Lotus", "Endless Love", "Homecoming", "Waiting for You");
        assertEquals(pop, songs(detail));
        // After the first page the screen asks for page 2, and the list is read again after that
        // request to confirm nothing was added or lost.
        waitFor("the next page asked", () -> server.requests().stream().anyMatch(r -> r.contains("page=2&category=Pop")));
        idle(300);
        assertEquals(pop, allRows(detail.findViewById(R.id.recycler_view), R.id.tv_songlist_name));
        // The filter ignores case and matches inside titles: "love" finds three titles in list
        // order, while "love story" finds only the one with that phrase.
        search(detail, R.id.toolbar_playlist, "love");
        assertEquals(List.of("My Love Story", "Love Letter", "Endless Love"), songs(detail));
        search(detail, R.id.toolbar_playlist, "love story");
        assertEquals(List.of("My Love Story"), songs(detail));
    }

    @Test
    public void detailErrorViewThenRetryAndFilterEdges() throws Exception {
        // The port is kept so the restarted server is reached at the same base URL the screen
        // already uses.
        int port = server.port();
        server.stop();
        SongDetailActivity detail = openCategory("Rock", "6");
        View root = detail.getWindow().getDecorView();
        waitFor("server error", () -> text(root, detail.getString(R.string.err_server)) != null);
        restartServer(port);
        ConnectivityManager cm = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Background tasks wait until the latch is counted down, so the network can be removed
        // after page 1 is sent and before page 2 is tried.
        CountDownLatch hold = holdTasks();
        detail.findViewById(R.id.btn_empty_try).performClick();
        idle(50);
        // Page 1 is on its way; page 2 is tried with no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        hold.countDown();
        // Page 1 still gives all six songs even though page 2 had no network.
        assertEquals(6, songs(detail).size());
        shadowOf(cm).setActiveNetworkInfo(network);
        search(detail, R.id.toolbar_playlist, "zzz");
        // A query that matches nothing leaves the adapter empty, and an empty query brings back
        // all six rows.
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        search(detail, R.id.toolbar_playlist, "");
        assertEquals(6, songs(detail).size());
        // Once the network is back, page 2 is requested again.
        waitFor("page 2 again", () -> server.requests().stream().anyMatch(r -> r.contains("page=2&category=Rock")));
    }

    private static String title(Activity detail) {
        // The title is read from the collapsing toolbar rather than the action bar.
        return ((CollapsingToolbarLayout) detail.findViewById(R.id.collapsing_play)).getTitle().toString();
    }

    private Activity popupOn(MainActivity main, String title, String item) {
        View root = main.getWindow().getDecorView();
        // Reads the latest list's rows first so its children exist before they are searched by
        // title.
        rows(root, R.id.rv_latest, R.id.tv_songlist_name);
        RecyclerView list = list(root, R.id.rv_latest);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tv_songlist_name)).getText())) {
                // Opens the option popup on every row whose title matches exactly.
                list.getChildAt(i).findViewById(R.id.iv_songlist_option).performClick();
            }
        }
        idle(100);
        // With a null item the popup stays open so a test can inspect its entries.
        if (item != null) {
            clickPopup(item);
        }
        return main;
    }

    @Test
    public void songPopupOpensAlbumArtistAndShares() {
        MainActivity main = launch(MainActivity.class);
        popupOn(main, "Last Train", null);
        // The video-search entry is missing while no video app package is installed.
        assertFalse(popupItems().contains(main.getString(R.string.popup_youtube_title)));
        clickPopup(main.getString(R.string.popup_album_title));
        Activity album = follow(main);
        assertEquals("Orchard", title(album));
        // The album screen lists the album's two songs, and the artist screen below shows the same
        // two songs.
        assertEquals(List.of("Mango Season", "Last Train"), songs(album));

        popupOn(main, "Last Train", main.getString(R.string.popup_artist_title));
        Activity artist = follow(main);
        assertEquals("Malis Yin", title(artist));
        assertEquals(List.of("Mango Season", "Last Train"), songs(artist));

        popupOn(main, "Last Train", main.getString(R.string.popup_share_title));
        // Sharing starts a chooser, and the ACTION_SEND intent inside it is read from
        // EXTRA_INTENT.
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Last Train"));
        // The shared text holds the song title and its file URL.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("/files/song24.wav"));

        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Once the package is installed the entry appears and starts a search aimed at that
        // package, with the song title as the "query" extra.
        shadowOf(main.getPackageManager()).installPackage(youtube);
        popupOn(main, "Last Train", main.getString(R.string.popup_youtube_title));
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.youtube", search.getPackage());
        assertEquals("Last Train", search.getStringExtra("query"));
    }
}
