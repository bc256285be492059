/*
 * Checks that the screen sleep manager, given a custom window around the current time, sends one
 * "screen:off" UDP message per cycle and keeps its settings. Companion.startAppSide starts the
 * app's UDP tool, and the Companion socket, bound to port 65000, collects what the app sends. The
 * test enables auto sleep only after the range is set. A later init must read the same window and
 * switch back from the "ScreenOffPreferences" file.
 */
package com.ralroza.lyricmusic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.ralroza.lyricmusic.testutil.Companion;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenSleepManagerTest {

    /**
     * Formats the time as four 24-hour digits, so 9:05 becomes "0905". Locale.ROOT keeps ASCII
     * digits whatever the default locale is. The start and end setters take this form.
     */
    private static String hhmm(Calendar c) {
        return String.format(Locale.ROOT, "%02d%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void screenOffIsSentOncePerCycleAndTheSettingsPersist() throws Exception {
        Companion.startAppSide();
        try (Companion companion = new Companion()) {
            // The start is one hour back and the end one hour ahead, so the current time lies
            // inside a two-hour window.
            Calendar start = Calendar.getInstance();
            start.add(Calendar.MINUTE, -60);
            Calendar end = Calendar.getInstance();
            end.add(Calendar.MINUTE, 60);
            ScreenSleepManager sleep = ScreenSleepManager.INSTANCE;
            sleep.setUsingDefaultTime(false);
            sleep.setCustomStartTime(hhmm(start));
            sleep.setCustomEndTime(hhmm(end));
            Thread.sleep(300); // the range setters' own checks run first
            // Auto sleep is turned on last, so the first check already sees the finished window.
            sleep.setAutoSleepEnabled(true);
            // Once per cycle: after the cycle's screen:off, the next minute tick, in the same cycle,
            // sends nothing more.
            assertNotNull(companion.await("screen:off", 3000));
            // Sending ACTION_TIME_TICK stands in for the system's minute tick. idleMainLooper then
            // runs the receivers queued on the main looper.
            Context app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            ShadowLooper.idleMainLooper();
            // A null result means no further "screen:off" arrived within one second.
            assertNull(companion.await("screen:off", 1000));

            // A restart reads the same range and switch back.
            SharedPreferences prefs = app.getSharedPreferences("ScreenOffPreferences", Context.MODE_PRIVATE);
            assertTrue(prefs.getBoolean("auto_sleep_enabled", false));
            // init reads the stored values again, as a restart would.
            sleep.init();
            assertEquals(hhmm(start), sleep.getCustomStartTime());
            assertEquals(hhmm(end), sleep.getCustomEndTime());
            assertTrue(sleep.getAutoSleepEnabled());
        }
    }
}
