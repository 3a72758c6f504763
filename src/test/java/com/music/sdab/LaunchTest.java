/*
 * Follows the launch flow: SplashActivity finishes itself and starts TipActivity on a first
 * launch, or the opening ad once WelcomePrefs records an earlier launch, and both end in
 * MainActivity. The tip tests check the eight-page pager, the Start button on the last page, the
 * "Opened" preference and the watch link. The ad tests check the video path and the view and click
 * reports on the stub server, and that the ad is skipped when offline, closed, or given ad data of
 * a banner type. A notification extra sends Splash straight to MainActivity. The last test starts
 * a second ApiServer from a temporary JSON file and points AppConfig.apiBaseUrl at it.
 */
package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.music.stub.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The launcher's flow: Splash, then Tips on the first launch or the opening ad later, then MainActivity. */
public class LaunchTest extends AppTestSupport {

    @Test
    public void launcherReachesMainActivity() {
        // The test runner has to build the app's own Application class, MyApp.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        Activity splash = launch(SplashActivity.class);
        assertTrue(splash.isFinishing());
        Activity tips = follow(splash);
        assertEquals(TipActivity.class, tips.getClass());
        ViewPager pager = tips.findViewById(R.id.viewPagerTip);
        // Eight pages, so index 7 is the last one and the only page tested to show Start.
        assertEquals(8, pager.getAdapter().getCount());
        pager.setCurrentItem(7);
        idle(100);
        assertEquals(View.VISIBLE, tips.findViewById(R.id.Start).getVisibility());
        tips.findViewById(R.id.Start).performClick();
        // Start stores "Opened" as true in the "Pre" preferences before moving on.
        assertTrue(tips.getSharedPreferences("Pre", Context.MODE_PRIVATE).getBoolean("Opened", false));
        assertTrue(tips.isFinishing());
        Activity main = follow(tips);
        assertTrue(main instanceof MainActivity);
        // Reaching the dashboard is proved by a song row from the stub server appearing.
        waitFor("dashboard rows", () -> AppTestSupport.text(main.getWindow().getDecorView(), "Waiting for You") != null);
    }

    @Test
    public void tipsSwipeHintAndWatch() {
        TipActivity tips = launch(TipActivity.class);
        ViewPager pager = tips.findViewById(R.id.viewPagerTip);
        pager.setCurrentItem(7);
        pager.setCurrentItem(6);
        idle(100);
        assertEquals(View.GONE, tips.findViewById(R.id.Start).getVisibility());
        // Moving back from the last page hides Start again and shows the swipe hint.
        assertEquals(View.VISIBLE, tips.findViewById(R.id.Swipe).getVisibility());
        tips.findViewById(R.id.watch).performClick();
        Intent watch = shadowOf(tips).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        // The watch button opens the yt_tip_list string resource with ACTION_VIEW.
        assertEquals(tips.getString(R.string.yt_tip_list), watch.getDataString());
    }

    @Test
    public void secondLaunchPlaysOpeningAdThenMain() {
        // Marking the first launch as done makes Splash route to the opening ad instead of the
        // tips.
        new WelcomePrefs(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        Activity splash = launch(SplashActivity.class);
        assertTrue(splash.isFinishing());
        Activity ad = follow(splash);
        assertEquals(AdvertingOpenAppActivity.class, ad.getClass());
        VideoView video = ad.findViewById(R.id.video_view);
        // The video path is set only after the ad list arrives from the server, so it is waited
        // for.
        waitFor("the ad video", () -> shadowOf(video).getVideoPath() != null);
        waitFor("the ad view report", () -> server.requests().contains("GET /api/v10/advertise/view/1"));
        assertTrue(server.requests().contains("GET /api/v10/advertise/open"));
        // The ad file's URL is built from the server base by replacing "/api/v10" with the file
        // path.
        assertEquals(server.baseUrl().replace("/api/v10", "/files/ad1.mp4"), shadowOf(video).getVideoPath());
        // Nothing starts while the video is still playing.
        assertNull(shadowOf(ad).getNextStartedActivity());
        // The shadowed VideoView never finishes by itself, so its completion listener is called
        // directly.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle(200);
        assertTrue(ad.isFinishing());
        assertTrue(follow(ad) instanceof MainActivity);
    }

    @Test
    public void notificationBringsMainToFront() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("isnoti", true);
        Activity splash = launch(SplashActivity.class, intent);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The notification route brings an existing MainActivity to the front instead of stacking
        // a new one.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(splash.isFinishing());
        // Going through this route leaves the first-launch flag untouched.
        assertTrue(new WelcomePrefs(splash).isFirstTimeLaunch());
    }

    @Test
    public void openingAdTapReportsClickAndOpensLink() {
        // Built through a controller so the ad can be sent to the background and brought back
        // later.
        ActivityController<AdvertingOpenAppActivity> controller = Robolectric.buildActivity(AdvertingOpenAppActivity.class).setup();
        AdvertingOpenAppActivity ad = controller.get();
        VideoView video = ad.findViewById(R.id.video_view);
        waitFor("the ad video", () -> shadowOf(video).getVideoPath() != null);
        video.performClick();
        Intent link = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Tapping the video opens the ad's link and reports a click for ad 1.
        assertEquals("https://example.com/sunrise", link.getDataString());
        waitFor("the click report", () -> server.requests().contains("GET /api/v10/advertise/click/1"));
        // Coming back after the link was opened moves on to MainActivity.
        controller.pause().stop().restart().resume();
        idle(200);
        assertEquals(MainActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void openingAdSkippedWhenClosedOfflineOrNotCustomVideo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        int before = server.requests().size();
        Activity offline = launch(AdvertingOpenAppActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        // Offline, the ad sends no request at all and goes straight to MainActivity.
        assertEquals(before, server.requests().size());
        // The network is restored so the remaining cases run online.
        shadowOf(cm).setActiveNetworkInfo(network);

        Activity closed = launch(AdvertingOpenAppActivity.class);
        // The close image skips the ad.
        closed.findViewById(R.id.close_image).performClick();
        idle(200);
        assertEquals(MainActivity.class.getName(), shadowOf(closed).getNextStartedActivity().getComponent().getClassName());

        File data = File.createTempFile("ads", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), ("{\"advertises\":[{\"id\":\"2\",\"ad_type\":\"banner\",\"ad_network\":\"facebook\","
                + "\"ad_show\":\"open\",\"file_url\":\"/files/ad2.mp4\"}]}").getBytes(StandardCharsets.UTF_8));
        // The property is set only around ApiServer.start and cleared right after it, so it
        // touches only this second server.
        System.setProperty("stubserver.data", data.getPath());
        ApiServer other = ApiServer.start();
        System.clearProperty("stubserver.data");
        try {
            // The app's API base now points at the second server, so its ad data is what gets
            // loaded.
            com.music.utils.AppConfig.apiBaseUrl = other.baseUrl();
            Activity banner = launch(AdvertingOpenAppActivity.class);
            waitFor("the view report", () -> other.requests().contains("GET /api/v10/advertise/view/2"));
            idle(200);
            // A banner-type ad still reports its view but never sets a video path, and the flow
            // goes on to MainActivity.
            assertNull(shadowOf((VideoView) banner.findViewById(R.id.video_view)).getVideoPath());
            assertEquals(MainActivity.class.getName(), shadowOf(banner).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stopped in finally, so the second server is shut down even when an assertion fails.
            other.stop();
        }
    }
}
