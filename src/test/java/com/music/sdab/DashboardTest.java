/*
 * Checks the dashboard's four song tabs and the drawer's All songs list against the stub server:
 * the first rows of each tab, loading more pages on scroll, toolbar search, the server-error view
 * and its retry, the messages for no match and for no network, and a search left running while the
 * screen is destroyed. Every tab uses the same rv_latest id, so tab first picks the visible
 * fragment by its "layout_tab" argument and all later lookups search that fragment's view. Two
 * tests stop the shared server and start it again on the same port.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The dashboard's song tabs and the drawer's All songs against the stub server. */
public class DashboardTest extends CatalogueSupport {

    /**
     * Picks the visible fragment whose "layout_tab" argument matches and returns its view; it
     * throws an AssertionError when no visible fragment has that argument.
     */
    private static View tab(MainActivity main, String layoutTab) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && layoutTab.equals(f.getArguments().getString("layout_tab")) && f.isVisible()) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + layoutTab);
    }

    /**
     * Returns a copy of the first n rows; subList throws if fewer than n rows are bound.
     */
    private static List<String> first(List<String> rows, int n) {
        return new ArrayList<>(rows.subList(0, n));
    }

    @Test
    public void tabsListTheStubSongs() {
        MainActivity main = launch(MainActivity.class);
        // Only the first three rows are checked, because rows returns whatever happens to be bound
        // at that moment.
        assertEquals(List.of("Waiting for You", "Last Train", "Mango Season"), first(rows(tab(main, "layout_tab_new"), R.id.rv_latest, R.id.tv_songlist_name), 3));
        // The user request tab is compared whole, through assertRows so that a late page can still
        // arrive.
        assertRows(List.of("Last Train", "Silver Rain", "Heartbeat", "Dancing Moon", "River Song"), tab(main, "layout_tab_user_request"), R.id.rv_latest, R.id.tv_songlist_name);
        assertEquals(List.of("Endless Love", "My Love Story", "Heartbeat"), first(rows(tab(main, "layout_tab_most_view"), R.id.rv_latest, R.id.tv_songlist_name), 3));
        assertEquals(List.of("Waiting for You", "My Love Story", "Heartbeat"), first(rows(tab(main, "layout_tab_popular"), R.id.rv_latest, R.id.tv_songlist_name), 3));
    }

    @Test
    public void allSongsLoadsNextPageOnScroll() {
        MainActivity main = open(R.id.nav_allsongs);
        View root = main.getWindow().getDecorView();
        rows(root, R.id.rv_latest, R.id.tv_songlist_name);
        // 25 rows are only reached after the list has fetched pages past the first one as it
        // scrolls.
        List<String> all = scrollUntil(root, R.id.rv_latest, R.id.tv_songlist_name, 25);
        assertEquals(25, all.size());
        assertEquals("Morning Rain", all.get(24));
    }

    @Test
    public void searchFromToolbar() {
        MainActivity main = launch(MainActivity.class);
        View root = main.getWindow().getDecorView();
        // Scrolls first, so the search replaces a list that already holds more than one page.
        scrollUntil(root, R.id.rv_latest, R.id.tv_songlist_name, 25);
        search(main, R.id.main_toolbar, "love");
        assertRows(List.of("Love in Phnom Penh", "My Love Story", "Love Letter", "Endless Love"), tab(main, "layout_tab_new"), R.id.rv_latest, R.id.tv_songlist_name);
    }

    @Test
    public void serverErrorViewThenRetry() throws Exception {
        MainActivity main = launch(MainActivity.class);
        View page = tab(main, "layout_tab_new");
        rows(page, R.id.rv_latest, R.id.tv_songlist_name);
        // The port is kept so that the restarted server answers at the same base URL the app
        // already uses.
        int port = server.port();
        server.stop();
        // A refresh while the server is down is expected to show the err_server text on this tab.
        pullToRefresh(page);
        waitFor("server error", () -> text(page, main.getString(R.string.err_server)) != null);
        restartServer(port);
        // The retry button on the error view reloads from the restarted server.
        page.findViewById(R.id.btn_empty_try).performClick();
        assertEquals("Waiting for You", rows(page, R.id.rv_latest, R.id.tv_songlist_name).get(0));
    }

    @Test
    public void searchWithNoMatchOrSpaceAndOffline() {
        MainActivity main = launch(MainActivity.class);
        View page = tab(main, "layout_tab_new");
        scrollUntil(page, R.id.rv_latest, R.id.tv_songlist_name, 25);
        search(main, R.id.main_toolbar, "zzz");
        waitFor("no songs", () -> text(page, main.getString(R.string.err_no_songs_found)) != null);
        // A query of one space is expected to bring back the unfiltered list, starting with
        // "Waiting for You".
        search(main, R.id.main_toolbar, " ");
        assertEquals("Waiting for You", rows(page, R.id.rv_latest, R.id.tv_songlist_name).get(0));
        search(main, R.id.main_toolbar, "love letter");
        assertRows(List.of("Love Letter"), page, R.id.rv_latest, R.id.tv_songlist_name);
        search(main, R.id.main_toolbar, "love & rain");
        waitFor("no songs", () -> text(page, main.getString(R.string.err_no_songs_found)) != null);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the following search shows the no-internet text right after
        // search returns, so no waitFor is used.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        search(main, R.id.main_toolbar, "love");
        assertNotNull(text(page, main.getString(R.string.err_internet_not_conn)));
    }

    @Test
    public void searchAfterScrollingOffline() {
        searchAfterAnOfflineScroll(R.id.nav_allsongs, R.id.rv_latest, R.id.tv_songlist_name, "mango", "Mango Season");
    }

    @Test
    public void pageLandingAfterTheScreenClosedIsDropped() {
        // Built through a controller so the activity can be destroyed while its search is still
        // running.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        MenuItem item = ((Toolbar) controller.get().findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_search_home);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("zzz", true);
        controller.pause().stop().destroy();
        // Lets any page that lands after destroy run; the test passes as long as nothing throws.
        idle(1000);
    }
}
