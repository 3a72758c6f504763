/*
 * Builds test songs and drives the library screens the way a user would: picking drawer items,
 * typing into the toolbar search, finding a song's row, tapping it and choosing from its popup
 * menu. Every UI step ends with an idle call, so the next step runs after the main looper has
 * caught up. row() is the shared entry point: it waits for a title, then climbs from its text view
 * to the enclosing item_container. tapPlays() and popup() both start from that row. tapPlays()
 * checks the started service intent against the shared AppConfig queue and index that the tap
 * sets.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.music.utils.AppConfig;

import org.robolectric.RuntimeEnvironment;


import app.model.Song;

/** Helpers of the local library tests: songs, drawer, search, refresh, row taps and popups. */
public abstract class LibrarySupport extends AppTestSupport {

    /**
     * The id shapes several fields. For id 4 this gives songId "4", album "Album 4", and a file
     * URL built from the server base with "/api/v10" replaced by "/files/song4.wav". Every song
     * shares album id "1" and the same singer, counts and duration.
     */
    protected static Song song(int id, String title) {
        return new Song().setSongId(String.valueOf(id)).setTitle(title).setAlbum("Album " + id).setAlbumId("1")
                .setSinger("Singer").setView("10").setDownload("2").setSize("32044").setDuration("0:02")
                .setFileUrl(server.baseUrl().replace("/api/v10", "/files/song" + id + ".wav"));
    }

    /**
     * Grants both storage permissions on the shadow application, so code that checks them at
     * runtime finds them held.
     */
    protected static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Picks the drawer item, as a tap on it does. */
    protected static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle(1000);
    }

    /** Opens the toolbar's search and types the query. */
    protected static void search(Activity activity, String query) {
        // The predicate picks the Toolbar whose menu carries menu_search_home, not just the first
        // Toolbar in the tree.
        Toolbar bar = find(activity.getWindow().getDecorView(), Toolbar.class,
                t -> t.getMenu().findItem(R.id.menu_search_home) != null);
        MenuItem item = bar.getMenu().findItem(R.id.menu_search_home);
        // The item is expanded first so that its SearchView is in place. setQuery with submit
        // false then changes the text as typing would, without a submit.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        idle(200);
    }

    /** The shown view with the id. */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V shown(Activity activity, int id) {
        // The cast is unchecked. A caller that asks for the wrong view type fails with a
        // ClassCastException where it uses the result, not here.
        return (V) find(activity.getWindow().getDecorView(), View.class, v -> v.getId() == id);
    }

    /** The row (item_container) showing the title. */
    protected static View row(Activity activity, String title) {
        // The row may appear only after the list has loaded, so the lookup waits for the title
        // before reading it.
        waitFor(title, () -> text(activity.getWindow().getDecorView(), title) != null);
        View row = text(activity.getWindow().getDecorView(), title);
        // The title must sit inside an item_container. Otherwise the climb reaches a parent that
        // is not a View, and the cast fails.
        while (row.getId() != R.id.item_container) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the row and checks that it starts playing that song. */
    protected static void tapPlays(Activity activity, String title) {
        row(activity, title).performClick();
        idle(50);
        // getNextStartedService takes the intent off the shadow's queue. Each tap's intent can
        // therefore be checked only once, and a later call sees the next one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals("action.ACTION_PLAY", started.getAction());
        // The tap must also have set the shared queue and index so that the current entry is the
        // tapped title.
        assertEquals(title, AppConfig.songs.get(AppConfig.currentSongIndex).getTitle());
    }

    /** Opens the row's popup menu and picks the item with the given title. */
    protected static void popup(Activity activity, String title, int itemTitle) {
        row(activity, title).findViewById(R.id.iv_songlist_option).performClick();
        idle(50);
        // The row's menu is shown as the latest popup window. Its content is a ListView whose
        // adapter items are MenuItems.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String wanted = activity.getString(itemTitle);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // contentEquals lets the String resource match a CharSequence title, including a
            // styled one.
            if (wanted.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                // The click passes a null view, the matching position and id 0, which is enough
                // for the list's item-click listener.
                list.performItemClick(null, i, 0);
                idle(100);
                return;
            }
        }
        // Reached only when no popup item carries the wanted title.
        throw new AssertionError("no popup item " + wanted);
    }
}
