/*
 * Drives the Albums, Artists, Categories and Productions screens that MainActivity opens from its
 * drawer, against the stub server, and compares the row texts with fixed lists. Most tests follow
 * one path: open a screen, wait with rows for the first page, scroll with scrollUntil so that
 * later pages load, search through the toolbar, confirm with assertRows (which retries until the
 * list settles), then tap a row and read the songs on the detail screen. searchDuringPageTwo uses
 * the latches that holdTasks returns to set the order of page loads: the first page is let in, and
 * page 2 is kept waiting while the search runs.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Albums, Artists, Categories and Productions from the drawer against the stub server. */
public class CatalogueTest extends CatalogueSupport {

    /**
     * All twelve album titles, in the order the grid shows them once every page has loaded; three
     * checks compare a whole scrolled list with this list, so order matters as well as content.
     */
    private static final List<String> ALBUMS = List.of("First Light", "Open Road", "Moonlit", "Paper Hearts", "Coastline",
            "Lotus Garden", "Warm Days", "Neon Nights", "Old Town", "Harbour", "Orchard", "Evening Songs");

    @Test
    public void albumsPageSearchAndOpen() {
        MainActivity main = open(R.id.nav_albums);
        View root = main.getWindow().getDecorView();
        // Waits for the first page before scrolling; scrollUntil alone would also wait for the
        // list to appear.
        rows(root, R.id.rv_albums, R.id.tv_name);
        // scrollUntil keeps jumping to the last row until 12 rows are bound, so the grid has to
        // fetch its further pages to pass.
        assertEquals(ALBUMS, scrollUntil(root, R.id.rv_albums, R.id.tv_name, 12));
        search(main, R.id.main_toolbar, "moon");
        // A search's page can land after search returns, so assertRows polls the list up to 50
        // times before the final check.
        assertRows(List.of("Moonlit"), root, R.id.rv_albums, R.id.tv_name);
        Activity detail = tap(main, R.id.rv_albums, R.id.tv_name, "Moonlit");
        assertEquals(List.of("Lonely Road", "Dancing Moon"), songs(detail));
    }

    @Test
    public void artistsPageSearchRefreshAndOpen() throws Exception {
        MainActivity main = open(R.id.nav_artist);
        View root = main.getWindow().getDecorView();
        rows(root, R.id.recycler_view, R.id.tv_cat);
        List<String> all = scrollUntil(root, R.id.recycler_view, R.id.tv_cat, 12);
        assertEquals(12, all.size());
        // Index 11 is the twelfth row, which only arrives with a later page.
        assertEquals("Kosal Nuon", all.get(11));
        pullToRefresh(root);
        // After the refresh, the list scrolled out again must be equal to the one taken before, in
        // the same order.
        assertEquals(all, scrollUntil(root, R.id.recycler_view, R.id.tv_cat, 12));
        search(main, R.id.main_toolbar, "dara");
        assertRows(List.of("Dara Kim"), root, R.id.recycler_view, R.id.tv_cat);
        Activity detail = tap(main, R.id.recycler_view, R.id.tv_cat, "Dara Kim");
        assertEquals(List.of("Golden Sky", "My Love Story", "Night Market"), songs(detail));
    }

    /** Opens the grid, lets its first page in, and searches while the page 2 that its rows ask for is held back. */
    private MainActivity searchDuringPageTwo(int navItem, int listId, int textId, String query) {
        // Taken before open, so the screen's first page load waits until this latch is counted
        // down.
        CountDownLatch firstPage = holdTasks();
        CountDownLatch secondPage = null;
        try {
            MainActivity main = open(navItem);
            // Taken while the first page is still held, so the page 2 request that the first rows
            // trigger is also held.
            secondPage = holdTasks();
            firstPage.countDown();
            View root = main.getWindow().getDecorView();
            rows(root, listId, textId);
            // The progress bar with this id shows up once page 2 has been asked for, which is the
            // moment the search has to run in.
            waitFor("page 2 asked", () -> find(root, ProgressBar.class, v -> v.getId() == R.id.progressBar) != null);
            search(main, R.id.main_toolbar, query);
            return main;
        } finally {
            // Released on failure too, so that later tests' tasks still run.
            firstPage.countDown();
            if (secondPage != null) {
                secondPage.countDown();
            }
        }
    }

