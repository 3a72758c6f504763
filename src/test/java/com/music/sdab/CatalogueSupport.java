package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.music.stub.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Helpers of the catalogue tests: reach a screen, search in its toolbar, read its rows, stop the server. */
public abstract class CatalogueSupport extends AppTestSupport {

    /** MainActivity with the given drawer item tapped. */
    protected MainActivity open(int navItem) {
        MainActivity main = launch(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        idle(300);
        return main;
    }

    protected static RecyclerView list(View root, int id) {
        return find(root, RecyclerView.class, v -> v.getId() == id);
    }

    protected static List<String> songs(Activity detail) {
        return rows(detail.getWindow().getDecorView(), R.id.recycler_view, R.id.tv_songlist_name);
    }

    /** Waits until the list shows rows and gives their texts. */
    protected static List<String> rows(View root, int listId, int textId) {
        waitFor("rows", () -> list(root, listId) != null && !rowTexts(list(root, listId), textId).isEmpty());
        idle(100);
        return rowTexts(list(root, listId), textId);
    }

    /** Waits until the list shows the expected rows (a search's page may still be on its way), then checks them. */
    protected static void assertRows(List<String> expected, View root, int listId, int textId) {
        for (int i = 0; i < 50 && !expected.equals(rows(root, listId, textId)); i++) {
            idle(100);
        }
        assertEquals(expected, rows(root, listId, textId));
    }

    /** The texts of every row the list's adapter holds, by position, bound one by one. */
    protected static List<String> allRows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView text = row == null ? null : row.itemView.findViewById(textId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** Scrolls to the end of the list until it holds the given number of rows, then gives them all. */
    protected static List<String> scrollUntil(View root, int listId, int textId, int count) {
        waitFor(count + " rows", () -> {
            RecyclerView list = list(root, listId);
            if (list == null) {
                return false; // a search's first page may still be on its way
            }
            layout(list);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            layout(list);
            return allRows(list, textId).size() >= count;
        });
        idle(500);
        return allRows(list(root, listId), textId);
    }

    /** Taps the row that shows the given text and launches the activity it starts. */
    protected Activity tap(Activity activity, int listId, int textId, String name) {
        View root = activity.getWindow().getDecorView();
        RecyclerView list = list(root, listId);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && name.contentEquals(text.getText())) {
                list.getChildAt(i).findViewById(R.id.item_container).performClick();
                idle(300);
                return shadowOf(activity).peekNextStartedActivity() == null ? activity : follow(activity);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Types the text into the toolbar's search box and submits it. */
    protected static SearchView search(Activity activity, int toolbarId, String text) {
        MenuItem item = ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(R.id.menu_search_home);
        if (item == null || !item.isActionViewExpanded()) {
            activity.invalidateOptionsMenu();
            idle(50);
            item = ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(R.id.menu_search_home);
            item.expandActionView();
        }
        SearchView view = (SearchView) item.getActionView();
        view.setQuery(text, true);
        idle(300);
        return view;
    }

    /** Lets the first page in while offline, so the page 2 its rows ask for finds no network; then searches online. */
    protected void searchAfterAnOfflineScroll(int navItem, int listId, int textId, String query, String match) {
        CountDownLatch firstPage = holdTasks();
        MainActivity main;
        ConnectivityManager cm;
        NetworkInfo network;
        try {
            main = open(navItem);
            cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
        } finally {
            firstPage.countDown();
        }
        View root = main.getWindow().getDecorView();
        rows(root, listId, textId);
        shadowOf(cm).setActiveNetworkInfo(network);
        search(main, R.id.main_toolbar, query);
        assertRows(List.of(match), root, listId, textId);
    }

    protected static void restartServer(int port) throws Exception {
        server = ApiServer.start(port);
    }

    private static ListView popup() {
        return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class, v -> true);
    }

    /** The titles of the popup menu shown last. */
    protected static List<String> popupItems() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) popup().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    protected static void clickPopup(String title) {
        int i = popupItems().indexOf(title);
        popup().performItemClick(null, i, i);
        idle(100);
    }
}
