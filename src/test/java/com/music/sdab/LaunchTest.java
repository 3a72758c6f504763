package com.music.sdab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** The launcher's flow: Splash, then Tips on the first launch or the opening ad later, then MainActivity. */
public class LaunchTest extends AppTestSupport {

    @Test
    public void launcherReachesMainActivity() {
        Activity splash = launch(SplashActivity.class);
        Activity tips = follow(splash);
        assertEquals(TipActivity.class, tips.getClass());
        tips.findViewById(R.id.Start).performClick();
        Activity main = follow(tips);
        assertTrue(main instanceof MainActivity);
        waitFor("dashboard rows", () -> AppTestSupport.text(main.getWindow().getDecorView(), "Waiting for You") != null);
    }
}
