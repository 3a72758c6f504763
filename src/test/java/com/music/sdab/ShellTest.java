/*
 * Tests MainActivity's shell: drawer navigation, the order in which back closes things, the
 * now-playing panel, the remote update check, the Check update screen and Settings' up button.
 * Because drawers and the sliding panel only move when their scrollers are stepped, every action
 * that slides something is followed by settle. The panel is fed the same EventBus events and
 * static AppConfig fields that the player sets, and button presses are read back as the service
 * intents the application recorded. The update check gets its values from a JSON file named by the
 * "remoteconfig.file" system property, and any test that sets the property clears it again in a
 * finally block.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.music.utils.AppConfig;
import com.music.utils.MusicDbHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.model.LabeledFlag;
import app.model.Song;
import app.ui.library.AlbumListFragment;
import app.ui.library.AlbumsByProductionFragment;
import app.ui.library.ArtistFragment;
import app.ui.library.CategoryFragment;
import app.ui.library.DashboardFragment;
import app.ui.library.DownloadFragment;
import app.ui.library.FavoriteSongsFragment;
import app.ui.library.MyPlaylistFragment;
import app.ui.library.ProductionFragment;
import app.ui.library.RecentSongsFragment;
import app.ui.library.SongListFragment;

/** MainActivity's shell: drawer, back, now-playing panel, update check, Check update and Settings. */
public class ShellTest extends AppTestSupport {

