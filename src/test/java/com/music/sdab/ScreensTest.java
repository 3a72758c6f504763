/*
 * Drives four screens and one reward rule end to end through their views. The suggestion tests
 * type into the form, press submit, and then compare what appears on screen with the form bodies
 * the test server recorded. The About test clicks each card and checks the intent it starts, and
 * the notification test passes its title and message as extras. The last test clicks the download
 * buttons on the dashboard's latest list, then checks how RewardManager stores and reports the
 * date of the last rewarded video. Static AppConfig fields such as apiBaseUrl and offset are
 * changed directly, so their values stay set after a test ends.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.music.utils.AppConfig;
import com.music.utils.RewardManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The suggestion form, About, the pushed message screen and the rewarded video on the song lists. */
public class ScreensTest extends AppTestSupport {

    /**
     * Writes straight into the EditText with the given id, bypassing any keyboard input.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String field(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks submit, then waits briefly so the click's posted work and any toast can run.
     */
    private static void submit(Activity activity) {
        activity.findViewById(R.id.button_sugg_submit).performClick();
        idle(50);
    }

    @Test
    public void suggestionIsPostedAndFormClears() {
        Activity form = launch(SuggestionActivity.class);
        type(form, R.id.et_title, "Moon River");
        type(form, R.id.et_artist, "Dara");
        type(form, R.id.et_description, "Please add it");
        submit(form);
        View root = form.getWindow().getDecorView();
        // The fields are cleared only once the server has answered, so the test waits for that
        // instead of a fixed time.
        waitFor("the form to clear", () -> field(form, R.id.et_title).isEmpty());
        assertNotNull(text(root, form.getString(R.string.suggestion_completed)));
        assertEquals("", field(form, R.id.et_artist) + field(form, R.id.et_description));
        // The body is form-encoded in this exact order, and the title is sent twice, as both
        // "title" and "song".
        assertEquals(List.of("title=Moon River&song=Moon River&artist=Dara&description=Please add it"), server.suggestions());
        // After 2.1 seconds the completion message is gone, so it is shown for less time than
        // that.
        idle(2100);
        assertNull(text(root, form.getString(R.string.suggestion_completed)));
    }

