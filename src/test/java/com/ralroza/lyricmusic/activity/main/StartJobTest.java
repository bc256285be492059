/*
 * Starts the app as the HUAXV A1 device, then checks the messages it sends to the companion at
 * startup and the clock on the home screen. Each message must arrive within 3000 ms. The clock
 * checks confirm that the stored clock index, 1, drives which clock view is visible.
 */
package com.ralroza.lyricmusic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.testutil.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host creates App, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void startShowsTheHomeAndTellsTheCompanion() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            // Startup announces itself, then reports a backlight of 40 and mute off.
            assertNotNull(app.await("app_started", 3000));
            assertNotNull(app.await("bllight:40", 3000));
            assertNotNull(app.await("mute:0", 3000));
            // Activated and idle: the clock of the stored index (HUAXV default 1) is shown.
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.clock_ll).getVisibility());
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.clock_view3).getVisibility());
            assertTrue(app.activity.mConstData.getClock() == 1);
        }
    }
}