    @Test
    public void searchWhileTheNextPageLoads() {
        MainActivity main = searchDuringPageTwo(R.id.nav_artist, R.id.recycler_view, R.id.tv_cat, "dara");
        assertRows(List.of("Dara Kim"), main.getWindow().getDecorView(), R.id.recycler_view, R.id.tv_cat);

        MainActivity albums = searchDuringPageTwo(R.id.nav_albums, R.id.rv_albums, R.id.tv_name, "moon");
        View root = albums.getWindow().getDecorView();
        assertRows(List.of("Moonlit"), root, R.id.rv_albums, R.id.tv_name);
        // An empty query brings the grid back to its unfiltered content, which is then checked in
        // full, twelve rows in order.
        search(albums, R.id.main_toolbar, "");
        rows(root, R.id.rv_albums, R.id.tv_name);
        assertEquals(ALBUMS, scrollUntil(root, R.id.rv_albums, R.id.tv_name, 12));
    }

    @Test
    public void searchAfterScrollingOffline() {
        // Artists variant of the shared flow in CatalogueSupport, which scrolls while offline and
        // searches once back online.
        searchAfterAnOfflineScroll(R.id.nav_artist, R.id.recycler_view, R.id.tv_cat, "dara", "Dara Kim");
    }

    @Test
    public void categoriesFilterAndOpen() {
        MainActivity main = open(R.id.nav_category);
        View root = main.getWindow().getDecorView();
        // All four categories fit without scrolling, so the list is compared whole.
        assertRows(List.of("Pop", "Ballad", "Rock", "Classic"), root, R.id.recycler_view, R.id.tv_name);
        search(main, R.id.main_toolbar, "ro");
        // Matches the lowercase query "ro" to "Rock", so the category filter is expected to ignore
        // case.
        assertRows(List.of("Rock"), root, R.id.recycler_view, R.id.tv_name);
        Activity detail = tap(main, R.id.recycler_view, R.id.tv_name, "Rock");
        assertEquals(List.of("River Song", "Lonely Road", "Sea Breeze", "Summer Wind", "Temple Bells", "Mango Season"), songs(detail));
    }

    @Test
    public void productionsOpenTheirAlbumsAndBack() {
        MainActivity main = open(R.id.nav_production);
        View root = main.getWindow().getDecorView();
        assertRows(List.of("Sunrise Records", "Blue River Music", "Golden Hall Studio"), root, R.id.recycler_view, R.id.tv_name);
        search(main, R.id.main_toolbar, "blue");
        assertRows(List.of("Blue River Music"), root, R.id.recycler_view, R.id.tv_name);
        // The return value is not used; the albums are read from main's own root afterwards, so
        // the production's albums replace the list inside MainActivity.
        tap(main, R.id.recycler_view, R.id.tv_name, "Blue River Music");
        assertRows(List.of("Coastline", "Lotus Garden", "Warm Days"), root, R.id.rv_albums, R.id.tv_name);
        search(main, R.id.main_toolbar, "warm");
        assertRows(List.of("Warm Days"), root, R.id.rv_albums, R.id.tv_name);
        Activity detail = tap(main, R.id.rv_albums, R.id.tv_name, "Warm Days");
        assertEquals(List.of("Summer Wind", "Stars Above"), songs(detail));
        main.onBackPressed();
        idle(300);
        // Uses contains because this only has to show the productions list is back, with a row
        // that the earlier "blue" filter had hidden.
        assertTrue(rows(root, R.id.recycler_view, R.id.tv_name).contains("Golden Hall Studio"));
    }

    @Test
    public void gridSearchWithNoMatchThenEmptyQuery() {
        MainActivity main = open(R.id.nav_albums);
        View root = main.getWindow().getDecorView();
        assertEquals(12, scrollUntil(root, R.id.rv_albums, R.id.tv_name, 12).size());
        search(main, R.id.main_toolbar, "zzz");
        // A query with no match shows the no-albums message in place of rows.
        waitFor("no albums", () -> text(root, main.getString(R.string.err_no_albums_found)) != null);
        search(main, R.id.main_toolbar, "");
        assertEquals(ALBUMS, scrollUntil(root, R.id.rv_albums, R.id.tv_name, 12));
        // A query containing a space and an ampersand is expected to reach the same empty result
        // rather than an error.
        search(main, R.id.main_toolbar, "moon & stars");
        waitFor("no albums", () -> text(root, main.getString(R.string.err_no_albums_found)) != null);

        // The artists half runs on a fresh launch, with its own root view.
        MainActivity artists = open(R.id.nav_artist);
        View artistRoot = artists.getWindow().getDecorView();
        rows(artistRoot, R.id.recycler_view, R.id.tv_cat);
        search(artists, R.id.main_toolbar, "zzz");
        waitFor("no artists", () -> text(artistRoot, artists.getString(R.string.err_no_artist_found)) != null);
        search(artists, R.id.main_toolbar, "");
        assertEquals(12, scrollUntil(artistRoot, R.id.recycler_view, R.id.tv_cat, 12).size());
        search(artists, R.id.main_toolbar, "dara & lina");
        waitFor("no artists", () -> text(artistRoot, artists.getString(R.string.err_no_artist_found)) != null);
    }
}
