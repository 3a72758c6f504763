package com.music.sdab;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.music.stub.ApiServer;
import com.music.utils.AppConfig;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the app under Robolectric against the API stand-in server on 127.0.0.1, and drives the
 * main looper the way the device would: in small steps of the clock with short real pauses, so
 * that AsyncTasks, ExoPlayer and delayed posts get through.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static ApiServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() throws Exception {
        AppConfig.apiBaseUrl = server.baseUrl();
        AppConfig.songs = new ArrayList<>();
        AppConfig.currentSongIndex = 0;
        AppConfig.isOnlineQueue = true;
        AppConfig.isDownloadQueued = false;
        AppConfig.isShuffleOn = false;
        AppConfig.isRepeatOneOn = false;
        AppConfig.isSongLoaded = false;
        PlayerService.player = null;
        // A fresh default bus per test, so subscribers of earlier tests' activities get nothing.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app itself
            }
        }
        if (PlayerService.player != null) {
            PlayerService.player.release();
            PlayerService.player = null;
        }
    }

    /** Creates, starts and resumes the activity and lets its first work finish. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle(300);
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Launches the activity that the given one started last, as the system would. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return launch(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Advances the main looper's clock by the given time, in 10 ms steps with real pauses. */
    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pause();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper until the condition holds, failing after about ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pause();
        }
        fail("timed out waiting for " + what);
    }

    private static void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Holds every AsyncTask queued after this one until the latch is counted down. */
    protected static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    /** Finds the first view under root, depth first, that the predicate accepts. */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V find(View root, Class<V> type, Predicate<V> accept) {
        if (type.isInstance(root) && root.isShown() && accept.test((V) root)) {
            return (V) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type, accept);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown TextView whose text is exactly the given one, or null. */
    protected static TextView text(View root, String value) {
        return find(root, TextView.class, v -> value.contentEquals(v.getText()));
    }

    /** Pulls the list down as the user would to refresh it. */
    protected static void pullToRefresh(View root) throws Exception {
        SwipeRefreshLayout swipe = find(root, SwipeRefreshLayout.class, v -> true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle(300);
    }

    /** Lays a RecyclerView out at a phone's size so that its rows are bound. */
    protected static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** The texts of the rows a RecyclerView shows, read from the view with the given id in each row. */
    protected static List<String> rowTexts(RecyclerView list, int textId) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(textId);
            if (tv != null) {
                texts.add(tv.getText().toString());
            }
        }
        return texts;
    }
}