    @Test
    public void suggestionKeepsFormWhenIncompleteOrUnsent() {
        Activity form = launch(SuggestionActivity.class);
        View root = form.getWindow().getDecorView();
        // The count is taken first, so the check below holds no matter how many suggestions
        // earlier tests posted.
        int posted = server.suggestions().size();
        type(form, R.id.et_description, "Please add it");
        submit(form);
        // With no title the form asks for one and posts nothing.
        assertNotNull(text(root, form.getString(R.string.enter_song_title)));
        type(form, R.id.et_title, "Moon River");
        type(form, R.id.et_description, "");
        submit(form);
        // With a title but an empty description it asks for the description instead.
        assertNotNull(text(root, form.getString(R.string.enter_song_desc)));
        idle(200);
        assertEquals(posted, server.suggestions().size());

        // Nothing listens on port 1 of the loopback address, so the request fails quickly and the
        // form shows the server error while keeping what was typed.
        AppConfig.apiBaseUrl = "http://127.0.0.1:1/api/v10";
        type(form, R.id.et_description, "Please add it");
        submit(form);
        idle(1000);
        assertEquals("Moon River", field(form, R.id.et_title));
        assertEquals("Please add it", field(form, R.id.et_description));
        assertNotNull(text(root, form.getString(R.string.err_server)));
        assertNull(text(root, form.getString(R.string.suggestion_completed)));
        // With no active network the form reports no connection and shows no success message.
        shadowOf((ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(form);
        assertNotNull(text(root, form.getString(R.string.err_internet_not_conn)));
        assertNull(text(root, form.getString(R.string.suggestion_completed)));
    }

    @Test
    public void aboutFromSettingsShowsCardsAndOpensThem() {
        Activity settings = launch(SettingActivity.class);
        settings.findViewById(R.id.setting_about).performClick();
        Activity about = follow(settings);
        View root = about.getWindow().getDecorView();
        for (int text : new int[]{R.string.app_name, R.string.about_email, R.string.about_website, R.string.contact_number}) {
            // The string itself is the assertion message, so a failure names the missing text.
            assertNotNull(about.getString(text), text(root, about.getString(text)));
        }
        // The app's version name is shown on the About screen.
        assertNotNull(text(root, "2.2.1"));
        // Each row holds the card's view id, the intent action it must start and the exact data
        // URI.
        Object[][] cards = {
                {R.id.ll_email, Intent.ACTION_SENDTO, "mailto:" + about.getString(R.string.about_email)},
                {R.id.ll_website, Intent.ACTION_VIEW, about.getString(R.string.about_website)},
                {R.id.ll_contact, Intent.ACTION_DIAL, "tel:" + about.getString(R.string.contact_number)},
                {R.id.ll_company, Intent.ACTION_VIEW, about.getString(R.string.yt_channel)},
                {R.id.about_layout, Intent.ACTION_VIEW, "fb://page/" + about.getString(R.string.fbpage_id)},
                {R.id.version_layout, Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.music.sdab"}};
        for (Object[] card : cards) {
            about.findViewById((Integer) card[0]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each card is checked
            // against only the intent its own click started.
            Intent opened = shadowOf(about).getNextStartedActivity();
            assertEquals(card[1], opened.getAction());
            assertEquals(card[2], opened.getDataString());
        }
    }

    @Test
    public void pushedMessageShowsTitleAndText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceiveNotificationActivity.class)
                .putExtra("title", "New album").putExtra("message", "Sunrise is out now");
        // The title and message arrive as the "title" and "message" extras and must both appear as
        // text.
        Activity screen = launch(ReceiveNotificationActivity.class, intent);
        assertNotNull(text(screen.getWindow().getDecorView(), "New album"));
        assertNotNull(text(screen.getWindow().getDecorView(), "Sunrise is out now"));
    }

    @Test
    public void songListsWorkWithoutRewardedVideo() {
        RewardManager rewards = new RewardManager(RuntimeEnvironment.getApplication());
        // A manager that has never granted a reward reports today's date.
        assertEquals(AppConfig.getCurrentDate(), rewards.getLastAdDate());
        Activity main = launch(MainActivity.class);
        // The list has rows only once the dashboard's network answer is in, so the test waits for
        // a known title.
        waitFor("dashboard rows", () -> text(main.getWindow().getDecorView(), "Waiting for You") != null);
        RecyclerView list = find(main.getWindow().getDecorView(), RecyclerView.class, v -> v.getId() == R.id.rv_latest);
        List<String> rows = rowTexts(list, R.id.tv_songlist_name);
        // offset is a static field shared by every test, so it is set to a known value before the
        // clicks and again at the end.
        AppConfig.offset = 0;
        // One download click on each of the first columnCount rows.
        for (int i = 0; i < AppConfig.columnCount; i++) {
            list.getChildAt(i).findViewById(R.id.iv_download).performClick();
        }
        idle(200);
        // The list still shows the same rows, so the clicks leave it working even though no
        // rewarded video can play.
        assertEquals(rows, rowTexts(list, R.id.tv_songlist_name));
        // A granted reward holds the next video back until tomorrow.
        rewards.grantReward();
        assertEquals(AppConfig.getTomorrowDate(), rewards.getLastAdDate());
        // Once that day has passed, the videos play again.
        RuntimeEnvironment.getApplication().getSharedPreferences("reward", Context.MODE_PRIVATE).edit().putString("last_ad_date", "01-Jan-2020").commit();
        // A past date is written straight to the "reward" preferences, and commit writes it at
        // once, so the manager reports today rather than the stale date.
        assertEquals(AppConfig.getCurrentDate(), rewards.getLastAdDate());
        AppConfig.offset = 0;
    }
}
