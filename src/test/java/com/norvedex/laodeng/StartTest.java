/*
 * Launches from the launcher intent and checks that the splash leads to exactly one MainActivity
 * and is destroyed. It also checks that the game URL ends in a numeric t parameter and that the
 * splash frequency preferences count one showing with a positive last time.
 */
package com.norvedex.laodeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentEndsInMainActivityWithTheGameLoaded() throws Exception {
        Host host = new Host();
        assertTrue(host.launch() instanceof SplashActivity);
        host.run(20000);

        MainActivity main = host.last(MainActivity.class);
        assertNotNull(main);
        // Two entries mean the splash then a single MainActivity; a second start would add a
        // third.
        assertEquals("MainActivity starts once", 2, host.started.size());
        assertTrue(host.started.get(0).get().isDestroyed());
        assertTrue(Host.web(main).getLastLoadedUrl()
                .matches("https://game\\.example/shentou/index\\.html\\?t=\\d+"));
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("ad_freq", 0);
        assertEquals(1, sp.getInt("splash_count", 0));
        assertTrue(sp.getLong("splash_last_time", 0) > 0);
    }
}