    /**
     * The Robolectric application, used here to grant permissions and to read the service intents
     * started through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Lets the drawer's and the panel's slide animations run to their end. */
    private static void settle(MainActivity main) {
        // Sixty frames of 16 ms (about one second) run, and computeScroll is called by hand on
        // each frame because a scroller is normally stepped during drawing.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.drawer.computeScroll();
            main.slidingPanel.computeScroll();
        }
        idle(50);
    }

    private static void openDrawer(MainActivity main) {
        // Takes the first ImageButton in the toolbar, which is the drawer toggle.
        find(main.mainToolbar, ImageButton.class, v -> true).performClick();
        settle(main);
        assertTrue(main.drawer.isDrawerOpen(GravityCompat.START));
    }

    private static void clickNavItem(MainActivity main, String title) {
        openDrawer(main);
        // The navigation menu is a RecyclerView, and it is laid out so its rows exist before their
        // text is searched.
        RecyclerView menu = find(main.navigationView, RecyclerView.class, v -> true);
        // The click goes to the text's parent, which is the menu row that holds the click handler.
        layout(menu);
        ((View) text(menu, title).getParent()).performClick();
        settle(main);
        // Choosing an item must close the drawer, and the title is used as the message so a
        // failure names the item.
        assertFalse(title, main.drawer.isDrawerOpen(GravityCompat.START));
    }

    private static List<Class<?>> shownFragments(MainActivity main) {
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only visible fragments in the main container are counted, so fragments that are
            // hidden or held on the back stack are left out.
            if (f.getId() == R.id.fragment && f.isVisible()) {
                shown.add(f.getClass());
            }
        }
        return shown;
    }

    private static String title(AppCompatActivity activity) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private static void back(MainActivity main) {
        // The back press may post a fragment transaction and start slide animations, so the test
        // waits and then settles.
        main.onBackPressed();
        idle(300);
        settle(main);
    }

    private MainActivity launchMain() {
        MainActivity main = launch(MainActivity.class);
        settle(main);
        return main;
    }

    private static Song song(String id, String title) {
        // The file URL is a relative path on the test server, and the empty image strings skip
        // image loading.
        return new Song().setSongId(id).setTitle(title).setSinger("Dara").setAlbum("Sunrise")
                .setAlbumImage("").setSingerImage("").setFileUrl("/files/song" + id + ".wav");
    }

    /** Posts the events PlayerService posts when the given song becomes ready and plays. */
    private static void playerReady(MainActivity main, Song song) {
        // These static fields are set first because the events below expect a loaded song list and
        // current index.
        AppConfig.songs = new ArrayList<>(List.of(song));
        AppConfig.currentSongIndex = 0;
        AppConfig.isSongLoaded = true;
        // The order is buffering off, then the song, then the play icon on, the same order used
        // for a song that becomes ready.
        EventBus.getDefault().post(new LabeledFlag(false, "buffer"));
        EventBus.getDefault().post(song);
        EventBus.getDefault().post(new LabeledFlag(true, "playicon"));
        settle(main);
    }

    private String nextServiceAction() {
        // Pops one queued service intent, so each call sees the next one, and fails if none was
        // started or if it targets another service.
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        assertEquals(PlayerService.class.getName(), sent.getComponent().getClassName());
        return sent.getAction();
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = launchMain();
        // Each row holds the drawer item title, the fragment that must be the only one shown, and
        // the toolbar title that must appear; the dashboard shows the "new" tab title.
        Object[][] fragments = {
                {R.string.dashboard, DashboardFragment.class, R.string.tab_new},
                {R.string.all_songs, SongListFragment.class, R.string.all_songs},
                {R.string.production, ProductionFragment.class, R.string.production},
                {R.string.albums, AlbumListFragment.class, R.string.albums},
                {R.string.artist, ArtistFragment.class, R.string.artist},
                {R.string.categories, CategoryFragment.class, R.string.categories},
                {R.string.favourite, FavoriteSongsFragment.class, R.string.favourite},
                {R.string.recent, RecentSongsFragment.class, R.string.recent},
                {R.string.myplaylist, MyPlaylistFragment.class, R.string.myplaylist},
                {R.string.downloads, DownloadFragment.class, R.string.downloads}};
        for (Object[] item : fragments) {
            clickNavItem(main, main.getString((Integer) item[0]));
            idle(300);
            assertEquals(List.of(item[1]), shownFragments(main));
            assertEquals(main.getString((Integer) item[2]), title(main));
        }
        // These items start activities instead of swapping fragments, and null means the title is
        // not checked because Check update finishes at once.
        Object[][] screens = {
                {R.string.check_update, CheckUpdateActivity.class, null},
                {R.string.settings, SettingActivity.class, R.string.settings},
                {R.string.suggest, SuggestionActivity.class, R.string.suggestion_title}};
        for (Object[] item : screens) {
            clickNavItem(main, main.getString((Integer) item[0]));
            Activity screen = follow(main);
            assertEquals(item[1], screen.getClass());
            if (item[2] != null) {
                assertEquals(main.getString((Integer) item[2]), title((AppCompatActivity) screen));
            }
        }
    }

    @Test
    public void backClosesDrawerDialogPanelThenScreens() {
        MainActivity main = launchMain();
        playerReady(main, song("3", "Moon River"));
        main.findViewById(R.id.panel_bar).performClick();
        settle(main);
        assertEquals(PanelState.EXPANDED, main.slidingPanel.getPanelState());
        main.drawer.openDrawer(GravityCompat.START);
        settle(main);
        // activeDialog is the field MainActivity looks at on back, so a plain dialog is placed
        // there directly.
        main.activeDialog = new Dialog(main);
        main.activeDialog.show();

        back(main);
        assertFalse(main.drawer.isDrawerOpen(GravityCompat.START));
        // The first back press closes only the drawer and leaves the dialog showing.
        assertTrue(main.activeDialog.isShowing());
        back(main);
        assertFalse(main.activeDialog.isShowing());
        assertEquals(PanelState.EXPANDED, main.slidingPanel.getPanelState());
        back(main);
        // The panel is collapsed, not hidden, and the dashboard is still the screen below it.
        assertEquals(PanelState.COLLAPSED, main.slidingPanel.getPanelState());
        assertEquals(List.of(DashboardFragment.class), shownFragments(main));

        clickNavItem(main, main.getString(R.string.albums));
        // Picking Production after Albums replaces Albums, so back from Production goes to the
        // dashboard and not to Albums.
        clickNavItem(main, main.getString(R.string.production));
        RecyclerView list = find(main.getWindow().getDecorView(), RecyclerView.class, v -> v.getId() == R.id.recycler_view);
        // Production rows come from the test server, so the test waits for a known name before
        // clicking.
        waitFor("productions", () -> rowTexts(list, R.id.tv_name).contains("Sunrise Records"));
        ((View) text(list, "Sunrise Records").getParent()).performClick();
        idle(300);
        // Opening a production stacks a detail fragment whose toolbar title is that production's
        // name.
        assertEquals(List.of(AlbumsByProductionFragment.class), shownFragments(main));
        assertEquals("Sunrise Records", title(main));
        back(main);
        assertEquals(List.of(ProductionFragment.class), shownFragments(main));
        assertEquals(main.getString(R.string.production), title(main));
        back(main);
        assertEquals(List.of(DashboardFragment.class), shownFragments(main));
        assertEquals(main.getString(R.string.tab_new), title(main));
        clickNavItem(main, main.getString(R.string.albums));
        // Back from any drawer screen other than the dashboard returns to the dashboard.
        back(main);
        assertEquals(List.of(DashboardFragment.class), shownFragments(main));
        assertEquals(main.getString(R.string.tab_new), title(main));
        assertFalse(main.isFinishing());

        // On the dashboard with nothing else open, back shows the exit dialog.
        back(main);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(text(exit.getWindow().getDecorView(), main.getString(R.string.sure_exit)));
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        // The negative button opens the app's store page and leaves the activity running.
        assertEquals("market://details?id=com.music.sdab", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(main.isFinishing());
        back(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // The positive button finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void panelShowsPlayerSongAndSendsItsActions() {
        MainActivity main = launchMain();
        // Before any song is ready the panel is hidden entirely.
        assertEquals(PanelState.HIDDEN, main.slidingPanel.getPanelState());
        EventBus.getDefault().post(new LabeledFlag(true, "buffer"));
        idle(50);
        // A buffering flag set to true shows the panel's progress view even while the panel is
        // hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.panel_progress).getVisibility());
        Song song = song("7", "Moon River");
        playerReady(main, song);
        assertEquals(PanelState.COLLAPSED, main.slidingPanel.getPanelState());
        assertEquals(View.GONE, main.findViewById(R.id.panel_progress).getVisibility());
        assertEquals("Moon River", shown(main, R.id.panel_title));
        assertEquals("Dara", shown(main, R.id.panel_singer));
        assertEquals("Moon River", shown(main, R.id.panel_title_large));
        assertEquals(main.getString(R.string.panel_pause), shown(main, R.id.panel_play));
        ((BaseActivity) AppConfig.currentActivity).updatePlayState(false);
        // Passing false switches the small button's label to "play", and the current activity is
        // reached through AppConfig.currentActivity.
        assertEquals(main.getString(R.string.panel_play), shown(main, R.id.panel_play_small));

        // Clears the service intents that earlier steps queued, so each check below sees only its
        // own button's intent.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop what was sent before
        }
        int[] buttons = {R.id.panel_play_small, R.id.panel_play, R.id.panel_next, R.id.panel_prev};
        // Both play buttons send a toggle, and next and previous each send their own action.
        String[] actions = {"action.ACTION_TOGGLE", "action.ACTION_TOGGLE", "action.ACTION_NEXT", "action.ACTION_PREVIOUS"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], nextServiceAction());
        }
        SeekBar seekBar = main.findViewById(R.id.panel_seekbar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The drag is played through the listener's start and stop, and only the stop sends
        // SEEKTO, carrying the bar's progress as a long extra.
        seek.onStartTrackingTouch(seekBar);
        seekBar.setProgress(42);
        seek.onStopTrackingTouch(seekBar);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("action.ACTION_SEEKTO", sent.getAction());
        // The default of -1 makes a missing extra fail the check instead of reading as 0.
        assertEquals(42L, sent.getLongExtra("seekto", -1));

        // Shuffle and repeat-one each toggle a static flag, so a second press turns each one off
        // again.
        main.findViewById(R.id.panel_shuffle).performClick();
        main.findViewById(R.id.panel_repeat).performClick();
        assertTrue(AppConfig.isShuffleOn && AppConfig.isRepeatOneOn);
        main.findViewById(R.id.panel_shuffle).performClick();
        main.findViewById(R.id.panel_repeat).performClick();
        assertFalse(AppConfig.isShuffleOn || AppConfig.isRepeatOneOn);

        MusicDbHelper db = new MusicDbHelper(app);
        // Favourites are stored in the database under the song id "7".
        assertFalse(db.isFavorite("7"));
        main.findViewById(R.id.panel_fav).performClick();
        assertTrue(db.isFavorite("7"));
        assertEquals("Moon River", db.getFavorites().get(0).getTitle());
        // While the song is a favourite, the button reads "unfavourite", and a second press
        // removes it from the database.
        assertEquals(main.getString(R.string.panel_unfav), shown(main, R.id.panel_fav));
        main.findViewById(R.id.panel_fav).performClick();
        assertFalse(db.isFavorite("7"));
        assertEquals(main.getString(R.string.panel_fav), shown(main, R.id.panel_fav));

        // A new MainActivity rebuilds its panel from the static AppConfig song state, so it shows
        // the same song, collapsed.
        MainActivity next = launchMain();
        assertEquals("Moon River", shown(next, R.id.panel_title));
        assertEquals("Dara", shown(next, R.id.panel_singer_large));
        assertEquals(PanelState.COLLAPSED, next.slidingPanel.getPanelState());
    }

    /**
     * Writes the JSON to a temporary file and points the "remoteconfig.file" property at it, which
     * is where these tests supply the update values.
     */
    private void remoteValues(String json) throws Exception {
        File file = File.createTempFile("remote", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), json);
        System.setProperty("remoteconfig.file", file.getPath());
    }

    private static UpdateDialog updateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Counts only an UpdateDialog that is still showing, so a dismissed dialog or any other
        // dialog returns null.
        return dialog instanceof UpdateDialog && dialog.isShowing() ? (UpdateDialog) dialog : null;
    }

    @Test
    public void updateCheckShowsToastOrDialog() throws Exception {
        try {
            // With the property cleared, the check finds no newer version and shows the "The
            // latest version" toast with no dialog.
            System.clearProperty("remoteconfig.file");
            MainActivity main = launchMain();
            assertEquals("The latest version", ShadowToast.getTextOfLatestToast());
            assertNull(updateDialog());

            // Latest version 35 with force version 31 gives an optional update: the dialog shows
            // the given title and text, and the close button can dismiss it.
            remoteValues("{\"latest_version\": \"35\", \"force_update_version\": \"31\", \"update_title\": \"Version 35\", \"update_description\": \"50% faster\"}");
            main.checkForAppUpdate();
            idle(50);
            UpdateDialog dialog = updateDialog();
            assertNotNull(text(dialog.getWindow().getDecorView(), "Version 35"));
            assertNotNull(text(dialog.getWindow().getDecorView(), "50% faster"));
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.ivClose).getVisibility());
            dialog.findViewById(R.id.ivClose).performClick();
            assertNull(updateDialog());

            // Raising only the force version from 31 to 32 hides the close button, so the cut-off
            // between an optional and a forced update lies between these two values.
            remoteValues("{\"latest_version\": \"35\", \"force_update_version\": \"32\"}");
            main.checkForAppUpdate();
            idle(50);
            assertEquals(View.GONE, updateDialog().findViewById(R.id.ivClose).getVisibility());
            updateDialog().dismiss();

            // A file that is not valid JSON makes the fetch fail, which shows "Fetch Failed" and
            // no dialog.
            remoteValues("{not json");
            main.checkForAppUpdate();
            idle(50);
            assertEquals("Fetch Failed", ShadowToast.getTextOfLatestToast());
            assertNull(updateDialog());
        } finally {
            // The property is process-wide, so it is cleared even when an assertion fails.
            System.clearProperty("remoteconfig.file");
        }
    }

    @Test
    public void checkUpdateScreenRunsTheCheck() throws Exception {
        try {
            Activity alone = launch(CheckUpdateActivity.class);
            // Started on its own, Check update finishes at once and starts MainActivity.
            assertTrue(alone.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(alone).getNextStartedActivity().getComponent().getClassName());

            MainActivity main = launchMain();
            // Latest 40 with force 20 is an optional update, so the dialog keeps its close button.
            remoteValues("{\"latest_version\": \"40\", \"force_update_version\": \"20\"}");
            clickNavItem(main, main.getString(R.string.check_update));
            Activity check = follow(main);
            // Opened from the drawer, the screen runs the check, finishes itself and leaves the
            // update dialog showing over the main screen.
            assertTrue(check.isFinishing());
            assertNotNull(updateDialog());
            assertEquals(View.VISIBLE, updateDialog().findViewById(R.id.ivClose).getVisibility());
        } finally {
            System.clearProperty("remoteconfig.file");
        }
    }

    @Test
    public void settingsHasUpNavigation() {
        SettingActivity settings = launch(SettingActivity.class);
        assertEquals(settings.getString(R.string.settings), title(settings));
        // The first ImageButton in the settings toolbar is its up button, and pressing it finishes
        // the screen.
        find(settings.findViewById(R.id.setting_toolbar), ImageButton.class, v -> true).performClick();
        assertTrue(settings.isFinishing());
    }
}
