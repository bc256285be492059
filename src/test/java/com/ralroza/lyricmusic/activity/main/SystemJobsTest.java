/*
 * Drives the running app with companion commands and key presses. It checks white noise playback
 * and its stop timer, the enjoy preview, screen sleep, the settings dialog's idle close, and time
 * zone and time. Time moves forward by idling the Robolectric main looper, so timers on that
 * looper fire with no real waiting. noisePlayers must be called before the command that plays a
 * sound: it registers media for the file so the shadow player can open it, and it records every
 * MediaPlayer created afterwards.
 */
package com.ralroza.lyricmusic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.ralroza.lyricmusic.ConstData;
import com.ralroza.lyricmusic.R;
import com.ralroza.lyricmusic.TestDevice;
import com.ralroza.lyricmusic.testutil.RunningApp;
import com.ralroza.lyricmusic.ui.dialog.setting.DialogSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

/** White noise and enjoy, sleep schedule, settings, time. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    private static void idle(long ms) {
        // idleFor runs every main-looper task that falls due within ms and advances the clock by
        // that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean visible(RunningApp app, int id) {
        return app.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Background players the app makes for the white noise sound of mode n (the device file as the code names it). */
    private static List<MediaPlayer> noisePlayers(RunningApp app, int mode) {
        // The path comes from the app's own ConstData, so the registered media matches the file
        // the app opens.
        String path = app.activity.mConstData.getWhiteNoiseAudioPath(mode);
        // A duration of 60000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener is global, and each call replaces it; the list gets every player
        // created from then on, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    @Test
    public void whiteNoiseLoopsUntilTheTimerStopsIt() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            List<MediaPlayer> players = noisePlayers(app, 3);
            app.send("whilevoice:3");
            assertNotNull(app.await("audio_opt", 2000));
            // Exactly one player is created for the sound.
            assertEquals(1, players.size());
            MediaPlayer player = players.get(0);
            app.waitFor(player::isPlaying);
            assertTrue(player.isLooping());
            // frame_layout stays hidden while white noise plays and is shown again when it stops.
            assertFalse(visible(app, R.id.frame_layout));

            // wvtiming:H:M sets the stop timer, so 0:1 is one minute: the player still plays at 50
            // s and is ended once 60.1 s have passed.
            app.send("wvtiming:0:1");
            app.waitFor(app.activity::isPlayWhiteVoiceTiming);
            idle(50_000);
            assertTrue(player.isPlaying());
            idle(10_100);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            // When the timer ends, the app sends audio_bt and reports v:0 to the phone.
            assertNotNull(app.await("audio_bt", 2000));
            assertNotNull(app.await("send_app:v:0", 2000));
            assertTrue(visible(app, R.id.frame_layout));
        }
    }

    @Test
    public void whiteNoiseStopsAtTheNewTimeWhenItsTimerIsChanged() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            List<MediaPlayer> players = noisePlayers(app, 3);
            app.send("whilevoice:3");
            app.waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
            app.send("wvtiming:0:1");
            // The second command sets two minutes. At 70 s the sound still plays, past where the
            // one-minute timer would have fired, and at 120.1 s it has ended.
            app.send("wvtiming:0:2");
            // The one-minute stop was replaced, not kept alongside.
            idle(70_000);
            assertTrue(players.get(0).isPlaying());
            idle(50_100);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        }
    }

    @Test
    public void whiteNoisePlaysAfterAFileThatCouldNotBeOpened() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            List<MediaPlayer> players = new ArrayList<>();
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            // No media for the file yet, so setDataSource throws.
            app.send("whilevoice:3");
            assertEquals(1, players.size());
            assertFalse(players.get(0).isPlaying());
            // Registering file 2 and asking for it makes that same first player, index 0, play, so
            // a failed open does not block later sounds.
            noisePlayers(app, 2);
            app.send("whilevoice:2");
            app.waitFor(players.get(0)::isPlaying);
        }
    }

    @Test
    public void stoppingWhiteNoiseByHandDropsTheTimerAndTellsThePhone() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            List<MediaPlayer> players = noisePlayers(app, 2);
            app.send("whilevoice:2");
            // A one-hour timer, which the stop must cancel.
            app.send("wvtiming:1:0");
            app.waitFor(() -> players.size() == 1 && app.activity.isPlayWhiteVoiceTiming());
            app.send("whilevoicestop");
            // A manual stop reports the timer as 0:0 to the phone and resets the stored timer's
            // hour to 0.
            assertNotNull(app.await("send_app:wvtiming:0:0", 2000));
            assertFalse(app.activity.isPlayWhiteVoiceTiming());
            assertEquals(0, app.activity.mConstData.getWhiteNoiseTiming().getHour());
            app.waitFor(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
        }
    }

    @Test
    public void enjoyPreviewsItsVideoWhileIdleAndTheSwitchIsKept() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            // enjoy:2 hides the clock while video 2 previews and stores 2 as the enjoy index;
            // after 10.1 s of idle the clock is back.
            app.send("enjoy:2");
            app.waitFor(() -> !visible(app, R.id.clock_ll));
            assertEquals(2, app.activity.mConstData.getEnJoyIdx());
            assertFalse(visible(app, R.id.frame_layout));
            idle(10_100);
            assertTrue(visible(app, R.id.clock_ll));

            // enjoy_on:1 must be saved as isOnEnjoy true in the "config" preferences.
            app.send("enjoy_on:1");
            app.waitFor(() -> app.activity.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isOnEnjoy", false));
        }
    }

    private static String hhmm(Calendar c) {
        // Four digits with Locale.ROOT, so a time of 9:05 gives "0905".
        return String.format(Locale.ROOT, "%02d%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void sleepCommandsReachTheScreenSleepManager() throws Exception {
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            // sleep_e gets the time an hour ago and sleep_s the time an hour ahead, so the current
            // minute lies between the two times the app is given.
            Calendar start = Calendar.getInstance();
            start.add(Calendar.MINUTE, -60);
            Calendar end = Calendar.getInstance();
            end.add(Calendar.MINUTE, 60);
            app.send("sleep_d:0");
            app.send("sleep_e:" + hhmm(start));
            app.send("sleep_s:" + hhmm(end));
            app.send("screen:1");
            // Auto sleep on, with screen:1 sent before it, has to turn the screen off.
            app.send("sleep_a:1");
            assertNotNull(app.await("screen:off", 3000));
            // Switching auto sleep off wakes the screen, as screen:1 allowed.
            app.send("sleep_a:0");
            assertNotNull(app.await("screen:on", 3000));
        }
    }

    private static void settingsCloseAfterIdle(String device, int seconds) throws Exception {
        try (RunningApp app = RunningApp.start(device)) {
            app.key(KeyEvent.KEYCODE_ENTER);
            Dialog settings = ShadowDialog.getLatestDialog();
            assertTrue(settings instanceof DialogSettings);
            assertTrue(settings.isShowing());
            // The dialog must still be open 500 ms before the limit and closed 100 ms after it;
            // for 15 s that means open at 14.5 s and closed at 15.1 s.
            idle(seconds * 1000L - 500);
            assertTrue(settings.isShowing());
            idle(600);
            assertFalse(settings.isShowing());
            // Closed for good: ENTER opens a new one.
            app.key(KeyEvent.KEYCODE_ENTER);
            // A second ENTER must show a different dialog object, so the closed one is not reused.
            assertTrue(ShadowDialog.getLatestDialog() != settings && ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void enterOpensTheHuaxvMenuWhichClosesAfter15sIdle() throws Exception {
        settingsCloseAfterIdle(TestDevice.HUAXV_A1, 15);
    }

    @Test
    public void enterOpensTheSansuiDiscWhichClosesAfter5sIdle() throws Exception {
        settingsCloseAfterIdle(TestDevice.SANSUI, 5);
    }

    @Test
    public void timeZoneAndTimeFromThePhone() throws Exception {
        // tz: changes the JVM-wide default time zone, so it is saved here and restored in finally
        // for the tests that follow.
        TimeZone before = TimeZone.getDefault();
        try (RunningApp app = RunningApp.start(TestDevice.HUAXV_A1)) {
            app.send("tz:-5");
            // -5 hours is -18,000,000 ms.
            app.waitFor(() -> TimeZone.getDefault().getOffset(System.currentTimeMillis()) == -5 * 3600_000);
            // One day, 86,400,000 ms, ahead of the shadow clock.
            long time = ShadowSystem.currentTimeMillis() + 86_400_000L;
            app.send("ts:" + time);
            app.waitFor(() -> ShadowSystem.currentTimeMillis() >= time);
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
