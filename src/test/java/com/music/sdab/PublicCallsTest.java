/*
 * Exercises small helpers directly through their public methods, each against a freshly launched
 * activity or the test server inherited from AppTestSupport. Each test checks one visible effect:
 * a completion callback firing, a Volley answer arriving, badge text and visibility changing, a
 * stored flag changing where the splash screen leads, and a view's padding after window insets are
 * dispatched.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.ismaeldivita.chipnavigation.util.ThemeUtils;
import com.ismaeldivita.chipnavigation.util.WindowInsetsUtils;
import com.music.utils.ConsentManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The public classes that nothing in the app calls, through their public calls. */
public class PublicCallsTest extends AppTestSupport {

    @Test
    public void consentFormEndsInCallback() {
        Activity activity = launch(ReceiveNotificationActivity.class);
        AtomicBoolean done = new AtomicBoolean();
        ConsentManager consent = new ConsentManager(activity, () -> done.set(true));
        // With this setup the consent helper reports the device as outside the EEA, and the form
        // still ends by calling the callback passed to the constructor.
        assertFalse(consent.isInEea());
        consent.showConsentForm();
        // The callback may run on a later main-thread turn, so the flag is read only after this
        // wait.
        idle(50);
        assertTrue(done.get());
    }

    @Test
    public void requestManagerRunsRequest() {
        Context app = RuntimeEnvironment.getApplication();
        // Asking twice with the same context must return the same instance, so requests share one
        // queue.
        RequestManager manager = RequestManager.getInstance(app);
        assertSame(manager, RequestManager.getInstance(app));
        AtomicReference<String> answer = new AtomicReference<>();
        // The error listener also fills the reference, so a failure ends the wait, shows up as the
        // assertion message and fails the startsWith check.
        manager.addToRequestQueue(new StringRequest(Request.Method.GET, server.baseUrl() + "/category",
                answer::set, error -> answer.set("error " + error)));
        waitFor("the Volley answer", () -> answer.get() != null);
        assertTrue(answer.get(), answer.get().startsWith("["));
        // The server log shows the full path, which tells you the base URL already ends in the API
        // prefix.
        assertTrue(server.requests().contains("GET /api/v10/category"));
    }

    @Test
    public void notificationBadgeCountsOnTheMainTopBar() {
        Activity main = launch(MainActivity.class);
        NotificationBadge badge = new NotificationBadge(main.findViewById(R.id.topbarview_home));
        TextView number = main.findViewById(R.id.notificationNumber);
        View container = main.findViewById(R.id.notificationNumberContainer);
        badge.increment();
        badge.increment();
        assertEquals("2", number.getText().toString());
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        // Two counts plus one hundred more make 102, yet the badge text stops at "99".
        for (int i = 0; i < 100; i++) {
            badge.increment();
        }
        assertEquals("99", number.getText().toString());
        // After reset both the number and its container are hidden, and the next increment shows
        // "1", so the count starts again from zero.
        badge.reset();
        assertEquals(View.GONE, number.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        badge.increment();
        assertEquals("1", number.getText().toString());
    }

    @Test
    public void welcomePrefsFlagSurvivesAndCanBeReset() {
        Activity tips = follow(launch(SplashActivity.class));
        // Passing through the splash flow once has already cleared the first-time flag.
        assertFalse(new WelcomePrefs(tips).isFirstTimeLaunch());
        new WelcomePrefs(tips).setFirstTimeLaunch(true);
        // Setting the flag back to true sends the splash screen to the tips screen again.
        assertEquals(TipActivity.class, follow(launch(SplashActivity.class)).getClass());
    }

    @Test
    public void windowInsetsPadSelectedSidesOnceWithThemeColour() {
        Activity activity = launch(ReceiveNotificationActivity.class);
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), ThemeUtils.getValueFromAttr(activity, R.attr.colorPrimary));
        View view = new View(activity);
        view.setPadding(1, 2, 3, 4);
        // Only left and bottom are asked for here, matching the asserts below: left 1 + 10 = 11,
        // bottom 4 + 40 = 44, while top and right keep 2 and 3.
        WindowInsetsUtils.applyWindowInsets(view, true, false, false, true);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build();
        view.dispatchApplyWindowInsets(insets);
        // A second dispatch still gives 11 and 44 rather than 21 and 84, so the insets are added
        // to the view's first padding and do not pile up.
        view.dispatchApplyWindowInsets(insets);
        assertEquals(11, view.getPaddingLeft());
        assertEquals(2, view.getPaddingTop());
        assertEquals(3, view.getPaddingRight());
        assertEquals(44, view.getPaddingBottom());
    }
}
